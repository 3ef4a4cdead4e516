// Stand-in for Google Play services analytics (the Play services app is absent here).
package com.google.android.gms.analytics;

public interface ExceptionParser {

	String getDescription(String threadName, Throwable throwable);
}
