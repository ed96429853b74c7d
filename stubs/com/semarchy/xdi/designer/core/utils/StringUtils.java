package com.semarchy.xdi.designer.core.utils;

/**
 * Stand-in for the host designer's string helpers.
 */
public final class StringUtils {

	private StringUtils() {}

	/**
	 * A null, empty or whitespace-only value gives the default.
	 */
	public static String defaultIfBlank(String value, String defaultValue) {
		return value == null || value.isBlank() ? defaultValue : value;
	}
}
