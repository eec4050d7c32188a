package com.belrito.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.connection.XMPPConnectionListener;
import com.xo.worktime.XmppServerStub;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The tests' side of XMPP: the stand-in server, the configuration as the login sets it, a
 * connection listener that does what ConnectionManager's does with the own presence and idle
 * state, and another user's client that watches presence.
 */
public final class XmppTesting {

	private XmppTesting() {
	}

	public static XmppServerStub startServer() throws Exception {
		// Each call starts a new server from the same data file; the caller must stop it.
		return new XmppServerStub(new File("stubs/data/xmpp.xml"));
	}

	/** The settings of the UC configuration that the login sets: the XMPP account and where its server is. */
	public static String settings(XmppServerStub server, int port, String user, String password) {
		// Values go in without XML escaping, so user and password must not contain markup
		// characters.
		return "<xmppUserName>" + user + "@" + server.getDomain() + "</xmppUserName><xmppPassword>" + password + "</xmppPassword>"
				+ "<xmppDomain>" + server.getDomain() + "</xmppDomain><xmppServer>127.0.0.1</xmppServer><xmppPort>" + port + "</xmppPort>"
				+ "<selfSignedCertificateEnabled>true</selfSignedCertificateEnabled>"
				+ "<chatTypingNotificationsEnabled>true</chatTypingNotificationsEnabled>";
	}

	static void configure(XmppServerStub server, int port, String user, String password) throws Exception {
		ClientCommonApplication.getInstance().setUCConfiguration(UCConfigurationParser.loadConfigFromString("<config>"
				+ settings(server, port, user, password) + "</config>"));
	}

	/** Logs alice in to the server as the login does. */
	static void login(XmppServerStub server) throws Exception {
		configure(server, server.getPort(), "alice", "alice-pw");
		connect();
	}

	/** Logs in with the configured account as the login does. */
	public static void connect() throws Exception {
		Listener listener = new Listener();
		ClientCommonApplication.getInstance().getXmppManager().loginXmpp(listener, 10000, false);
		assertEquals("connected", listener.next());
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Wall-clock deadline of 20000 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Checked only while the condition is false, so a condition already true returns
			// without running the looper.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The pause lets connection threads make progress; at 50 ms a round the deadline
			// allows roughly 400 rounds.
			Thread.sleep(50);
		}
	}

	/** Records the callbacks and, as ConnectionManager does, tells the own presence and idle state. */
	static class Listener implements XMPPConnectionListener {
		/**
		 * Unbounded, so callbacks from connection threads never block; tests read the events in
		 * order.
		 */
		private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		String next() throws InterruptedException {
			// Null after 20 s with no event, which the callers' assertEquals reports as a
			// mismatch.
			return events.poll(20, TimeUnit.SECONDS);
		}

		@Override
		public void onXMPPConnected() {
			events.add("connected");
			// Restoring presence here is what lets the tests see isOnline() true after login.
			ClientCommonApplication.getInstance().getOwnPresenceManager().onConnectionRestored();
			ClientCommonApplication.getInstance().getIdleStateManager().onConnectionRestored();
		}

		@Override
		public void onXMPPReconnected() {
			// A reconnect is only recorded; presence and idle state are left as they are.
			events.add("reconnected");
		}

		@Override
		public void onXMPPConnectionLost() {
			events.add("lost");
			lost();
		}

		@Override
		public void onXMPPConnectionFailed() {
			events.add("failed");
			lost();
		}

		@Override
		public void onXMPPConnectionUnauthorised() {
			events.add("unauthorised");
			lost();
		}

		@Override
		public void onXMPPDisconnected() {
			events.add("disconnected");
			lost();
		}

		/**
		 * Every failure, loss and close marks presence and idle state lost, so isOnline() is false
		 * afterwards.
		 */
		private void lost() {
			ClientCommonApplication.getInstance().getOwnPresenceManager().onConnectionLost();
			ClientCommonApplication.getInstance().getIdleStateManager().onConnectionLost();
		}
	}

	/** Another user's client, logged in, that records the presence it gets from a user. */
	public static class Watcher {
		public final XMPPConnection connection;
		private final BlockingQueue<String> presences = new LinkedBlockingQueue<String>();

		public Watcher(XmppServerStub server, String user, String password, final String watched) throws Exception {
			// Certificate checks are relaxed so the server's self-signed certificate is accepted.
			ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", server.getPort(), server.getDomain());
			cc.setSelfSignedCertificateEnabled(true);
			cc.setVerifyChainEnabled(false);
			cc.setVerifyRootCAEnabled(false);
			cc.setNotMatchingDomainCheckEnabled(false);
			connection = new XMPPConnection(cc);
			// The first replies of a stand-in that has just been loaded can be slow.
			SmackConfiguration.setPacketReplyTimeout(20000);
			connection.connect();
			// Added before login so the presences sent right after login are caught.
			connection.addPacketListener(packet -> {
				Presence p = (Presence) packet;
				// Matching on the "user@" prefix takes presences from any resource of the watched
				// user and ignores everyone else.
				if (p.getFrom().startsWith(watched + "@")) {
					// Available with no mode records "available", otherwise the mode name such as
					// "away"; other types record their type name, such as "unavailable".
					presences.add(p.getType() == Presence.Type.available ? String.valueOf(p.getMode() == null ? Presence.Mode.available : p.getMode()) : p.getType().name());
				}
			}, new PacketTypeFilter(Presence.class));
			connection.login(user, password, "watcher");
		}

		/** Waits for the given presence ("available", "away", "xa", "unavailable"), skipping others. */
		void await(String expected) throws InterruptedException {
			String got;
			do {
				// Each poll waits up to 30 s; other presences are skipped, and a timeout gives
				// null, which ends the loop and fails the assert.
				got = presences.poll(30, TimeUnit.SECONDS);
			} while (got != null && !got.equals(expected));
			assertEquals(expected, got);
		}
	}
}
