/*
 * Drives the application's XMPP manager through a login, a rejected login, an unreachable server,
 * an explicit close and a server that stops, checking the callbacks an XmppTesting.Listener
 * records and the connected and online flags. One XmppServerStub is started once for the class and
 * stopped after it, and the first two tests share it. The third test starts its own server, so
 * stopping that one leaves the shared server running. Each login first rewrites the UC
 * configuration through XmppTesting.configure, so configure must come before loginXmpp.
 */
package com.belrito.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xo.worktime.XmppServerStub;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.net.ServerSocket;

/** The XMPP connection: login, its failures, close and loss, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class XmppManagerTest {

	private static XmppServerStub server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = XmppTesting.startServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void loginPublishesOnlinePresenceAndCloseDisconnects() throws Exception {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		// bob logs in and watches alice before she logs in, so the available presence she
		// publishes on login reaches him and await can see it.
		XmppTesting.Watcher bob = new XmppTesting.Watcher(server, "bob", "bob-pw", "alice");
		XmppTesting.configure(server, server.getPort(), "alice", "alice-pw");
		XmppTesting.Listener listener = new XmppTesting.Listener();

		app.getXmppManager().loginXmpp(listener, 10000, false);

		assertEquals("connected", listener.next());
		assertTrue(app.isXmppConnected());
		assertTrue(app.getOwnPresenceManager().isOnline());
		bob.await("available");

		app.getXmppManager().closeXmpp();
		assertEquals("disconnected", listener.next());
		assertFalse(app.isXmppConnected());
		bob.connection.disconnect();
	}

	@Test
	public void wrongPasswordIsUnauthorisedAndNoServerFails() throws Exception {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		XmppTesting.Listener listener = new XmppTesting.Listener();
		XmppTesting.configure(server, server.getPort(), "alice", "wrong");
		app.getXmppManager().loginXmpp(listener, 10000, false);
		assertEquals("unauthorised", listener.next());

		int closedPort;
		// Binds an ephemeral loopback port and closes it at once, leaving a port with nothing
		// listening, so the next login cannot connect and reports failed.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		XmppTesting.configure(server, closedPort, "alice", "alice-pw");
		app.getXmppManager().loginXmpp(listener, 10000, false);
		assertEquals("failed", listener.next());
		assertFalse(app.isXmppConnected());
		assertFalse(app.getOwnPresenceManager().isOnline());
	}

	@Test
	public void serverGoingAwayLosesTheConnection() throws Exception {
		// A server of its own, so stopping it cannot break the other tests, which use the shared
		// one.
		XmppServerStub dropping = XmppTesting.startServer();
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		XmppTesting.Listener listener = new XmppTesting.Listener();
		XmppTesting.configure(dropping, dropping.getPort(), "alice", "alice-pw");
		app.getXmppManager().loginXmpp(listener, 10000, false);
		assertEquals("connected", listener.next());

		dropping.stop();

		assertEquals("lost", listener.next());
		assertFalse(app.isXmppConnected());
	}
}
