// Stand-in for the store's in-app billing service (Google Play, package com.android.vending, absent here): it
// answers unpaid. Billing is supported, nothing is owned, and a buy ends cancelled by the user, without payment.
// Only a test's own call to answerPurchase makes it answer a purchase; the app checks its signature as always.
// The host hands it to bindService (see README).
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private String purchaseData, signature;

	public StandInBillingService(Context context) {
		this.context = context;
	}

	/** For tests only: the store then owns this purchase (JSON) with this signature, and answers a buy with it. */
	public void answerPurchase(String purchaseData, String signature) {
		this.purchaseData = purchaseData;
		this.signature = signature;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always 0, whatever version or type, unlike the store.
		return 0;
	}

	/** The buy intent opens the store's buy screen, which answers as buyResultCode and buyResultData say. */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Ignores type and continuation token and puts no INAPP_PURCHASE_ITEM_LIST, unlike the
		// store.
		ArrayList<String> purchases = new ArrayList<>(), signatures = new ArrayList<>();
		if (purchaseData != null) {
			purchases.add(purchaseData);
			signatures.add(signature);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public int buyResultCode() {
		return purchaseData == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
	}

	public Intent buyResultData() {
		Intent data = new Intent().putExtra("RESPONSE_CODE", purchaseData == null ? 1 : 0);
		if (purchaseData != null) data.putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", signature);
		return data;
	}
}
