/*
 * FutureTask that reports a failed job before recording it: the codec's uncaught-exception handler
 * receives it on the current thread if one is set, otherwise it is logged at error level under
 * GAv4.
 */
package app.measurement;

import android.util.Log;

import java.util.concurrent.FutureTask;

final class ExceptionReportingFuture extends FutureTask {
    private ProfileCodec.MeasurementExecutor owner;

    ExceptionReportingFuture(ProfileCodec.MeasurementExecutor measurementExecutor, Runnable runnable, Object obj) {
        super(runnable, obj);
        this.owner = measurementExecutor;
    }

    @Override
    protected final void setException(Throwable th) {
        Thread.UncaughtExceptionHandler handler = this.owner.codec.exceptionHandler;
        if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), th);
        } else if (Log.isLoggable("GAv4", 6)) {
            String valueOf = String.valueOf(th);
            StringBuilder sb = new StringBuilder(valueOf.length() + 37);
            sb.append("MeasurementExecutor: job failed with ");
            sb.append(valueOf);
            Log.e("GAv4", sb.toString());
        }
        // Recording the failure afterwards keeps get() throwing ExecutionException for callers.
        super.setException(th);
    }
}
