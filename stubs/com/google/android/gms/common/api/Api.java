// Stand-in for Google Play services (the Play services app is absent here): an API a client asks for; the stand-in ignores it.
package com.google.android.gms.common.api;

public final class Api {
}
