/*
 * Robolectric tests of the store layer, run on the game activity that Launched starts. They check
 * which store init picks for a package name, that each store ends an unpaid purchase as canceled
 * and completes a restore, that Google Play reports only orders whose signature verifies, and that
 * Nook needs an EAN to open its shop. They also check how each response state maps to a callback
 * logged under the angels tag, plus two NativeInterface helpers. The system properties angels.ean
 * and angels.publicKey feed engine values in and are cleared after each test.
 */
package com.fentario.cags.store.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.g5e.wac.android.Launched;
import com.g5e.wac.android.Start;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class StoreTest extends Launched {

	@After
	public void clearEngineProperties() {
		// Cleared so that one test's EAN or key cannot leak into the next.
		System.clearProperty("angels.ean");
		System.clearProperty("angels.publicKey");
	}

	private static void idle() {
		// Runs the work posted to the main looper, such as broadcasts and store callbacks, before
		// the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void switchStore(String prefix) {
		// destroy comes first, because init keeps any store that already exists.
		NativeInterface.destroy();
		NativeInterface.init(activity, prefix);
		idle();
	}

	@Test
	public void initPicksTheStoreOnceUntilDestroyed() {
		assertTrue(NativeInterface.Store instanceof StoreGooglePlay);
		// A second init without destroy keeps the first store, even for an amzn package.
		NativeInterface.init(activity, "com.g5e.wac.android.amzn");
		assertTrue(NativeInterface.Store instanceof StoreGooglePlay);

		NativeInterface.destroy();
		assertNull(NativeInterface.Store);
		// With no store, the forwarding calls do nothing and onActivityResult answers false.
		NativeInterface.onStart();
		NativeInterface.onResume();
		assertFalse(NativeInterface.onActivityResult(1, 0, null));

		// A package name containing both amzn and nook picks Amazon.
		NativeInterface.init(activity, "x.amzn.nook");
		assertTrue(NativeInterface.Store instanceof StoreAmazon);
		switchStore("x.nook");
		assertTrue(NativeInterface.Store instanceof StoreNook);
	}

	@Test
	public void googlePlayUnpaidPurchaseIsCanceledAndRestoreCompletes() {
		// Launching the activity has already connected the billing service, which reported
		// support.
		assertTrue(Start.logged("store", "[store] Checked store support: yes; Google Play Store"));
		assertFalse(NativeInterface.requestProductInfo("sword"));
		// The request is sent; its later response reports sword as canceled.
		assertTrue(NativeInterface.requestPurchase("sword"));
		idle();
		assertTrue(Start.logged("angels", "onPurchaseCanceled(sword)"));

		assertTrue(NativeInterface.restorePurchases());
		idle();
		assertTrue(Start.logged("angels", "onRestoreComplete()"));
	}

	@Test
	public void googlePlayReportsOnlyCorrectlySignedOrders() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair key = generator.generateKeyPair();
		// NO_WRAP keeps the key on one line; verify decodes it with Base64.DEFAULT, which also
		// accepts this form.
		System.setProperty("angels.publicKey", Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));

		String sword = "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\",\"productId\":\"sword\",\"purchaseState\":0}]}";
		// The shield data is sent with the signature made for sword. Its bytes differ, so the
		// check fails and the data is dropped.
		String shield = sword.replace("sword", "shield");
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key.getPrivate());
		signer.update(sword.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

		for (String data : new String[] { sword, shield })
			activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.putExtra("inapp_signed_data", data).putExtra("inapp_signature", signature));
		idle();
		// purchaseState 0 becomes PURCHASED, which is logged as onPurchaseComplete.
		assertTrue(Start.logged("angels", "onPurchaseComplete(sword)"));
		assertFalse(Start.logged("angels", "onPurchaseComplete(shield)"));
	}

	@Test
	public void amazonUnpaidPurchaseIsCanceledAndRestoreCompletes() {
		switchStore("com.g5e.wac.android.amzn");
		assertTrue(Start.logged("store", "[store] Checked store support: yes; Amazon Appstore"));
		assertTrue(NativeInterface.requestPurchase("gem"));
		idle();
		assertTrue(Start.logged("angels", "onPurchaseCanceled(gem)"));
		assertTrue(NativeInterface.restorePurchases());
		idle();
		assertTrue(Start.logged("angels", "onRestoreComplete()"));
	}

	@Test
	public void nookOpensTheShopOnlyWithAnEan() {
		switchStore("com.g5e.wac.android.nook");
		// Without angels.ean, requestPurchase returns false and starts no activity.
		assertFalse(NativeInterface.requestPurchase("gem"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		System.setProperty("angels.ean", "9781234567897");
		assertTrue(NativeInterface.requestPurchase("gem"));
		Intent shop = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.bn.sdk.shop.details", shop.getAction());
		assertEquals("9781234567897", shop.getStringExtra("product_details_ean"));
		// Opening the shop already reports gem as canceled.
		assertTrue(Start.logged("angels", "onPurchaseCanceled(gem)"));
	}

	@Test
	public void responsesMapEachStateToItsCallback() {
		for (Constants.PurchaseState state : Constants.PurchaseState.values())
			NativeInterface.purchaseResponse(state, "gem", "why");
		for (Constants.RestoreState state : Constants.RestoreState.values())
			NativeInterface.restoreResponse(state, "why");
		String calls = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("angels"))
			calls += item.msg.replaceAll(" \\[.*", " ");
		// The callbacks appear in the order the enums declare their values: COMPLETE gives
		// onTransactionComplete and PURCHASED gives onPurchaseComplete.
		assertEquals("onTransactionComplete() onPurchaseComplete(gem) onPurchaseCanceled(gem) onPurchaseRefunded(gem) "
				+ "onPurchaseFailed(gem, why) onRestoreComplete() onRestoreCanceled() onRestoreFailed(why) ", calls);
	}

	@Test
	public void getQueryParameterFindsTheWholeKey() {
		// bx=2 must not match b; only the whole key before = counts.
		assertEquals("3", NativeInterface.getQueryParameter("a?x=1&bx=2&b=3", "b"));
		// The first of two equal keys wins.
		assertEquals("1", NativeInterface.getQueryParameter("a?b=1&b=2", "b"));
		// A key with no value gives an empty string, not null.
		assertEquals("", NativeInterface.getQueryParameter("a?b=", "b"));
		// The value is URL-decoded: %20 becomes a space.
		assertEquals("a b", NativeInterface.getQueryParameter("a?q=a%20b", "q"));
		// ax does not match x, so there is no value.
		assertNull(NativeInterface.getQueryParameter("a?ax=5", "x"));
		assertNull(NativeInterface.getQueryParameter("a", "x"));
	}

	/**
	 * Puts metadata into the activity's entry in the package manager, so getMetaDataString reads
	 * what this test set up.
	 */
	@Test
	public void getMetaDataStringReadsTheActivityEntry() throws Exception {
		PackageManager packageManager = activity.getPackageManager();
		ActivityInfo info = packageManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
		info.metaData = new Bundle();
		// Stored as an int, yet read back as the text "2".
		info.metaData.putInt("store.version", 2);
		shadowOf(packageManager).addOrUpdateActivity(info);

		assertEquals("2", NativeInterface.getMetaDataString("store.version"));
		assertNull(NativeInterface.getMetaDataString("store.missing"));
	}
}
