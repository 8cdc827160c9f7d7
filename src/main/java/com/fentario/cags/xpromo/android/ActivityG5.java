/*
 * Gives the store the same lifetime as the game activity. The store is created once the base class
 * has finished its own set-up, and destroyed while the activity is still alive.
 */
package com.fentario.cags.xpromo.android;

import android.os.Bundle;

import net.sourceforge.valbero.android.AprilActivity;

/**
 * The game's activity base. The store lives from create to destroy, and is made for the package's
 * name, whose suffix picks the store.
 */
public class ActivityG5 extends AprilActivity {
	@Override
	public void onCreate(Bundle config) {
		// super.onCreate runs first, so the GL view and the valbero NativeInterface fields exist
		// before the store is created.
		super.onCreate(config);
		com.fentario.cags.store.android.NativeInterface.init(this, getPackageName());
	}

	@Override
	public void onDestroy() {
		// The store goes first, while the activity can still unregister the store's receiver and
		// unbind its service.
		com.fentario.cags.store.android.NativeInterface.destroy();
		super.onDestroy();
	}
}
