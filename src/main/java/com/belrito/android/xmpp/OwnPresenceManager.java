package com.belrito.android.xmpp;

/**
 * Publishes the user's own presence on the XMPP connection.
 */
public class OwnPresenceManager {

	private volatile boolean online;

	public boolean isOnline() {
		return online;
	}

	public void notifyNormal() {
	}

	public void notifyIdle() {
	}

	public void notifyTabletIdle() {
	}
}
