package com.belrito.call911;

/**
 * Where and as whom an emergency location is verified, and how long to wait for its update.
 */
public class Call911Configuration {

	boolean ignoreSslErrors;
	/**
	 * When null, no User-Agent header is set by Call911.
	 */
	String userAgent;
	String username;
	String password;
	/**
	 * When null or empty, startVerifyLocation returns false without starting anything.
	 */
	String sessionRequestURL;
	/** Seconds. */
	int expirationTimeout;

	public void setIgnoreSslErrors(boolean ignoreSslErrors) {
		this.ignoreSslErrors = ignoreSslErrors;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSessionRequestURL(String sessionRequestURL) {
		this.sessionRequestURL = sessionRequestURL;
	}

	public void setExpirationTimeout(int expirationTimeout) {
		this.expirationTimeout = expirationTimeout;
	}
}
