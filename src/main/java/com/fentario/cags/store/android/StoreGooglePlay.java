/*
 * Drives in-app billing through the bound market service. Requests are Bundles built by
 * makeRequest and sent by sendRequest, and their outcomes come back as broadcasts that the
 * receiver sorts by action. The ids of purchase and restore requests are kept until their
 * RESPONSE_CODE broadcast arrives; that broadcast turns each id into one callback and removes it.
 * Order details arrive separately: an IN_APP_NOTIFY makes this class ask for the purchase
 * information, and the PURCHASE_STATE_CHANGED answer is checked against its signature before each
 * order is reported and its notification confirmed. Nothing can be sent until onServiceConnected
 * has set the service.
 */
package com.fentario.cags.store.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Google Play in-app billing, version 2. Requests go to the market billing service; their outcome
 * comes back in broadcasts. An order counts only when its data is signed with the app's key from
 * NativeInterface.getPublicKey().
 */
public class StoreGooglePlay implements IStore, ServiceConnection {
	private static final String TAG = "store";
	private static final String RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	private static final String IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	private static final String PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	/**
	 * These are the codes found in RESPONSE_CODE broadcasts and in service answers; any other
	 * value is handled as a failure.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	// An order's purchaseState: 0 purchased, 1 canceled, 2 refunded.
	private static final Constants.PurchaseState[] ORDER_STATES = { Constants.PurchaseState.PURCHASED,
			Constants.PurchaseState.CANCELED, Constants.PurchaseState.REFUNDED };

	/**
	 * Set on connect and cleared on disconnect and on destroy. While it is null, sendRequest
	 * returns null, so every request fails quietly until the binding is complete.
	 */
	private IMarketBillingService service = null;
	/**
	 * Supplies the NONCE values for GET_PURCHASE_INFORMATION and RESTORE_TRANSACTIONS requests.
	 */
	private final SecureRandom random = new SecureRandom();
	// Request ids of the purchases (with their items) and of the restores still running.
	private final Map<Long, String> purchases = new HashMap<Long, String>();
	private final Set<Long> restores = new HashSet<Long>();

	/**
	 * Registered in the constructor for the three billing actions. Its onReceive runs on the main
	 * thread, so it never runs at the same time as other main-thread code that reads or writes the
	 * maps.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RESPONSE_CODE.equals(action)) {
				// -1 is the default when an extra is absent, so such a broadcast normally matches
				// no stored request and is ignored.
				onResponseCode(intent.getLongExtra("request_id", -1), intent.getIntExtra("response_code", -1));
			} else if (IN_APP_NOTIFY.equals(action)) {
				// A notification carries only an id, so the order itself has to be fetched. The
				// answer comes back as a PURCHASE_STATE_CHANGED broadcast.
				Bundle request = makeRequest("GET_PURCHASE_INFORMATION");
				request.putLong("NONCE", random.nextLong());
				request.putStringArray("NOTIFY_IDS", new String[] { intent.getStringExtra("notification_id") });
				sendRequest(request);
			} else if (PURCHASE_STATE_CHANGED.equals(action)) {
				onPurchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
			}
		}
	};

	public StoreGooglePlay() {
		IntentFilter filter = new IntentFilter(RESPONSE_CODE);
		filter.addAction(IN_APP_NOTIFY);
		filter.addAction(PURCHASE_STATE_CHANGED);
		NativeInterface.Activity.registerReceiver(receiver, filter);

		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND");
		// Limits the bind intent to the store app's own service.
		bind.setPackage("com.android.vending");
		// When the bind fails, onServiceConnected never runs. The service stays null and
		// checkBillingSupportedResponse is never called.
		if (!NativeInterface.Activity.bindService(bind, this, Context.BIND_AUTO_CREATE))
			Log.w(TAG, "[store] Could not bind to the billing service.");
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = IMarketBillingService.Stub.asInterface(binder);
		// This runs on every connection, so support is checked again each time the service is
		// bound anew.
		Bundle response = sendRequest(makeRequest("CHECK_BILLING_SUPPORTED"));
		// A null answer, from a failed call, counts as unsupported.
		NativeInterface.checkBillingSupportedResponse(response != null
				&& response.getInt("RESPONSE_CODE") == RESULT_OK, NativeInterface.StoreName);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Requests made after this point return false until the service connects again.
		service = null;
	}

	@Override
	public void destroy() {
		// Pairs with the registration and binding in the constructor. Calling destroy a second
		// time would make unregisterReceiver throw, because the receiver is no longer registered.
		NativeInterface.Activity.unregisterReceiver(receiver);
		NativeInterface.Activity.unbindService(this);
		// Cleared here because onServiceDisconnected is not called when the service is unbound on
		// purpose.
		service = null;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
	}

	/**
	 * Version 2 of the service has no product information.
	 */
	@Override
	public boolean requestProductInfo(String item) {
		return false;
	}

	/**
	 * Opens the buy page. Returns {@code false} while the service is not bound or refuses.
	 */
	@Override
	public boolean requestPurchase(String item) {
		Bundle request = makeRequest("REQUEST_PURCHASE");
		request.putString("ITEM_ID", item);
		Bundle response = sendRequest(request);
		// If RESPONSE_CODE is absent from the bundle, getInt reads it as 0, which equals
		// RESULT_OK.
		if (response == null || response.getInt("RESPONSE_CODE") != RESULT_OK)
			return false;
		// The request id links the later RESPONSE_CODE broadcast to this item. The purchase intent
		// is then handed to buyPageIntentResponse together with an empty Intent.
		purchases.put(response.getLong("REQUEST_ID"), item);
		NativeInterface.buyPageIntentResponse((PendingIntent) response.getParcelable("PURCHASE_INTENT"), new Intent());
		return true;
	}

	@Override
	public boolean restorePurchases() {
		Bundle request = makeRequest("RESTORE_TRANSACTIONS");
		request.putLong("NONCE", random.nextLong());
		Bundle response = sendRequest(request);
		if (response == null || response.getInt("RESPONSE_CODE") != RESULT_OK)
			return false;
		// The RESPONSE_CODE broadcast for this id later reports the restore as COMPLETE, ABORTED
		// or ERROR.
		restores.add(response.getLong("REQUEST_ID"));
		return true;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Every request carries the method name, API_VERSION 1 and the app's package name; callers add
	 * keys that belong to one method, such as ITEM_ID, NONCE or NOTIFY_IDS.
	 */
	private Bundle makeRequest(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", NativeInterface.Activity.getPackageName());
		return request;
	}

	/**
	 * @return The service's answer, or {@code null} while unbound or when the call fails.
	 */
	private Bundle sendRequest(Bundle request) {
		if (service == null)
			return null;
		try {
			// A remote failure or any runtime error is logged with the method name and turned into
			// null, so callers only need to check for null.
			return service.sendBillingRequest(request);
		} catch (Exception e) {
			Log.e(TAG, "[store] Billing request failed: " + request.getString("BILLING_REQUEST"), e);
			return null;
		}
	}

	/**
	 * An id is looked up in purchases first, then in restores, and a matching entry is removed so
	 * a repeated broadcast for the same id does nothing. Example: requestPurchase stores id 7 for
	 * sword; a broadcast with request_id 7 and response_code 1 removes the entry and reports
	 * CANCELED for sword.
	 */
	private void onResponseCode(long requestId, int code) {
		if (purchases.containsKey(requestId)) {
			String item = purchases.remove(requestId);
			// RESULT_OK here means the request has finished and is reported as COMPLETE. The
			// item's PURCHASED state comes later, from the signed order data.
			if (code == RESULT_OK)
				NativeInterface.purchaseResponse(Constants.PurchaseState.COMPLETE, item);
			else if (code == RESULT_USER_CANCELED)
				NativeInterface.purchaseResponse(Constants.PurchaseState.CANCELED, item);
			else
				NativeInterface.purchaseResponse(Constants.PurchaseState.FAILED, item, String.valueOf(code));
		} else if (restores.remove(requestId)) {
			if (code == RESULT_OK)
				NativeInterface.restoreResponse(Constants.RestoreState.COMPLETE);
			else if (code == RESULT_USER_CANCELED)
				NativeInterface.restoreResponse(Constants.RestoreState.ABORTED);
			else
				NativeInterface.restoreResponse(Constants.RestoreState.ERROR, String.valueOf(code));
		}
	}

	/**
	 * Reports each order of correctly signed data, then confirms their notifications. Data whose
	 * signature fails is dropped.
	 */
	private void onPurchaseStateChanged(String data, String signature) {
		if (!verify(data, signature)) {
			Log.w(TAG, "[store] Dropped purchase data with a bad signature.");
			return;
		}
		try {
			// optJSONArray gives null when there is no orders key; that counts as zero orders, and
			// no confirmation is sent.
			JSONArray orders = new JSONObject(data).optJSONArray("orders");
			int count = orders == null ? 0 : orders.length();
			String[] notifyIds = new String[count];
			for (int i = 0; i < count; i++) {
				JSONObject order = orders.getJSONObject(i);
				// purchaseState is used as an index into ORDER_STATES: 0 gives PURCHASED and 2
				// gives REFUNDED. A value outside 0 to 2 throws; the catch below logs it, and the
				// remaining orders and the confirmation are skipped.
				NativeInterface.purchaseResponse(ORDER_STATES[order.getInt("purchaseState")], order.getString("productId"));
				// An order without a notificationId leaves null in its place in the confirmation
				// list.
				notifyIds[i] = order.optString("notificationId", null);
			}
			// Notifications are confirmed only after every order has been reported, and only when
			// there was at least one.
			if (count > 0) {
				Bundle request = makeRequest("CONFIRM_NOTIFICATIONS");
				request.putStringArray("NOTIFY_IDS", notifyIds);
				sendRequest(request);
			}
		} catch (Exception e) {
			Log.e(TAG, "[store] Could not read purchase data.", e);
		}
	}

	private static boolean verify(String data, String signature) {
		// A null key, data or signature fails before any crypto runs, so without a public key no
		// order is ever reported.
		String key = NativeInterface.getPublicKey();
		if (key == null || data == null || signature == null)
			return false;
		try {
			// The key must be Base64 of an X.509-encoded RSA public key. The signature is Base64
			// of an SHA1withRSA signature over the UTF-8 bytes of data exactly as received.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
			verifier.update(data.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "[store] Signature check failed.", e);
			return false;
		}
	}
}
