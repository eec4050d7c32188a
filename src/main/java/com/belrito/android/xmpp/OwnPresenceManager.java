package com.belrito.android.xmpp;

import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * Publishes the user's own presence on the XMPP connection: available while in use, away when
 * idle, extended away when a tablet's screen is off.
 */
public class OwnPresenceManager {

	private static final String TAG = Log.getTagClient(OwnPresenceManager.class);

	private volatile boolean online;

	public boolean isOnline() {
		return online;
	}

	public void notifyNormal() {
		send(Presence.Mode.available);
	}

	public void notifyIdle() {
		send(Presence.Mode.away);
	}

	public void notifyTabletIdle() {
		send(Presence.Mode.xa);
	}

	/** The connection is up: the user is online and available. */
	public void onConnectionRestored() {
		// Marked online before sending, so isOnline is true even when the send is skipped.
		online = true;
		notifyNormal();
	}

	public void onConnectionLost() {
		online = false;
	}

	private void send(final Presence.Mode mode) {
		final XMPPConnection c = ClientCommonApplication.getInstance().getXmppManager().getConnection();
		// Without a live connection the presence is dropped, not queued.
		if (c != null && c.isConnected()) {
			Log.d(TAG, "presence " + mode);
			// The type is always available; only the mode changes, with no status text and
			// priority 0.
			c.sendPacket(new Presence(Presence.Type.available, null, 0, mode));
		}
	}
}
