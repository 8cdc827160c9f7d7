/*
 * Hosts a native renderer on a SurfaceView. Surface creation and destruction are reported to
 * native code with the current Surface, which is null once destroyed. The view measures itself to
 * show the native buffer size scaled to fit while keeping its aspect ratio. Touch, key and
 * character input go to static native hooks keyed by m_NativeHandle, with touch coordinates
 * rescaled from view pixels to buffer pixels. realize installs the view as the activity's content
 * and destroy removes it; soft-keyboard visibility is tracked from the input method's result
 * codes.
 */
package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class KDNativeWindow extends SurfaceView 
	implements SurfaceHolder.Callback, KDActivity.ReadyToShowHint {

	private KDNativeWindow(Context context) {
		super(context);

		setFocusableInTouchMode(true);

		// Only RESULT_UNCHANGED_HIDDEN and RESULT_HIDDEN count as hidden. When
		// m_DoHTCKeyboardWorkaround is set, the first shown result clears the flag and then hides
		// and reshows the keyboard once. Clearing the flag first keeps the reshow's own result
		// from repeating the cycle.
		m_KeyboardResultReceiver = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode != InputMethodManager.RESULT_UNCHANGED_HIDDEN 
					&& resultCode != InputMethodManager.RESULT_HIDDEN) {
					m_IsKeyboardShown = true;
				} else {
					m_IsKeyboardShown = false;
				}

				if (m_IsKeyboardShown && m_DoHTCKeyboardWorkaround) {
					m_DoHTCKeyboardWorkaround = false;
					showKeyboard(false); // Close the soft keyboard
					showKeyboard(true); // Reshow the keyboard with hint text hidden
				}
			}
		};

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Uses 32-bit RGBX from Honeycomb on and 16-bit RGB_565 before it.
		holder.setFormat(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? PixelFormat.RGBX_8888 : PixelFormat.RGB_565);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}

	public KDNativeWindow(Context context, int nativeObjectHandle) {
		this(context);

		m_NativeHandle = nativeObjectHandle;
	}

	/**
	 * Only the first call replaces the activity's content. Every call returns the current Surface,
	 * which is null until surfaceCreated has run.
	 */
	public Surface realize() {
		if (!m_IsRealized) {
			Activity context = (Activity)getContext();
			context.setContentView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				Gravity.CENTER));
			requestFocus();
			m_IsRealized = true;
		}
		return m_Surface;
	}

	public void destroy() {
		if (m_IsRealized) {
			Activity context = (Activity)getContext();
			try {
				// Exceptions here are swallowed, so the realized flag and the handle are still
				// reset.
				context.setContentView(null);
			} catch (Throwable e) {
				// Ignored
			}
			m_IsRealized = false;
		}
		m_NativeHandle = 0;
	}

	/**
	 * Returns true only when the surface already has the requested size. Otherwise it requests a
	 * fixed buffer and returns false; surfaceChanged later records the new size and triggers a
	 * relayout.
	 */
	public boolean setSize(int width, int height) {
		if (width == m_NativeWidth && height == m_NativeHeight) return true;
		getHolder().setFixedSize(width, height);
		return false;
	}

	public void showKeyboard(boolean show) {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			imm.showSoftInput(this, 0, m_KeyboardResultReceiver);
		} else {
			imm.hideSoftInputFromWindow(getWindowToken(), 0, m_KeyboardResultReceiver);
		}
	}

	public boolean isKeyboardShown() {
		return m_IsKeyboardShown;
	}

	/**
	 * The workaround flag is armed only for the listed board names, some of them only on certain
	 * SDK ranges; the keyboard receiver consumes it on the next shown result. The native hook
	 * hears of every focus change.
	 */
	public void onFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Activate workaround-flag for some devices.
			if (Build.BOARD.equals("mecha") 
				|| Build.BOARD.equals("marvel") 
				|| Build.BOARD.equals("marvelc")) {
				m_DoHTCKeyboardWorkaround = true;
			} else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 && Build.BOARD.equals("shooteru")) 
					|| Build.BOARD.equals("supersonic")) {
				m_DoHTCKeyboardWorkaround = true;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && Build.BOARD.equals("inc")) {
				m_DoHTCKeyboardWorkaround = true;
			}
		}

		kdHandleFocusChangeNative(m_NativeHandle, hasFocus);
	}

	public void onDestroy() {
		kdHandleCloseNative(m_NativeHandle);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		m_Surface = holder.getSurface();
		kdHandleSurfaceReadyNative(m_NativeHandle, m_Surface);
	}

	/**
	 * Stores the buffer size that onMeasure scales and that touch coordinates are mapped to, then
	 * requests a layout so the view size follows.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		m_NativeWidth = width;
		m_NativeHeight = height;
		requestLayout();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		m_Surface = null;
		kdHandleSurfaceReadyNative(m_NativeHandle, m_Surface);
	}

	/**
	 * For down, up and pointer actions, only the pointer named by the action's index bits is sent.
	 * For ACTION_MOVE every pointer is sent, since one move event carries them all. Native code
	 * receives getAction() with its index bits intact, and the loop returns false at the first
	 * pointer it rejects. Example: ACTION_POINTER_DOWN for index 1 gives idxBegin 1 and idxEnd 2.
	 */
	public static boolean processTouchEvent(MotionEvent event, int nativeHandle, KDNativeWindow nativeWindow) {
		int idxBegin = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int idxEnd = idxBegin + 1;

		// Treat moves as full move of all active pointers
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			idxBegin = 0;
			idxEnd = idxBegin + event.getPointerCount();
		}

		for (int idx = idxBegin; idx < idxEnd; idx++) {
			float x = event.getX(idx);
			float y = event.getY(idx);
			if (nativeWindow != null && nativeWindow.m_NativeWidth > 0 && nativeWindow.m_NativeHeight > 0) {
				// Scale view coordinates to the native surface size
				x *= (float)nativeWindow.m_NativeWidth / (float)nativeWindow.getWidth();
				y *= (float)nativeWindow.m_NativeHeight / (float)nativeWindow.getHeight();
			}

			if (!kdHandlePointerEventNative(nativeHandle, event.getPointerId(idx), event.getAction(), x, y)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The key goes to native code first, and that result is returned. Enter and Del are then also
	 * sent as the characters '\n' and '\b', and any other key sends its Unicode char when it is
	 * nonzero.
	 */
	public static boolean processKeyDown(int keyCode, KeyEvent event, int nativeHandle) {
		boolean result = kdHandleKeyEventNative(nativeHandle, event.getAction(), event.getKeyCode());

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_ENTER:
			kdHandleCharEventNative(nativeHandle, '\n');
			break;

		case KeyEvent.KEYCODE_DEL:
			kdHandleCharEventNative(nativeHandle, '\b');
			break;

		default:
			int unichar = event.getUnicodeChar();
			if (unichar != 0) {
				kdHandleCharEventNative(nativeHandle, unichar);
			}
			break;
		}

		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Calculate new view size
		int width = getDefaultSize(m_NativeWidth, widthMeasureSpec);
		int height = getDefaultSize(m_NativeHeight, heightMeasureSpec);

		// Scale the native size to fit, keeping its aspect ratio
		if (m_NativeWidth > 0 && m_NativeHeight > 0) {
			float kX = (float)width / (float)m_NativeWidth;
			float kY = (float)height / (float)m_NativeHeight;
			float kMin = Math.min(kX, kY);
			// Upscaling under 10% is dropped so the buffer shows at 1:1. Example: 800x480 in
			// 1280x720 gives kX 1.6, kY 1.5, so the view is 1200x720. In 840x500, kMin 1.04 is
			// forced to 1, so the view is 800x480.
			if (kMin > 1 && kMin < 1.1) kMin = 1; // Ignore slight upscaling
			width = (int)(m_NativeWidth * kMin);
			height = (int)(m_NativeHeight * kMin);
		}

		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return processTouchEvent(event, m_NativeHandle, this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return processKeyDown(keyCode, event, m_NativeHandle);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return kdHandleKeyEventNative(m_NativeHandle, event.getAction(), event.getKeyCode());
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// Only KEYCODE_UNKNOWN events carry a character string. Each char is sent on its own, and
		// the event is still reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
			String chars = event.getCharacters();
			for (int i = 0; i < chars.length(); i++) {
				kdHandleCharEventNative(m_NativeHandle, chars.charAt(i));
			}
		}
		return false;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening full-screen editing. A
		// BaseInputConnection that is not a full editor delivers committed text as key events, and
		// multi-character text as KEYCODE_UNKNOWN multiples, which onKeyMultiple handles.
		outAttrs.actionId = EditorInfo.IME_ACTION_DONE;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return new BaseInputConnection(this, false) {
			private final KeyEvent delKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			private final KeyEvent delKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
			// Keyboards that delete through the connection send no DEL key, so one DEL down/up
			// pair is synthesized per call, whatever leftLength is.
			@Override
			public boolean deleteSurroundingText(int leftLength, int rightLength) {
				// Simulate deletion with key events, so that
				// onKeyDown() / onKeyUp() see the 'DEL' button press
				KDNativeWindow.this.onKeyDown(KeyEvent.KEYCODE_DEL, delKeyDownEvent);
				KDNativeWindow.this.onKeyUp(KeyEvent.KEYCODE_DEL, delKeyUpEvent);

				return super.deleteSurroundingText(leftLength, rightLength);
			}
		};
	}

	@Override
	public boolean isReadyToShow() {
		// Ready only once a surface exists and native code reports a nonzero swap count.
		return m_Surface != null && kdGetSwapCountNative(m_NativeHandle) != 0;
	}


	static native void kdHandleSurfaceReadyNative(int nativeHandle, Surface surface);
	static native void kdHandleCloseNative(int nativeHandle); 
	static native void kdHandleFocusChangeNative(int nativeHandle, boolean hasFocus);
	static native boolean kdHandlePointerEventNative(int nativeHandle, int pointerId, int action, float x, float y);
	static native boolean kdHandleKeyEventNative(int nativeHandle, int action, int keyCode);
	static native boolean kdHandleCharEventNative(int nativeHandle, int character);
	static native int kdGetSwapCountNative(int nativeHandle);

	
	protected int m_NativeHandle;
	/**
	 * 0 until surfaceChanged runs, which turns off scaling in onMeasure and processTouchEvent;
	 * setSize compares requested sizes against these values.
	 */
	protected int m_NativeWidth;
	protected int m_NativeHeight;

	/**
	 * Armed by onFocusChanged and cleared by the keyboard receiver after one hide-and-show.
	 */
	protected boolean m_DoHTCKeyboardWorkaround;
	protected boolean m_IsKeyboardShown;
	protected boolean m_IsRealized;

	protected Surface m_Surface;
	protected ResultReceiver m_KeyboardResultReceiver;
}
