package de.quanolin.android.picturecalendar.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import de.quanolin.android.picturecalendar.error.ErrorDetails;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

public class BillingHelper {

	public interface SetupFinishedListener {
		void onSetupFinished(ErrorDetails result);
	}

	public interface InventoryFinishedListener {
		void onInventoryReady(ErrorDetails result, Inventory inv);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(ErrorDetails result, Purchase purchase);
	}

	// response codes of the store, and of the helper itself (from -1000 down)
	static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3;
	static final int ERROR_REMOTE_EXCEPTION = -1001, ERROR_BAD_RESPONSE = -1002, ERROR_VERIFICATION_FAILED = -1003,
			ERROR_SEND_INTENT_FAILED = -1004, ERROR_USER_CANCELLED = -1005, ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final String[] RESPONSE_DESCRIPTIONS = { "OK", "User canceled", "Unknown", "Billing unavailable", "Item unavailable",
			"Developer error", "Error", "Item already owned", "Item not owned" };
	private static final String[] HELPER_DESCRIPTIONS = { "Helper error", "Remote exception", "Bad response", "Signature verification failed",
			"Send intent failed", "User cancelled", "Unknown purchase response" };
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";

	private final Context context;
	private final String publicKey;
	private boolean debugLogging;
	private String debugTag = "BillingHelper";
	private ServiceConnection connection;
	private IInAppBillingService service;
	private boolean setupDone, asyncInProgress;
	private String asyncOperation;
	private int requestCode;
	private PurchaseFinishedListener purchaseListener;

	public BillingHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		debugLogging = enable;
		debugTag = tag;
	}

	public void startSetup(final SetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				ErrorDetails result;
				try {
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
					setupDone = response == RESULT_OK;
					result = new ErrorDetails(response, setupDone ? "Setup successful." : "In-app billing not supported: " + getResponseDescription(response));
				} catch (RemoteException e) {
					result = new ErrorDetails(ERROR_REMOTE_EXCEPTION, "Remote exception while setting up in-app billing.");
				}
				logDebug("Setup finished: " + result);
				listener.onSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
				setupDone = false;
			}
		};
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty() || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			listener.onSetupFinished(new ErrorDetails(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (connection != null) context.unbindService(connection);
		connection = null;
		service = null;
		setupDone = false;
		purchaseListener = null;
	}

	public void queryInventoryAsync(final InventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				ErrorDetails result;
				try {
					result = queryPurchases(inventory);
				} catch (RemoteException e) {
					result = new ErrorDetails(ERROR_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new ErrorDetails(ERROR_BAD_RESPONSE, "Error parsing purchase data while refreshing inventory.");
				}
				final ErrorDetails finalResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						dismissPending();
						logDebug("Inventory: " + finalResult);
						listener.onInventoryReady(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private ErrorDetails queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		boolean verificationFailed = false;
		String continuationToken = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, continuationToken);
			int response = getResponseCode(owned);
			if (response != RESULT_OK) return new ErrorDetails(response, "Error refreshing inventory: " + getResponseDescription(response));
			ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (purchases == null || signatures == null) return new ErrorDetails(ERROR_BAD_RESPONSE, "Purchase lists missing while refreshing inventory.");
			for (int i = 0; i < purchases.size(); i++) {
				if (verify(purchases.get(i), signatures.get(i))) inventory.addPurchase(new Purchase(purchases.get(i)));
				else verificationFailed = true;
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));
		if (verificationFailed) return new ErrorDetails(ERROR_VERIFICATION_FAILED, "Signature verification failed for an owned purchase.");
		return new ErrorDetails(RESULT_OK, "Inventory refresh successful.");
	}

	/** The buy screen's result must be handed to handleActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String developerPayload) {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, developerPayload);
			int response = getResponseCode(buyIntentBundle);
			if (response != RESULT_OK) {
				dismissPending();
				listener.onPurchaseFinished(new ErrorDetails(response, "Unable to buy item: " + getResponseDescription(response)), null);
				return;
			}
			PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			this.requestCode = requestCode;
			purchaseListener = listener;
			logDebug("Launching buy intent for " + sku);
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			dismissPending();
			purchaseListener = null;
			listener.onPurchaseFinished(new ErrorDetails(ERROR_SEND_INTENT_FAILED, "Failed to send the buy intent."), null);
		} catch (RemoteException e) {
			dismissPending();
			listener.onPurchaseFinished(new ErrorDetails(ERROR_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow."), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null) return false;
		PurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		dismissPending();
		int response = data != null ? getResponseCode(data.getExtras()) : ERROR_BAD_RESPONSE;
		ErrorDetails result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (!verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				result = new ErrorDetails(ERROR_VERIFICATION_FAILED, "Signature verification failed for the purchase.");
			} else {
				try {
					purchase = new Purchase(purchaseData);
					result = new ErrorDetails(RESULT_OK, "Purchase successful.");
				} catch (JSONException e) {
					result = new ErrorDetails(ERROR_BAD_RESPONSE, "Error parsing the purchase data.");
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			result = new ErrorDetails(response, "Problem purchasing item: " + getResponseDescription(response));
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new ErrorDetails(ERROR_USER_CANCELLED, "Purchase cancelled: " + getResponseDescription(response));
		} else {
			result = new ErrorDetails(ERROR_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result code " + resultCode);
		}
		logDebug("Purchase finished: " + result);
		listener.onPurchaseFinished(result, purchase);
		return true;
	}

	public void dismissPending() {
		asyncInProgress = false;
		asyncOperation = null;
	}

	public static String getResponseDescription(int code) {
		if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) return code + ":" + RESPONSE_DESCRIPTIONS[code];
		if (code <= -1000 && code > -1000 - HELPER_DESCRIPTIONS.length) return code + ":" + HELPER_DESCRIPTIONS[-1000 - code];
		return code + ":Unknown";
	}

	private void checkSetupDone(String operation) {
		if (!setupDone) throw new IllegalStateException("Billing helper is not set up, cannot perform " + operation);
	}

	private void flagStartAsync(String operation) {
		if (asyncInProgress)
			throw new IllegalStateException("Cannot start " + operation + " because " + asyncOperation + " is in progress.");
		asyncInProgress = true;
		asyncOperation = operation;
	}

	private static int getResponseCode(Bundle bundle) {
		Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
		if (code == null) return RESULT_OK; // the store leaves it out when it is OK
		return code instanceof Number ? ((Number) code).intValue() : ERROR_BAD_RESPONSE;
	}

	private boolean verify(String signedData, String signature) {
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(publicKey)) return false;
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) return true;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(debugTag, "Signature verification error: " + e);
		}
		Log.w(debugTag, "Purchase signature verification failed.");
		return false;
	}

	private void logDebug(String message) {
		if (debugLogging) Log.d(debugTag, message);
	}
}
