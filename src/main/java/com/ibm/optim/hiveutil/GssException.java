package com.ibm.optim.hiveutil;

/**
 * A failure of the Kerberos (GSS-API) sign-in.
 */
public class GssException extends Exception {

	public GssException(String message, Throwable cause) {
		super(message, cause);
	}
}
