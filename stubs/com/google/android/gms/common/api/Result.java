// Stand-in for Google Play services (the Play services app is absent here).
package com.google.android.gms.common.api;

public interface Result {

	Status getStatus();
}
