/*
 * A string counts as empty when it is null or has zero length.
 */
package com.welmelin.android.common.util;

/**
 * String helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(final String value) {
		return value == null || value.length() == 0;
	}
}
