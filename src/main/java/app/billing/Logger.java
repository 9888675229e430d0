/*
 * Wraps android.util.Log and tags each line with the calling class and method once
 * AppConfig.initialized is set. Debug, info and warning output is dropped until then, while both
 * error methods always log and print the stack trace.
 */
package app.billing;

import android.util.Log;

public final class Logger {

    public static void logDebug(String message) {
        if (AppConfig.initialized) {
            final String tag = callerTag();
            Log.d(tag, message);
        }
    }

    public static void logError(String message, Throwable e) {
        final String tag = callerTag();
        Log.e(tag, message);
        // e must be non-null here, whereas logException accepts null.
        e.printStackTrace();
    }

    private static String callerTag() {
        if (AppConfig.initialized) {
            // Index 4 skips the stack-trace frames, callerTag itself and the public log method. It
            // names the real caller only when callerTag is called directly from one of those
            // methods.
            StackTraceElement element = Thread.currentThread().getStackTrace()[4];
            return element.getClassName() + ", " + element.getMethodName() + "()";
        }
        return "at.meldalin.quatscha";
    }

    public static void logInfo(String message) {
        if (AppConfig.initialized) {
            final String tag = callerTag();
            Log.i(tag, message);
        }
    }

    public static void logException(String message, Throwable e) {
        final String tag = callerTag();
        Log.e(tag, message);
        if (e != null) {
            e.printStackTrace();
        }
    }

    public static void logWarning(String message) {
        if (AppConfig.initialized) {
            final String tag = callerTag();
            Log.w(tag, message);
        }
    }
}
