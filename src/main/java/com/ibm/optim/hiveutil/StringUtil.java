package com.ibm.optim.hiveutil;

import java.util.Arrays;

/**
 * Gives the characters of a string for scanning.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * The characters of s; they start at getOffset(s).
	 */
	public static char[] getChars(String s) {
		return s.toCharArray();
	}

	public static int getOffset(String s) {
		return 0;
	}

	/**
	 * 0 when toCharArray gives the characters of s.
	 */
	public static int charMode(String s) {
		return 0;
	}

	/**
	 * The characters of s followed by one '\0', so that a scanner may look one character ahead.
	 */
	public static char[] toCharArray(String s) {
		return Arrays.copyOf(s.toCharArray(), s.length() + 1);
	}
}
