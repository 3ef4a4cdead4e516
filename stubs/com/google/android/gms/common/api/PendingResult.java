// Stand-in for Google Play services (the Play services app is absent here): the stand-in's results are ready at once.
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {

	void setResultCallback(ResultCallback<? super R> callback);
}
