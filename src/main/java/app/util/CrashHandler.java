package app.util;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	public void install() {
		// This guard keeps a second install() from capturing this handler as its own default.
		if(defaultHandler == null && Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// Without a previous default handler there is nobody to hand the exception on to.
		if(defaultHandler != null)
			defaultHandler.uncaughtException(thread, exception);
	}
}
