package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google Play's billing service (the Play Store is not rebuilt here). Every request
 * is accepted with RESPONSE_CODE 0 and a new REQUEST_ID. Nothing is paid: the buy page of a
 * purchase is a broadcast of RESPONSE_CODE 1 (USER_CANCELED) for that request, as when the user
 * leaves it without paying; every other request but CHECK_BILLING_SUPPORTED ends with a
 * RESPONSE_CODE 0 broadcast, and no order is ever sent.
 */
public class MarketBillingService extends IMarketBillingService.Stub {
	private final Context context;
	private long lastRequestId = 0;

	public MarketBillingService(Context context) {
		this.context = context;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		long requestId = ++lastRequestId;
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		// RESPONSE_CODE is 0 for every request here, whatever its method or contents, while Google
		// Play's service can answer with an error code.
		response.putInt("RESPONSE_CODE", 0);
		response.putLong("REQUEST_ID", requestId);
		if ("REQUEST_PURCHASE".equals(method)) {
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(context, (int) requestId,
					responseCode(packageName, requestId, 1), PendingIntent.FLAG_IMMUTABLE));
		} else if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
			context.sendBroadcast(responseCode(packageName, requestId, 0));
		}
		return response;
	}

	private static Intent responseCode(String packageName, long requestId, int code) {
		return new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
				.putExtra("request_id", requestId).putExtra("response_code", code);
	}
}
