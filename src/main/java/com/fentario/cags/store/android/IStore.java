/*
 * The contract every store backend meets: lifecycle hooks passed on from the activity, three
 * request methods whose boolean says whether a request was actually sent, and a hook for activity
 * results.
 */
package com.fentario.cags.store.android;

import android.content.Intent;

/**
 * One store; NativeInterface holds the one in use.
 */
public interface IStore {
	void destroy();

	void onStart();

	void onResume();

	boolean requestProductInfo(String item);

	boolean requestPurchase(String item);

	boolean restorePurchases();

	/**
	 * @return {@code true} when the store consumed the result.
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
