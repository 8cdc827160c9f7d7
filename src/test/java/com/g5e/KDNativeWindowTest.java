/*
 * Tests KDNativeWindow, a surface view built with the number 5 and added to the activity's content
 * view. The tests cover when it is ready to show, the surface and close events sent to native
 * code, scaling its measured size to the surface's aspect ratio, scaling touch coordinates, key
 * and character events, and the soft keyboard's state together with the m_DoHTCKeyboardWorkaround
 * flag.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.g5e.wac.android.Launched;
import com.g5e.wac.android.Start;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSurfaceView;

public class KDNativeWindowTest extends Launched {
	private KDNativeWindow window;

	@Before
	public void makeWindow() {
		window = new KDNativeWindow(activity, 5);
	}

	/**
	 * Gives measure an exact parent size.
	 */
	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	@Test
	public void realizeShowsTheWindowOnceAndItIsReadyAfterASurface() {
		// The first realize adds the window and returns null, because no surface exists yet.
		assertNull(window.realize());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// A second realize adds nothing: the content still has one child.
		window.realize();
		assertEquals(1, content.getChildCount());
		assertSame(window, content.getChildAt(0));
		assertFalse(window.isReadyToShow());

		// Only this Surface's identity matters: realize must hand back the same object.
		final Surface surface = new Surface(new SurfaceTexture(0));
		window.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		});
		assertSame(surface, window.realize());
		assertTrue(Start.logged("xpromo", "kdHandleSurfaceReadyNative(5, surface)"));
		assertTrue(window.isReadyToShow());

		// Destroying the surface sends null to native code and makes the window not ready again.
		window.surfaceDestroyed(window.getHolder());
		assertTrue(Start.logged("xpromo", "kdHandleSurfaceReadyNative(5, null)"));
		assertFalse(window.isReadyToShow());

		window.onDestroy();
		window.destroy();
		assertEquals(0, content.getChildCount());
		assertTrue(Start.logged("xpromo", "kdHandleCloseNative(5)"));
		// Once the window is destroyed, a touch for it is no longer handled.
		assertFalse(KDNativeWindow.processTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0), 0, window));
	}

	@Test
	public void sizeScalesToFitIgnoringSlightUpscale() {
		// false before any surfaceChanged; true once the surface is 800x480.
		assertFalse(window.setSize(800, 480));
		window.surfaceChanged(window.getHolder(), 0, 800, 480);
		assertTrue(window.setSize(800, 480));

		// Example: in 1280x720 the 5:3 surface is limited by height, so the width is 720 × 5/3 =
		// 1200.
		window.measure(exactly(1280), exactly(720));
		assertEquals(1200, window.getMeasuredWidth());
		assertEquals(720, window.getMeasuredHeight());
		// 840x504 would be an upscale of only 1.05, so the size stays at 800.
		window.measure(exactly(840), exactly(504));
		assertEquals(800, window.getMeasuredWidth());
		// 400x400 is limited by width: 400 wide and 400 × 3/5 = 240 high.
		window.measure(exactly(400), exactly(400));
		assertEquals(400, window.getMeasuredWidth());
		assertEquals(240, window.getMeasuredHeight());
	}

	@Test
	public void touchIsScaledAndSendsThePointerOfItsAction() {
		window.surfaceChanged(window.getHolder(), 0, 800, 480);
		// Laid out at 400x240 over an 800x480 surface, coordinates are doubled: (100, 50) becomes
		// (200.0, 100.0).
		window.layout(0, 0, 400, 240);
		MotionEvent.PointerCoords first = new MotionEvent.PointerCoords();
		MotionEvent.PointerCoords second = new MotionEvent.PointerCoords();
		first.x = 10;
		first.y = 20;
		second.x = 100;
		second.y = 50;
		// Pointer index 1 in the action picks the second pointer, whose id is 4.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		assertTrue(window.onTouchEvent(MotionEvent.obtain(0, 0, secondDown, 2, new int[] { 3, 4 },
				new MotionEvent.PointerCoords[] { first, second }, 0, 1, 1, 0, 0, 0, 0)));
		// 261 is the raw action: ACTION_POINTER_DOWN (5) combined with index 1 shifted left by 8
		// (256).
		assertTrue(Start.logged("xpromo", "kdHandlePointerEventNative(5, 4, 261, 200.0, 100.0)"));
		// Only the pointer named by the action is sent; pointer 3 is not.
		assertFalse(Start.logged("xpromo", "kdHandlePointerEventNative(5, 3,"));
	}

	@Test
	public void keyDownSendsTheKeyThenItsCharacter() {
		assertTrue(window.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// Key code 29 (KEYCODE_A) is sent with 0, then the character 97 ('a').
		assertTrue(Start.logged("xpromo", "kdHandleKeyEventNative(5, 0, 29)"));
		assertTrue(Start.logged("xpromo", "kdHandleCharEventNative(5, 97)"));
		window.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Enter produces character 10.
		assertTrue(Start.logged("xpromo", "kdHandleCharEventNative(5, 10)"));
		// A delete from the input connection sends character 8 and a key event with 1 and 67
		// (KEYCODE_DEL).
		window.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).deleteSurroundingText(1, 0);
		assertTrue(Start.logged("xpromo", "kdHandleCharEventNative(5, 8)"));
		assertTrue(Start.logged("xpromo", "kdHandleKeyEventNative(5, 1, 67)"));
	}

	@Test
	public void keyboardStateFollowsTheResultAndTheBoardWorkaroundReshowsIt() {
		// Results come in through the receiver and take effect on the main looper, which is why
		// the test idles before each check.
		window.m_KeyboardResultReceiver.send(InputMethodManager.RESULT_SHOWN, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(window.isKeyboardShown());
		// RESULT_UNCHANGED_HIDDEN counts as hidden.
		window.m_KeyboardResultReceiver.send(InputMethodManager.RESULT_UNCHANGED_HIDDEN, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(window.isKeyboardShown());

		// Gaining focus sets the flag only when the board is mecha.
		window.onFocusChanged(true);
		assertFalse(window.m_DoHTCKeyboardWorkaround);
		ShadowBuild.setBoard("mecha");
		window.onFocusChanged(true);
		assertTrue(window.m_DoHTCKeyboardWorkaround);
		assertTrue(Start.logged("xpromo", "kdHandleFocusChangeNative(5, true)"));

		// A RESULT_SHOWN clears the flag and leaves the soft keyboard visible.
		window.m_KeyboardResultReceiver.send(InputMethodManager.RESULT_SHOWN, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(window.m_DoHTCKeyboardWorkaround);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}
}
