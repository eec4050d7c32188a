package com.belrito.android.common.listener;

/**
 * Told by ConnectionManager when a connection is lost or back, and of an XMPP-only logout or login.
 */
public interface ConnectionEventListener {

	/**
	 * One call for both loss and return. The listener reads the new state itself.
	 */
	void onConnectivityChange();

	void onLogoutXmppOnlyStarted();

	void onLoginXmppOnlyStarted();

	void onXmppOnlyConnect();

	void onXmppOnlyConnectFailed();
}
