package com.fentario.cags.store.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Static holder for the single store. Store is non-null only between init() and destroy().
 * requestProductInfo(), requestPurchase() and restorePurchases() do not check for null, so they
 * need init() first.
 */
public class NativeInterface {
	public static String StoreName;
	public static Activity Activity = null;
	public static IStore Store = null;

	private static Method startIntentSender = null;
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] { IntentSender.class, Intent.class,
			int.class, int.class, int.class };

	/**
	 * Ignored while a store exists, even for another activity or prefix. ".amzn" is tested before
	 * ".nook", so a prefix holding both picks Amazon. Any other prefix falls back to Google Play.
	 */
	public static void init(Activity activity, String prefix) {
		if (Store != null) {
			Log.w("store", "[store] Unable to create Store Manager, '" + StoreName + "' already exists.");
			return;
		}
		Activity = activity;
		// startIntentSender() is looked up by reflection so that a missing
		// method on the platform does not break the store.
		try {
			startIntentSender = Activity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
		} catch (SecurityException e) {
			Log.w("store", "[store] SecurityException occured on getting method startIntentSender.");
		} catch (NoSuchMethodException e) {
			Log.w("store", "[store] NoSuchMethodException occured on getting method startIntentSender.");
		}

		Log.i("store", "[store] Creating store for prefix: " + prefix);
		StoreName = "";

		if (prefix.contains(".amzn")) {
			StoreName = "Amazon Appstore";
			Store = new StoreAmazon();
		} else if (prefix.contains(".nook")) {
			StoreName = StoreNook.NAME;
			Store = new StoreNook();
		} else {
			StoreName = "Google Play Store";
			Store = new StoreGooglePlay();
		}
		Log.i("store", "[store] Created store: " + StoreName);
	}

	/**
	 * Does nothing before init(). Afterwards every field is cleared, so init() can run again.
	 */
	public static void destroy() {
		if (Store != null) {
			Store.destroy();
			Activity = null;
			Store = null;
			startIntentSender = null;
			StoreName = "";
		}
	}

	public static void onStart() {
		if (Store != null)
			Store.onStart();
	}

	public static void onResume() {
		if (Store != null)
			Store.onResume();
	}

	public static void checkBillingSupportedResponse(boolean isSupported, String storeName) {
		Log.i("store", "[store] Checked store support: " + (isSupported ? "yes; " : "no; ") + storeName);
	}

	/**
	 * Requests the product information for the specified {@code item}.
	 * 
	 * @param item
	 *            - The unique identifier of the product.
	 */
	public static boolean requestProductInfo(String item) {
		return Store.requestProductInfo(item);
	}

	/**
	 * Requests the specified {@code item} be purchased.
	 * 
	 * @param item
	 *            - The unique identifier of the product.
	 */
	public static boolean requestPurchase(String item) {
		return Store.requestPurchase(item);
	}

	/**
	 * Restores all previously purchased items for the user.
	 */
	public static boolean restorePurchases() {
		return Store.restorePurchases();
	}

	/**
	 * Launches the store's pending intent with intent as the fill-in. The reflected call gets
	 * flagsMask, flagsValues and extraFlags of 0. The fallback sends it with the activity as
	 * context.
	 */
	public static void buyPageIntentResponse(PendingIntent priceIntent, Intent intent) {
		if (startIntentSender != null) {
			// Use the activity's startIntentSender() so the result comes
			// back to this activity.
			try {
				startIntentSender.invoke(Activity, priceIntent.getIntentSender(), intent, 0, 0, 0);
			} catch (Exception e) {
				Log.e("store", "[store] Error starting activity.", e);
			}
		} else {
			// startIntentSender() is not available, so make a best effort
			// attempt. This path may not work on several devices.
			try {
				priceIntent.send(Activity, 0, intent);
			} catch (PendingIntent.CanceledException e) {
				Log.e("store", "[store] Error starting activity.", e);
			}
		}
	}

	/**
	 * Forwards a purchase result to the native callbacks.
	 */
	public static void purchaseResponse(Constants.PurchaseState purchaseState, String itemId) {
		// Passes an empty error. Only FAILED forwards it.
		purchaseResponse(purchaseState, itemId, "");
	}

	/**
	 * Forwards a purchase result to the native callbacks.
	 */
	public static void purchaseResponse(Constants.PurchaseState purchaseState, String itemId, String error) {
		// No default branch, so states not listed produce no callback.
		switch (purchaseState) {
		case COMPLETE:
			onTransactionComplete();
			break;
		case PURCHASED:
			onPurchaseComplete(itemId);
			break;
		case CANCELED:
			onPurchaseCanceled(itemId);
			break;
		case REFUNDED:
			onPurchaseRefunded(itemId);
			break;
		case FAILED:
			onPurchaseFailed(itemId, error);
			break;
		}
	}

	/**
	 * Forwards a restore result to the native callbacks.
	 */
	public static void restoreResponse(Constants.RestoreState restoreState) {
		restoreResponse(restoreState, "");
	}

	/**
	 * Forwards a restore result to the native callbacks.
	 */
	public static void restoreResponse(Constants.RestoreState restoreState, String error) {
		// No default branch. The error reaches native code only for ERROR.
		switch (restoreState) {
		case COMPLETE:
			onRestoreComplete();
			break;
		case ABORTED:
			onRestoreCanceled();
			break;
		case ERROR:
			onRestoreFailed(error);
			break;
		}
	}

	public static native String getPublicKey();

	public static native String getEan();

	public static native void onTransactionComplete();

	public static native void onPurchaseComplete(String itemId);

	public static native void onPurchaseCanceled(String itemId);

	public static native void onPurchaseRefunded(String itemId);

	public static native void onPurchaseFailed(String itemId, String error);

	public static native void onRestoreComplete();

	public static native void onRestoreCanceled();

	public static native void onRestoreFailed(String error);

	/**
	 * Get a query parameter from a URL. If there is no query component in the
	 * URL, this method returns {@code null}. If there is more than one
	 * occurrence of the same parameter, this method returns the first one.
	 * 
	 * @param url
	 *            - The URL to get the parameter from.
	 * @param param
	 *            - The parameter to get the value of.
	 * @return The decoded value of the parameter, or {@code null}.
	 */
	public static String getQueryParameter(String url, String param) {
		// Example: url "a?x=1&bx=2&b=3" with param "b" gives query "x=1&bx=2&b=3" (length 12) and
		// max 10. The hit at 4 is followed by 'x', so the search resumes at 6. The hit at 9 has
		// '=' after it and '&' before it, so the result is "3".
		String value = null;
		int queryIndex = url.indexOf('?');
		if (queryIndex != -1) {
			String query = url.substring(queryIndex + 1);
			String encodedKey = Uri.encode(param, null);
			int encodedKeyLen = encodedKey.length();
			int paramIndex = 0;
			// A match needs room for the key plus '='. Once fewer characters remain, the loop
			// stops.
			int max = query.length() - (encodedKeyLen + 1);
			while (paramIndex <= max) {
				int keyIndex = query.indexOf(encodedKey, paramIndex);
				if (keyIndex == -1) {
					break;
				}
				int equalIndex = keyIndex + encodedKeyLen;
				if (equalIndex >= query.length()) {
					break;
				}
				if (query.charAt(equalIndex) != '=') {
					paramIndex = equalIndex + 1;
					continue;
				}
				// Rejects a key that is only the tail of another, as in "ax=5" for "x". "b=" at
				// the end yields "", not null.
				if (keyIndex == 0 || query.charAt(keyIndex - 1) == '&') {
					int endIndex = query.indexOf('&', equalIndex);
					if (endIndex == -1) {
						endIndex = query.length();
					}
					value = query.substring(equalIndex + 1, endIndex);
					value = Uri.decode(value);
					break;
				}
				paramIndex = equalIndex + 1;
			}
		}
		return value;
	}

	/**
	 * Gets the meta-data value for the specified key from the activity's
	 * AndroidManifest entry.
	 * 
	 * @param key
	 *            - The meta-data key to lookup.
	 * @return The value associated with the specified key in the
	 *         AndroidManifest or {@code null}.
	 */
	public static String getMetaDataString(String key) {
		String value = null;
		try {
			// Reads meta-data of the component named by the activity's current intent. It returns
			// null when the key or meta-data is missing or the component is unknown. Non-string
			// values come back through toString().
			ActivityInfo info = Activity.getPackageManager().getActivityInfo(Activity.getIntent().getComponent(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				Object appInfo = info.metaData.get(key);
				if (appInfo != null) {
					value = appInfo.toString();
				} else {
					Log.e("store", "[store] Could not find key: " + key);
				}
			} else {
				Log.e("store", "[store] Could not find metadata for key: " + key);
			}
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e("store", "[store] NameNotFoundException for: " + key);
		}
		return value;
	}

	/**
	 * Starts an activity for the specified URL. If an EAN is available, the
	 * Nook shop action for the URL's host is used instead.
	 * 
	 * @return Always {@code true}.
	 */
	public static boolean startIntentForUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		String ean = NativeInterface.getEan();
		if ((ean != null) && !ean.isEmpty()) {
			String action = "com.bn.sdk.shop." + uri.getHost();
			intent.setAction(action);
			intent.setData(null);
			intent.putExtra("product_details_ean", ean);
		}
		Activity.startActivity(intent);
		return true;
	}

	/**
	 * Before init() no store claims the result.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Store != null)
			return Store.onActivityResult(requestCode, resultCode, data);

		return false;
	}

}
