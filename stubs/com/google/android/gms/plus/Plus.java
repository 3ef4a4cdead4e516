// Stand-in for Google Play services Plus (the Play services app is absent here): the account name of a connected client.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
	public static final Api API = new Api();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

	public static final class AccountApi {

		public static String getAccountName(GoogleApiClient client) {
			return client.getAccountName();
		}
	}
}
