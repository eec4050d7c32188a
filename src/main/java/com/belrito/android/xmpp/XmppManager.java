package com.belrito.android.xmpp;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.connection.XMPPConnectionListener;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;

/**
 * Owns the application's XMPP connection.
 */
public class XmppManager {

	private static final String TAG = Log.getTagClient(XmppManager.class);

	private volatile XMPPConnection connection;

	private volatile boolean closing;

	public boolean isConnected() {
		final XMPPConnection c = connection;
		return c != null && c.isConnected() && c.isAuthenticated();
	}

	XMPPConnection getConnection() {
		return connection;
	}

	/**
	 * Connects and logs in with the XMPP account of the UC configuration, and tells the listener
	 * how it went and, later, when the connection ends.
	 *
	 * @param timeout milliseconds to wait for each reply of the server
	 * @param onlyXmpp true when only XMPP reconnects; the address book change node is then not
	 *            subscribed to again
	 */
	public void loginXmpp(final XMPPConnectionListener listener, int timeout, boolean onlyXmpp) {
		final ClientCommonApplication app = ClientCommonApplication.getInstance();
		final UCConfiguration uc = app.getUCConfiguration();
		final String userName = uc.getXmppUserName();
		final String user = userName.indexOf('@') > 0 ? userName.substring(0, userName.indexOf('@')) : userName;
		final UserConfiguration config = new UserConfiguration(user, uc.getXmppPassword(), uc.getXmppDomain(),
				uc.getXmppServer(), uc.getXmppPort(), timeout, uc.isSelfSignedCertificateEnabled());
		final XMPPConnector connector = XMPPConnector.getInstance(app);
		final XMPPConnection c = connector.createConnection(config);
		Log.d(TAG, "loginXmpp " + user + "@" + config.getService());
		try {
			c.connect();
		} catch (XMPPException e) {
			Log.e(TAG, "loginXmpp connect failed", e);
			listener.onXMPPConnectionFailed();
			return;
		}
		try {
			connector.login(c, !onlyXmpp);
		} catch (XMPPException e) {
			Log.e(TAG, "loginXmpp login failed", e);
			// Still connected means the server turned the account down.
			final boolean refused = c.isConnected();
			c.disconnect();
			if (refused) {
				listener.onXMPPConnectionUnauthorised();
			} else {
				listener.onXMPPConnectionFailed();
			}
			return;
		}
		c.addConnectionListener(new ConnectionListener() {
			@Override
			public void connectionClosed() {
				// A close that closeXmpp asked for is a disconnect; one by the server is a loss.
				if (closing) {
					listener.onXMPPDisconnected();
				} else {
					listener.onXMPPConnectionLost();
				}
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				Log.e(TAG, "connectionClosedOnError", e);
				listener.onXMPPConnectionLost();
			}

			@Override
			public void reconnectingIn(int seconds) {
			}

			@Override
			public void reconnectionSuccessful() {
				listener.onXMPPReconnected();
			}

			@Override
			public void reconnectionFailed(Exception e) {
			}
		});
		closing = false;
		connection = c;
		listener.onXMPPConnected();
	}

	/** Closes the connection; its listener is told onXMPPDisconnected. */
	public void closeXmpp() {
		final XMPPConnection c = connection;
		if (c != null) {
			closing = true;
			c.disconnect();
		}
	}

	/** Forgets the connection and with it the account it was logged in with. */
	public void clearCredentials() {
		connection = null;
	}

	/** Tells the server that the client is inactive (XEP-0352), so it may hold back what is not urgent. */
	public void startBGMode() {
		sendClientState("inactive");
	}

	/** Tells the server that the client is active again. */
	public void stopBGMode() {
		sendClientState("active");
	}

	private void sendClientState(final String state) {
		final XMPPConnection c = connection;
		if (c != null && c.isConnected()) {
			Log.d(TAG, "client state " + state);
			c.sendPacket(new Packet() {
				@Override
				public String toXML() {
					return "<" + state + " xmlns=\"urn:xmpp:csi:0\"/>";
				}
			});
		}
	}
}
