package com.belrito.android.xmpp;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Owns the application's XMPP connection.
 */
public class XmppManager {

	private volatile XMPPConnection connection;

	public boolean isConnected() {
		final XMPPConnection c = connection;
		return c != null && c.isConnected() && c.isAuthenticated();
	}

	public void startBGMode() {
	}

	public void stopBGMode() {
	}
}
