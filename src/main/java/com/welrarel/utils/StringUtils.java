package com.welrarel.utils;

public final class StringUtils {
	private StringUtils() {
	}

	/**
	 * True for null and for "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
