/*
 * Outcome values that each store passes to NativeInterface for purchases and for restores.
 */
package com.fentario.cags.store.android;

public class Constants {
	public enum PurchaseState {
		COMPLETE, PURCHASED, CANCELED, REFUNDED, FAILED
	}

	public enum RestoreState {
		COMPLETE, ABORTED, ERROR
	}
}
