/*
 * Connects the push library's registration and message broadcasts to Toast notices on the shared
 * activity. onCreate registers the two receivers, builds and starts the PushManager, then inspects
 * the launch intent; onResume and onPause add and drop the receivers with the activity lifecycle.
 * Incoming intents, whether broadcast or passed to onNewIntent, go through checkMessage, which
 * shows a notice for the first recognised event extra and then strips that extra from the
 * activity's intent so it is not shown again. sendTag sends one name/value pair through the push
 * library.
 */
package com.fentario.cags.push.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * Static glue between the push library and the activity in
 * net.sourceforge.valbero.android.NativeInterface.Activity. Every method reads that field, so it
 * must be set before any of them runs.
 */
public class NativeInterface {
	protected static PushManager pushManager = null;

	/**
	 * Routes the library's registration broadcast through checkMessage, the same path a launch
	 * intent takes.
	 */
	protected static BroadcastReceiver broadcastReceiver = new RegisterBroadcastReceiver() {

		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
			checkMessage(intent);
		}

	};

	protected static BroadcastReceiver receiver = new BasePushMessageReceiver() {
		@Override
		protected void onMessageReceive(Intent intent) {
			// The payload arrives as a JSON string in the pw_data_json_string extra and is shown
			// as-is.
			showMessage("Push message: " + intent.getExtras().getString("pw_data_json_string"));
		}
	};

	public static void onCreate(final String applicationCode, final String senderID) {
		// Registering first means broadcasts sent while the manager starts up already find a
		// receiver.
		registerReceivers();

		// Create and start push manager
		pushManager = new PushManager(net.sourceforge.valbero.android.NativeInterface.Activity, applicationCode, senderID);

		pushManager.onStartup(net.sourceforge.valbero.android.NativeInterface.Activity);

		// Handle push notification, if started with it
		checkMessage(net.sourceforge.valbero.android.NativeInterface.Activity.getIntent());
	}

	public static void onResume() {
		registerReceivers();
	}

	public static void onPause() {
		unregisterReceivers();
	}

	public static void registerReceivers() {
		// onCreate and the first onResume both register: a receiver registered twice would get
		// each broadcast twice.
		unregisterReceivers();

		String packageName = net.sourceforge.valbero.android.NativeInterface.Activity.getPackageName();

		// Both actions are prefixed with the package name, so only actions built for this app
		// match.
		IntentFilter intentFilter = new IntentFilter(packageName + ".action.PUSH_MESSAGE_RECEIVE");

		net.sourceforge.valbero.android.NativeInterface.Activity.registerReceiver(receiver, intentFilter);

		net.sourceforge.valbero.android.NativeInterface.Activity.registerReceiver(broadcastReceiver, new IntentFilter(
				packageName + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	}

	public static void unregisterReceivers() {
		// if unregisterReceiver throws an exception, nothing to do here.
		try {
			net.sourceforge.valbero.android.NativeInterface.Activity.unregisterReceiver(receiver);
		} catch (Exception e) {
		}

		try {
			net.sourceforge.valbero.android.NativeInterface.Activity.unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
		}
	}

	public static void onNewIntent(final Intent intent) {
		// Installing the new intent as the activity's intent lets resetIntentValues, which only
		// reads the activity's intent, strip the shown extra from this one.
		net.sourceforge.valbero.android.NativeInterface.Activity.setIntent(intent);
		checkMessage(intent);
		// A blank intent then replaces it, so a later getIntent() carries no event extras.
		net.sourceforge.valbero.android.NativeInterface.Activity.setIntent(new Intent());
	}

	public static void checkMessage(final Intent intent) {
		if (null == intent)
			return;

		// Only the first matching extra in this order is shown; an intent holding both
		// REGISTER_EVENT and UNREGISTER_EVENT shows only "Pushwoosh registered.".
		if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
			showMessage("Pushwoosh message: " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
		} else if (intent.hasExtra("REGISTER_EVENT")) {
			showMessage("Pushwoosh registered.");
		} else if (intent.hasExtra("UNREGISTER_EVENT")) {
			showMessage("Pushwoosh unregistered.");
		} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
			showMessage("Pushwoosh register error.");
		} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			showMessage("Pushwoosh unregister error.");
		}

		// Runs even when nothing matched, and acts on the activity's current intent, which may
		// differ from the one passed in.
		resetIntentValues();
	}

	private static void resetIntentValues() {
		Intent mainAppIntent = net.sourceforge.valbero.android.NativeInterface.Activity.getIntent();

		// Checks in the same order as checkMessage, so one call removes exactly the extra that was
		// shown when the two intents are the same.
		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}

		net.sourceforge.valbero.android.NativeInterface.Activity.setIntent(mainAppIntent);
	}

	public static void showMessage(String message) {
		Toast.makeText(net.sourceforge.valbero.android.NativeInterface.Activity, message, Toast.LENGTH_LONG).show();
	}

	public static void sendTag(final String name, final String value) {
		Map<String, Object> tags = new HashMap<String, Object>();
		tags.put(name, value);

		// The map holds a single entry whose value is always a String.
		PushManager.sendTagsFromUI(net.sourceforge.valbero.android.NativeInterface.Activity, tags, null);
	}
}
