package com.ibm.optim.hiveutil;

/**
 * A failure in one of the utilities: a buffer that cannot grow, a character that cannot be converted.
 */
public class HiveUtilException extends Exception {

	public HiveUtilException(String message) {
		super(message);
	}
}
