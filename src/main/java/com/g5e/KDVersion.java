/*
 * Holds the build timestamp as a single string constant.
 */
package com.g5e;

public final class KDVersion {
	public static final String BUILD_DATE = "Jul 12 2013 12:40:09";
}
