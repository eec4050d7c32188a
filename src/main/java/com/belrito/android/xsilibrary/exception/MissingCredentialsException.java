package com.belrito.android.xsilibrary.exception;

/**
 * No request was sent: the server URL, the user or the password has not been stored yet.
 */
public class MissingCredentialsException extends XsiException {

	public MissingCredentialsException(String message) {
		// Status 0, because no request reached the server.
		super(message, 0);
	}
}
