package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for the Amazon in-app purchasing SDK (not served; the Appstore is not rebuilt here).
 * It answers on the main looper, and nothing is paid: the SDK is available in sandbox mode, a
 * purchase FAILED, and purchase updates SUCCESSFUL with no receipts and no revoked SKUs.
 */
public class PurchasingManager {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static BasePurchasingObserver observer;

	public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Always reports sandbox mode here, unlike Amazon's SDK, which reports true only
				// when running in its sandbox.
				purchasingObserver.onSdkAvailable(true);
			}
		});
	}

	public static String initiatePurchaseRequest(String sku) {
		// Every purchase fails here, while Amazon's SDK reports the real outcome.
		final PurchaseResponse response = new PurchaseResponse(UUID.randomUUID().toString(),
				PurchaseResponse.PurchaseRequestStatus.FAILED);
		final BasePurchasingObserver target = observer;
		handler.post(new Runnable() {
			@Override
			public void run() {
				target.onPurchaseResponse(response);
			}
		});
		return response.getRequestId();
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				Collections.<Receipt>emptySet(), Collections.<String>emptySet());
		final BasePurchasingObserver target = observer;
		final String requestId = UUID.randomUUID().toString();
		handler.post(new Runnable() {
			@Override
			public void run() {
				target.onPurchaseUpdatesResponse(response);
			}
		});
		return requestId;
	}
}
