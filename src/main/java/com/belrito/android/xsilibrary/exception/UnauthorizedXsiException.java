package com.belrito.android.xsilibrary.exception;

import java.net.HttpURLConnection;

/**
 * The XSI server refused the user's credentials (HTTP 401).
 */
public class UnauthorizedXsiException extends XsiException {

	public UnauthorizedXsiException(String message) {
		// Callers can tell it apart by its type as well as by status 401.
		super(message, HttpURLConnection.HTTP_UNAUTHORIZED);
	}
}
