package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the push SDK's manager (the SDK is not served in this package, and no push server
 * can be reached here). The device's registration id is made here, and reported the way the SDK
 * reports it: a broadcast on <package>.com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION
 * carrying REGISTER_EVENT. Tags are logged, as there is no server to send them to.
 */
public class PushManager {
	private static final String TAG = "push";

	/**
	 * Told of the tags once they are sent.
	 */
	public interface TagsListener {
		void onTagsSent(Map<String, Object> tags);
	}

	private final String appCode;
	private final String senderId;

	public PushManager(Context context, String appCode, String senderId) {
		this.appCode = appCode;
		this.senderId = senderId;
	}

	public void onStartup(Context context) {
		// A random UUID here, while Pushwoosh obtains the id by registering with the push service.
		String registrationId = UUID.randomUUID().toString();
		Log.i(TAG, "Registered app " + appCode + " with sender " + senderId + " as " + registrationId);
		Intent intent = new Intent(context.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
		intent.putExtra("REGISTER_EVENT", registrationId);
		context.sendBroadcast(intent);
	}

	public static void sendTagsFromUI(Context context, Map<String, Object> tags, TagsListener listener) {
		for (Map.Entry<String, Object> tag : tags.entrySet())
			Log.i(TAG, "Tag sent: " + tag.getKey() + " = " + tag.getValue());
		if (listener != null)
			listener.onTagsSent(tags);
	}
}
