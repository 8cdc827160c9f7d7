/*
 * Static fields written by AprilActivity.onCreate and read on the UI thread by updateKeyboard. The
 * native methods carry frames, characters, touches, focus changes and dialog cancels from Java
 * into the game.
 */
package net.sourceforge.valbero.android;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Static glue between the Java side and the native game. Activity and AprilActivity are set by
 * AprilActivity.onCreate, before any other method here runs.
 */
public class NativeInterface
{
	public static android.app.Activity Activity = null;
	public static AprilActivity AprilActivity = null;
	
	/**
	 * Whether native code wants the soft keyboard shown; updateKeyboard applies it.
	 */
	public static boolean KeyboardVisible = false;

	/**
	 * Runs on the UI thread. Shows or hides the soft keyboard on the GL view.
	 */
	public static void updateKeyboard()
	{
		// GlView is reached through AprilActivity, so this must run after AprilActivity.onCreate.
		// Hiding needs the view's window token, which identifies the window that owns the
		// keyboard.
		InputMethodManager imm = (InputMethodManager)Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(KeyboardVisible)
			imm.showSoftInput(AprilActivity.GlView, 0);
		else
			imm.hideSoftInputFromWindow(AprilActivity.GlView.getWindowToken(), 0);
	}

	// Each of these runs on the GL thread.
	public static native void render();
	/**
	 * unicode is a full code point; each deleted character arrives as 8 ('\b').
	 */
	public static native void onChar(int unicode);
	public static native void onTouch(int type, float x, float y, int index);
	public static native void onWindowFocusChanged(boolean focused);
	public static native void onDialogCancel();
}
