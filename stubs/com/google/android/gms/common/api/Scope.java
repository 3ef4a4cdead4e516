// Stand-in for Google Play services (the Play services app is absent here): an OAuth scope a client asks for; the stand-in ignores it.
package com.google.android.gms.common.api;

public final class Scope {
	private final String scopeUri;

	public Scope(String scopeUri) {
		this.scopeUri = scopeUri;
	}
}
