package com.raldalia.platform.mw.ssn;

/**
 * A secure serial number could not be checked.
 */
public class SecureSerialNumberException extends Exception {

	public SecureSerialNumberException(String message) {
		super(message);
	}
}
