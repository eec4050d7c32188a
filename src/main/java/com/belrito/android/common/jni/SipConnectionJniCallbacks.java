package com.belrito.android.common.jni;

/**
 * Told by the SIP stack how its registration with the SIP server goes. A failure cause of 2 is
 * the network; 3 and 4 are credentials the server refused (wrong password, unknown user).
 */
public interface SipConnectionJniCallbacks {

	void onConnected();

	void onConnectionLost();

	/**
	 * disconnectCause: 2 for the network, 3 or 4 for credentials the server refused.
	 */
	void onConnectionFailed(int disconnectCause);

	void onDisconnected();
}
