/*
 * Checks that FacebookManager really reaches the session. A recording subclass replaces the static
 * session while a game activity runs from launch to destroy, and the test then compares the list
 * of calls. The activity's resume must reach extendAccessTokenIfNeeded with the activity as
 * context, and its activity result must reach authorizeCallback with unchanged codes.
 */
package com.fentario.cags.fb.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.android.Facebook;
import com.g5e.wac.android.Start;
import com.g5e.wac.android.WhereAngelsCry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
	@Test
	public void resumeAndActivityResultReachTheSession() {
		final List<String> calls = new ArrayList<String>();
		// Saved so the finally block can put the real session back even if the launch throws;
		// other tests then see the original.
		Facebook session = FacebookManager.facebook;
		FacebookManager.facebook = new Facebook(FacebookManager.facebookAppID) {
			@Override
			public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
				calls.add("extend " + context.getClass().getSimpleName());
				// The super calls keep the session's normal behavior while the call is recorded.
				return super.extendAccessTokenIfNeeded(context, listener);
			}

			@Override
			public void authorizeCallback(int requestCode, int resultCode, Intent data) {
				calls.add("authorize " + requestCode + " " + resultCode);
				super.authorizeCallback(requestCode, resultCode, data);
			}
		};
		try {
			ActivityController<WhereAngelsCry> controller = Start.launch();
			// RESULT_CANCELED is 0, which is why the expected entry reads "authorize 32665 0".
			controller.get().onActivityResult(32665, Activity.RESULT_CANCELED, new Intent());
			controller.pause().stop().destroy();
		} finally {
			FacebookManager.facebook = session;
		}
		// Exactly one extend entry, from the resume during launch; pause, stop and destroy add
		// nothing.
		assertEquals("[extend WhereAngelsCry, authorize 32665 0]", calls.toString());
	}
}
