/*
 * Wraps the Amazon in-app purchasing SDK. Requests return at once with an id, and the SDK later
 * calls the observer methods here with the outcome. The purchases map links the two halves:
 * requestPurchase stores the item under its request id, and onPurchaseResponse takes it back out.
 * A restore asks for all purchase updates and reports each receipt and revoked SKU before
 * signalling that the restore is complete.
 */
package com.fentario.cags.store.android;

import android.content.Intent;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.HashMap;
import java.util.Map;

/**
 * Amazon Appstore in-app purchasing. The SDK answers each request through this observer.
 */
public class StoreAmazon extends BasePurchasingObserver implements IStore {
	// The item of each purchase request still running, by request id.
	private final Map<String, String> purchases = new HashMap<String, String>();

	public StoreAmazon() {
		super(NativeInterface.Activity);
		// Registering makes the SDK deliver onSdkAvailable and every response to this object, so
		// it must happen before any request is made.
		PurchasingManager.registerObserver(this);
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		// Support is reported as available as soon as the SDK is up, in sandbox mode or not.
		NativeInterface.checkBillingSupportedResponse(true, NativeInterface.StoreName);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		// Removing by request id both finds the item and frees the entry. An id that was never
		// stored gives a null item.
		String item = purchases.remove(response.getRequestId());
		switch (response.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
		// ALREADY_ENTITLED is treated like a new purchase, so an item bought earlier is still
		// reported as PURCHASED.
		case ALREADY_ENTITLED:
			NativeInterface.purchaseResponse(Constants.PurchaseState.PURCHASED, item);
			break;
		// A failed request is reported as canceled rather than failed, which is what StoreTest
		// expects for an unpaid purchase.
		case FAILED:
			NativeInterface.purchaseResponse(Constants.PurchaseState.CANCELED, item);
			break;
		case INVALID_SKU:
			NativeInterface.purchaseResponse(Constants.PurchaseState.FAILED, item, "Invalid SKU: " + item);
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		switch (response.getPurchaseUpdatesRequestStatus()) {
		case SUCCESSFUL:
			// All receipts are reported first, then all revoked SKUs as REFUNDED, and COMPLETE
			// comes only after both loops have run.
			for (Receipt receipt : response.getReceipts())
				NativeInterface.purchaseResponse(Constants.PurchaseState.PURCHASED, receipt.getSku());
			for (String sku : response.getRevokedSkus())
				NativeInterface.purchaseResponse(Constants.PurchaseState.REFUNDED, sku);
			NativeInterface.restoreResponse(Constants.RestoreState.COMPLETE);
			break;
		case FAILED:
			NativeInterface.restoreResponse(Constants.RestoreState.ERROR, "Purchase updates failed.");
			break;
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public boolean requestProductInfo(String item) {
		// Product info is never requested here; false tells the caller that no answer will come.
		return false;
	}

	@Override
	public boolean requestPurchase(String item) {
		String requestId = PurchasingManager.initiatePurchaseRequest(item);
		Log.i("store", "[store] Purchase request " + requestId + ": " + item);
		// The response arrives later through onPurchaseResponse, which looks the item up by this
		// id.
		purchases.put(requestId, item);
		return true;
	}

	@Override
	public boolean restorePurchases() {
		// Offset.BEGINNING asks for every purchase update from the start, not only those since the
		// last request.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		return true;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
