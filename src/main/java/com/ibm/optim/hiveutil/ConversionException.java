package com.ibm.optim.hiveutil;

/**
 * Bytes that cannot be converted to characters in the connection's character set.
 */
public class ConversionException extends HiveUtilException {

	public ConversionException(String message) {
		super(message);
	}
}
