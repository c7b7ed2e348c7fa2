/*
 * isNull treats a string of only whitespace like null; e.g. "  " gives true.
 */
package com.dallera.util;

public class StrUtil {

	/**
	 * @return true when the string is null or blank
	 */
	public static boolean isNull(String str) {
		return str == null || str.trim().isEmpty();
	}
}
