package com.belrito.call911;

/**
 * Told of the progress of an emergency location verification, on the client's thread.
 */
public interface ICall911EventsListener {

	void onVerificationSuccessful();

	/**
	 * The server's reason code, an HTTP status, 408 on timeout, or 0 when unknown.
	 */
	void onVerificationFailed(int reasonCode);

	/** The location is to be updated on this page; the status is then awaited. */
	void onRedirectUrl(String url);

	void onWaitingForStatus();
}
