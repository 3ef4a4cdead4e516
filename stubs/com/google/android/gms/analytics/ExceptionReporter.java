// Stand-in for Google Play services analytics (the Play services app is absent here): the uncaught-exception reporter; the stand-in
// sends nothing and installs no reporter.
package com.google.android.gms.analytics;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private ExceptionParser exceptionParser;

	public void setExceptionParser(ExceptionParser exceptionParser) {
		this.exceptionParser = exceptionParser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
	}
}
