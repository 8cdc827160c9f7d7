/*
 * A Base64 helper that passes straight to android.util.Base64, with the same flags and output.
 */
package com.g5e;

public class KDUtils {
	public static class Base64 {
		/**
		 * @param flags - android.util.Base64's flags.
		 */
		public static String encodeToString(byte[] input, int flags) {
			return android.util.Base64.encodeToString(input, flags);
		}
	}
}
