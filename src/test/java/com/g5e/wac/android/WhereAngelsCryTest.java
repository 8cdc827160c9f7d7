/*
 * Checks WhereAngelsCry after launch: the static NativeInterface references and the GL view, the
 * push registration toast, engine callbacks, push messages shown as toasts except while paused, a
 * notification shown once, and tags. Toast counts are taken relative to the count at the start of
 * each test, because launch itself has already shown toasts.
 */
package com.g5e.wac.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.fentario.cags.push.android.NativeInterface;
import com.g5e.KDNativeWindow;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WhereAngelsCryTest extends Launched {

	@Test
	public void launchesWithGlViewEnginesAndPushRegistration() {
		assertSame(activity, net.sourceforge.valbero.android.NativeInterface.Activity);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(net.sourceforge.valbero.android.NativeInterface.AprilActivity.GlView, content.getChildAt(0));
		assertEquals("Pushwoosh registered.", ShadowToast.getTextOfLatestToast());

		// A window made with id 7 must report its close to the engine as kdHandleCloseNative(7)
		// under tag xpromo. The closing parenthesis keeps the prefix check from also matching ids
		// such as 70.
		new KDNativeWindow(activity, 7).onDestroy();
		com.fentario.cags.store.android.NativeInterface.onRestoreComplete();
		assertTrue(Start.logged("xpromo", "kdHandleCloseNative(7)"));
		assertTrue(Start.logged("angels", "onRestoreComplete()"));
	}

	@Test
	public void pushMessageShowsExceptWhilePaused() {
		Intent push = new Intent(activity.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")
				.putExtra("pw_data_json_string", "{\"title\":\"hi\"}");
		int shown = ShadowToast.shownToastCount();
		activity.sendBroadcast(push);
		// Robolectric delivers the broadcast through the main looper, so the looper is idled
		// before toasts are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertEquals("Push message: {\"title\":\"hi\"}", ShadowToast.getTextOfLatestToast());

		// While paused, the same broadcast adds no toast; after resume it adds one again, bringing
		// the count to shown + 2.
		controller.pause();
		activity.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown + 1, ShadowToast.shownToastCount());

		controller.resume();
		activity.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown + 2, ShadowToast.shownToastCount());
	}

	@Test
	public void notificationShowsItsFirstMessageOnce() {
		int shown = ShadowToast.shownToastCount();
		controller.newIntent(new Intent().putExtra("PUSH_RECEIVE_EVENT", "sale").putExtra("REGISTER_EVENT", "id"));
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertEquals("Pushwoosh message: sale", ShadowToast.getTextOfLatestToast());

		// Checking the activity's intent again must not show the message a second time.
		NativeInterface.checkMessage(activity.getIntent());
		assertEquals(shown + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void sendTagSendsOneTag() {
		NativeInterface.sendTag("level", "3");
		assertTrue(Start.logged("push", "Tag sent: level = 3"));
		assertFalse(Start.logged("push", "Tag sent: level = 4"));
	}
}
