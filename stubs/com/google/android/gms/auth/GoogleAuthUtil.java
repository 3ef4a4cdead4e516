// Stand-in for Google Play services auth (the Play services app is absent here): gives a token for a Google account of the device
// (android.accounts, type com.google); the token is made from the account name, or first needs the user's consent.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/** Accounts whose user has yet to consent to the scopes: their token needs the consent screen first. */
	public static final Set<String> CONSENT_NEEDED = new HashSet<String>();

	public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
		// The intent is empty, so starting it finds no activity; the real one opens the consent
		// screen.
		if (CONSENT_NEEDED.contains(accountName)) throw new UserRecoverableAuthException("NeedPermission", new Intent());
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE))
			if (account.name.equals(accountName)) return "token-" + accountName;
		throw new GoogleAuthException("No Google account " + accountName + " on this device");
	}

	public static String getTokenWithNotification(Context context, String accountName, String scope, Bundle extras)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		return getToken(context, accountName, scope);
	}

	/** Tokens are made from the account name: there is nothing to invalidate. */
	public static void invalidateToken(Context context, String token) {
	}
}
