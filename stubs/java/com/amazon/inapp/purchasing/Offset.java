package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK: where purchase updates start.
 */
public enum Offset {
	BEGINNING
}
