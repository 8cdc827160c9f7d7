/*
 * Keeps one Facebook session for the whole process, made once from facebookAppID when the class
 * loads. The activity's resume and activity-result hooks are meant to call the two static methods,
 * which pass straight to that session.
 */
package com.fentario.cags.fb.android;

import android.content.Intent;

import com.facebook.android.Facebook;

/**
 * Holds the app's Facebook session. Both methods need
 * net.sourceforge.valbero.android.NativeInterface.Activity set.
 */
public class FacebookManager {
	protected static final String facebookAppID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Not final, so another session object can take its place; FacebookManagerTest swaps it for a
	 * recording one and restores it afterwards.
	 */
	protected static Facebook facebook = new Facebook(facebookAppID);

	public static void onResume() {
		facebook.extendAccessTokenIfNeeded(net.sourceforge.valbero.android.NativeInterface.Activity, null);
	}

	public static void authorizeCallback(int requestCode, int resultCode, Intent data) {
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
}
