package de.quanolin.android.picturecalendar.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String sku;
	private final String developerPayload;
	private final int purchaseState;

	Purchase(String purchaseData) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		sku = json.getString("productId");
		developerPayload = json.optString("developerPayload");
		purchaseState = json.optInt("purchaseState");
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	/**
	 * @return the purchase state: 0 purchased, 1 cancelled, 2 refunded
	 */
	public int getResponseCode() {
		return purchaseState;
	}
}
