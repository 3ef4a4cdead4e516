// Stand-in for Google Play services (the Play services app is absent here): a client that connects with the device's first Google
// account (android.accounts, type com.google) and tells its connection callbacks; without one it fails with no
// resolution.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleApiClient {
	private final Context context;
	private final Set<ConnectionCallbacks> connectionCallbacks;
	private final Set<OnConnectionFailedListener> connectionFailedListeners;
	private Account account;

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	GoogleApiClient(Builder builder) {
		context = builder.context;
		connectionCallbacks = builder.connectionCallbacks;
		connectionFailedListeners = builder.connectionFailedListeners;
	}

	/**
	 * Unlike Play services, which reports later, this calls the callbacks or failure listeners
	 * before returning.
	 */
	public void connect() {
		Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
		if (accounts.length == 0) {
			for (OnConnectionFailedListener listener : connectionFailedListeners)
				listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
			return;
		}
		account = accounts[0];
		for (ConnectionCallbacks callbacks : connectionCallbacks)
			callbacks.onConnected(null);
	}

	public void disconnect() {
		account = null;
	}

	public boolean isConnected() {
		return account != null;
	}

	/** Clears the account; the client connects again when the user signs in again. */
	public PendingResult<Status> clearDefaultAccountAndReconnect() {
		disconnect();
		// No reconnect here, unlike Play services; the callback gets success as soon as it is set.
		return new PendingResult<Status>() {
			@Override
			public void setResultCallback(ResultCallback<? super Status> callback) {
				callback.onResult(new Status(0));
			}
		};
	}

	public String getAccountName() {
		return account != null ? account.name : null;
	}

	public static class Builder {
		private final Context context;
		private final Set<ConnectionCallbacks> connectionCallbacks = new LinkedHashSet<>();
		private final Set<OnConnectionFailedListener> connectionFailedListeners = new LinkedHashSet<>();

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
			this.context = context;
			connectionCallbacks.add(callbacks);
			connectionFailedListeners.add(listener);
		}

		/**
		 * Ignored here; the real builder records the API and scope.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			connectionFailedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
