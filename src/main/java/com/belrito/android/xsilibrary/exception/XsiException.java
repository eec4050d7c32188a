package com.belrito.android.xsilibrary.exception;

/**
 * A failed XSI request: the server answered with an error status (statusCode), or it did not
 * answer at all (statusCode 0, the cause tells why).
 */
public class XsiException extends Exception {

	private final int statusCode;

	public XsiException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public XsiException(String message, Throwable cause) {
		super(message, cause);
		// A cause means no answer came, so the status is 0, which is never a real HTTP status.
		this.statusCode = 0;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
