/*
 * Drives the launched activity's GL view from the main thread and checks that touches, focus
 * changes, typed text and dialog cancels reach native code on the GL thread, by matching log lines
 * whose prefix ends in "[GLThread". Each check first calls glThreadDone, which queues a latch
 * behind the events under test and waits for it, so the log is complete when read. The static
 * keyboard flag is reset after each test because static state outlives the activity.
 */
package net.sourceforge.valbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.g5e.wac.android.Launched;
import com.g5e.wac.android.Start;

import net.sourceforge.valbero.android.DialogListener.OnCancel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GLSurfaceViewTest extends Launched {
	private GLSurfaceView view;

	@Before
	public void findView() {
		view = NativeInterface.AprilActivity.GlView;
	}

	@After
	public void hideKeyboard() {
		NativeInterface.KeyboardVisible = false;
	}

	/**
	 * Waits until the GL thread has run every event queued before this call.
	 */
	private void glThreadDone() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		// Fails within 5 seconds instead of hanging when the GL thread never reaches the latch.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/**
	 * Each event is recycled after dispatch, as the framework does, while the GL thread is still
	 * busy.
	 */
	@Test
	public void touchReachesNativeOnTheGlThread() throws Exception {
		// Holds the GL thread so that all four events are dispatched and recycled before any of
		// them is handled. The logged values can then only be right if the view kept them apart
		// from the recycled MotionEvent.
		final CountDownLatch busy = new CountDownLatch(1);
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				try {
					busy.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		// The logged codes are not MotionEvent's: DOWN (0) logs 0, MOVE (2) logs 3 and UP (1) logs
		// 1. CANCEL is not consumed, and no onTouch(-1 line is logged.
		assertTrue(dispatchAndRecycle(MotionEvent.ACTION_DOWN, 1, 2));
		assertTrue(dispatchAndRecycle(MotionEvent.ACTION_MOVE, 3, 4));
		assertTrue(dispatchAndRecycle(MotionEvent.ACTION_UP, 5, 6));
		assertFalse(dispatchAndRecycle(MotionEvent.ACTION_CANCEL, 7, 8));
		busy.countDown();
		glThreadDone();
		assertTrue(Start.logged("angels", "onTouch(0, 1.0, 2.0, 0) [GLThread"));
		assertTrue(Start.logged("angels", "onTouch(3, 3.0, 4.0, 0) [GLThread"));
		assertTrue(Start.logged("angels", "onTouch(1, 5.0, 6.0, 0) [GLThread"));
		assertFalse(Start.logged("angels", "onTouch(-1"));
	}

	private boolean dispatchAndRecycle(int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		boolean consumed = view.dispatchTouchEvent(event);
		event.recycle();
		return consumed;
	}

	@Test
	public void focusUpdatesTheKeyboardThenReachesNative() throws Exception {
		NativeInterface.KeyboardVisible = true;
		view.onWindowFocusChanged(true);
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		view.onWindowFocusChanged(false);
		glThreadDone();
		assertTrue(Start.logged("angels", "onWindowFocusChanged(true) [GLThread"));
		assertTrue(Start.logged("angels", "onWindowFocusChanged(false) [GLThread"));
	}

	@Test
	public void typedTextAndDeletesReachNative() throws Exception {
		EditorInfo info = new EditorInfo();
		android.view.inputmethod.InputConnection connection = view.onCreateInputConnection(info);
		// 6 is EditorInfo.IME_ACTION_DONE.
		assertEquals(6, info.actionId);
		// Each character arrives as its code: h is 104 and é is 233. Deleting one character before
		// the cursor arrives as 8.
		connection.commitText("h\u00e9", 1);
		connection.deleteSurroundingText(1, 0);
		glThreadDone();
		assertTrue(Start.logged("angels", "onChar(104) [GLThread"));
		assertTrue(Start.logged("angels", "onChar(233) [GLThread"));
		assertTrue(Start.logged("angels", "onChar(8) [GLThread"));
	}

	@Test
	public void dialogCancelReachesNativeOnTheGlThread() throws Exception {
		new OnCancel().onCancel(null);
		glThreadDone();
		assertTrue(Start.logged("angels", "onDialogCancel() [GLThread"));
	}

	/**
	 * The renderer's own swap needs a device's EGL, which Robolectric has not.
	 */
	@Test
	public void swapBuffersReachesTheRenderer() {
		final boolean[] swapped = { false };
		// Replaces the renderer with one that only records the call; the flag is kept in an array
		// because the anonymous class can capture only effectively final locals.
		view.renderer = new Renderer() {
			@Override
			public void swapBuffers() {
				swapped[0] = true;
			}
		};
		view.swapBuffers();
		assertTrue(swapped[0]);
	}
}
