package com.fentario.cags.store.android;

import android.content.Intent;
import android.util.Log;

/**
 * Purchases open the Nook shop page. Product info, restore and activity results are not supported
 * and return false.
 */
public class StoreNook implements IStore {
	public static final String NAME = "Nook Shop";

	@Override
	public void destroy() {
	}

	/**
	 * Called when the activity will start interacting with the user.
	 */
	@Override
	public void onStart() {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
	}

	/**
	 * Product information is not supported by this store.
	 * 
	 * @param item
	 *            - The item to obtain information about.
	 */
	@Override
	public boolean requestProductInfo(String item) {
		return false;
	}

	/**
	 * Opens the Nook shop details page for the app.
	 * 
	 * @param item
	 *            - The item to purchase.
	 * @return Returns {@code true} if the shop page was started, otherwise
	 *         {@code false}.
	 */
	@Override
	public boolean requestPurchase(String item) {
		// Without an EAN nothing starts and no purchase callback is sent.
		String ean = NativeInterface.getEan();
		if (ean == null || ean.isEmpty())
			return false;

		String storeUrl = "nookapps://details?ean=" + ean;

		Log.i(NAME, "[store] " + storeUrl);
		boolean started = NativeInterface.startIntentForUrl(storeUrl);
		// The shop does not report the outcome back, so the purchase is
		// reported as canceled.
		if (started)
			NativeInterface.purchaseResponse(Constants.PurchaseState.CANCELED, item);
		return started;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean restorePurchases() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
