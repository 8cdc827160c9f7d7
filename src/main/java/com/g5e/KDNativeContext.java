/*
 * One Handler shared by all code, bound to the main looper, so any thread can post work to the UI
 * thread.
 */
package com.g5e;

import android.os.Handler;
import android.os.Looper;

public class KDNativeContext {
	/**
	 * Runs posted work on the main thread.
	 */
	public static final Handler asyncHandler = new Handler(Looper.getMainLooper());
}
