/*
 * Checks that BillingHelper takes a purchase only when its signature verifies with the app's
 * public key, and that setup fails and no purchase starts when the store service is missing. setUp
 * hands that key to the helper Base64-encoded, from a freshly generated RSA pair. The store
 * returned by Start.Host.setUp answers with PURCHASE and a signature made by sign(). The helper's
 * listeners write into result, purchase and inventory, which the tests read after running the main
 * looper.
 */
package de.quanolin.android.picturecalendar.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import de.quanolin.android.picturecalendar.Start;
import de.quanolin.android.picturecalendar.error.ErrorDetails;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
	/**
	 * Returned as the purchase data and signed byte for byte by sign(); its sku and payload are
	 * what the success asserts read.
	 */
	private static final String PURCHASE = "{\"productId\":\"sku_ad_free\",\"purchaseState\":0,\"developerPayload\":\"payload\"}";

	private Application app;
	private StandInBillingService store;
	private KeyPair appKey;
	private BillingHelper helper;
	private ErrorDetails result;
	private Inventory inventory;
	private Purchase purchase;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		store = Start.Host.setUp(null);
		appKey = rsaKeyPair();
		helper = new BillingHelper(app, Base64.getEncoder().encodeToString(appKey.getPublic().getEncoded()));
	}

	@Test
	public void aPurchaseIsTakenOnlyWithTheSignatureOfTheAppsKey() throws Exception {
		setUpHelper();
		KeyPair otherKey = rsaKeyPair();
		store.answerPurchase(PURCHASE, sign(otherKey.getPrivate()));
		launchPurchase();
		// The request code 10001 must match the one launchPurchase passes, and the store's buy
		// result is handed in as the activity result.
		helper.handleActivityResult(10001, store.buyResultCode(), store.buyResultData());
		assertTrue(result.isFailure());
		assertNull(purchase);
		// The inventory query must refuse the same wrongly signed purchase, not only the purchase
		// flow.
		queryInventory();
		assertTrue(result.isFailure());
		assertNull(inventory.getPurchase("sku_ad_free"));

		store.answerPurchase(PURCHASE, sign(appKey.getPrivate()));
		launchPurchase();
		helper.handleActivityResult(10001, store.buyResultCode(), store.buyResultData());
		assertTrue(result.isSuccess());
		assertEquals("sku_ad_free", purchase.getSku());
		assertEquals("payload", purchase.getDeveloperPayload());
	}

	@Test
	public void withoutTheStoreSetupFailsAndNoPurchaseStarts() throws Exception {
		// With the store service gone from the package manager, setup reports failure and
		// launchPurchaseFlow throws IllegalStateException.
		shadowOf(app.getPackageManager()).removeService(Start.Host.STORE);
		setUpHelper();
		assertTrue(result.isFailure());
		try {
			launchPurchase();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	private void setUpHelper() {
		helper.startSetup(new BillingHelper.SetupFinishedListener() {
			@Override
			public void onSetupFinished(ErrorDetails setupResult) {
				result = setupResult;
			}
		});
		// Running the main looper delivers the setup callback before the caller reads result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void queryInventory() throws InterruptedException {
		// Cleared so the loop below waits for this query's answer rather than stopping on an
		// earlier result.
		result = null;
		helper.queryInventoryAsync(new BillingHelper.InventoryFinishedListener() {
			@Override
			public void onInventoryReady(ErrorDetails inventoryResult, Inventory inv) {
				result = inventoryResult;
				inventory = inv;
			}
		});
		// Polls up to 500 times at 10 ms, about 5 seconds, running the main looper each time so a
		// callback posted there can run; if none comes, result stays null.
		for (int i = 0; i < 500 && result == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Activity launchPurchase() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		helper.launchPurchaseFlow(activity, "sku_ad_free", 10001, new BillingHelper.PurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(ErrorDetails purchaseResult, Purchase finished) {
				result = purchaseResult;
				purchase = finished;
			}
		}, "payload");
		return activity;
	}

	private static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static String sign(PrivateKey key) throws Exception {
		// SHA1withRSA over the UTF-8 bytes of PURCHASE, Base64-encoded, the form in which the
		// store hands the signature over.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(PURCHASE.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signature.sign());
	}
}
