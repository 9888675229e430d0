/*
 * exists forwards the given file unchanged to AppLog.exists and returns its result.
 */
package app.layout;

import java.io.File;

public final class FileHelper extends AppLog {
    public static boolean exists(File file) { return AppLog.exists(file); }
}
