// Stand-in for Google Play services (the Play services app is absent here).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

	void onResult(R result);
}
