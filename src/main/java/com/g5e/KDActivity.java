/*
 * An activity type that here only carries the ReadyToShowHint interface.
 */
package com.g5e;

public class KDActivity extends android.app.Activity {
	/**
	 * A window that can tell whether it has something to show yet.
	 */
	public interface ReadyToShowHint {
		boolean isReadyToShow();
	}
}
