package com.belrito.xmpp.android.extended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.connection.XMPPConnectionListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.xo.worktime.XmppServerStub;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.DefaultPrivateData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The address book: loaded from the user's private storage on the server when the XMPP connection
 * is made, from the local file while the storage's timestamp is unchanged, and the change node
 * created and subscribed to.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactStoreDownloadThreadTest {

	/**
	 * A new server for each test, so the change node and private storage start as the data file
	 * sets them.
	 */
	private XmppServerStub server;
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final XMPPConnectionListener listener = new XMPPConnectionListener() {
		public void onXMPPConnected() { events.add("connected"); }
		public void onXMPPReconnected() { events.add("reconnected"); }
		public void onXMPPConnectionLost() { events.add("lost"); }
		public void onXMPPConnectionFailed() { events.add("failed"); }
		public void onXMPPConnectionUnauthorised() { events.add("unauthorised"); }
		public void onXMPPDisconnected() { events.add("disconnected"); }
	};

	@Before
	public void startServer() throws Exception {
		server = new XmppServerStub(new File("stubs/data/xmpp.xml"));
		ClientCommonApplication.getInstance().setUCConfiguration(UCConfigurationParser.loadConfigFromString("<config>"
				+ "<xmppUserName>alice@example.org</xmppUserName><xmppPassword>alice-pw</xmppPassword><xmppDomain>example.org</xmppDomain>"
				+ "<xmppServer>127.0.0.1</xmppServer><xmppPort>" + server.getPort() + "</xmppPort>"
				+ "<selfSignedCertificateEnabled>true</selfSignedCertificateEnabled></config>"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private XMPPConnection connect(String user, String password) throws Exception {
		ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", server.getPort(), server.getDomain());
		cc.setSelfSignedCertificateEnabled(true);
		cc.setVerifyChainEnabled(false);
		cc.setVerifyRootCAEnabled(false);
		cc.setNotMatchingDomainCheckEnabled(false);
		XMPPConnection c = new XMPPConnection(cc);
		c.connect();
		c.login(user, password, "test");
		return c;
	}

	/** Logs in as the app does and waits for an address book other than the previous one. */
	private Addressbook login(Addressbook previous) throws Exception {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		app.getXmppManager().loginXmpp(listener, 5000, false);
		assertEquals("connected", events.poll(20, TimeUnit.SECONDS));
		AddressbookManager manager = XMPPConnector.getInstance(app).getAddressbookManager();
		// Up to 200 × 100 ms = 20 s for an address book that is not the previous instance; the
		// same instance means the new download has not finished.
		for (int i = 0; i < 200 && (manager.getAddressbook() == null || manager.getAddressbook() == previous); i++) {
			Thread.sleep(100);
		}
		assertNotNull(manager.getAddressbook());
		assertNotSame(previous, manager.getAddressbook());
		return manager.getAddressbook();
	}

	private void close() throws Exception {
		ClientCommonApplication.getInstance().getXmppManager().closeXmpp();
		// Waits for the disconnect so the next login starts from a closed connection.
		assertEquals("disconnected", events.poll(20, TimeUnit.SECONDS));
	}

	/** Subscribes bob to alice's change node, which answers only once the node exists. */
	private static IQ subscribe(XMPPConnection bob) {
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<pubsub xmlns=\"http://jabber.org/protocol/pubsub\"><subscribe node=\"contact-storage-update-alice-example.org\" jid=\"bob@example.org\"/></pubsub>";
			}
		};
		iq.setType(IQ.Type.SET);
		iq.setTo("pubsub.example.org");
		PacketCollector collector = bob.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		bob.sendPacket(iq);
		// Null if no reply comes within 5 s; callers then fail on getType().
		IQ result = (IQ) collector.nextResult(5000);
		collector.cancel();
		return result;
	}

	@Test
	public void privateStorageContactsArriveAndAnUnchangedTimestampReadsTheLocalFile() throws Exception {
		XMPPConnection bob = connect("bob", "bob-pw");
		// Before alice's first login the node does not exist, so subscribing is refused.
		assertEquals(IQ.Type.ERROR, subscribe(bob).getType());

		Addressbook first = login(null);
		assertEquals(Addressbook.LATEST_DOWNLOAD_STATE, first.getDownloadState());
		assertTrue(first.toXML().contains("<contact jid=\"bob@example.org\" name=\"Bob Builder\" number=\"+15550100002\" group=\"team\"/>"));
		assertTrue(first.toXML().contains("<contact jid=\"carol@example.org\" name=\"Carol Singer\"/>"));
		// The node was missing, so the download thread created it and subscribed.
		IQ subscribed = null;
		// The node is made on the download thread after login, so subscribing is retried for up to
		// 50 rounds.
		for (int i = 0; i < 50 && (subscribed == null || subscribed.getType() != IQ.Type.RESULT); i++) {
			Thread.sleep(100);
			subscribed = subscribe(bob);
		}
		assertEquals(IQ.Type.RESULT, subscribed.getType());
		close();

		// Another device changes the contacts but not the timestamp: the local file is read.
		XMPPConnection alice = connect("alice", "alice-pw");
		PrivateDataManager storage = new PrivateDataManager(alice, "alice@example.org");
		// Only the contacts change here; the stored timestamp stays as it was.
		storage.setPrivateData(ContactStoreParser.getAddressbook(
				"<contact_storage xmlns=\"bsft-private-storage\"><contact jid=\"dave@example.org\" name=\"Dave\"/></contact_storage>"));
		Addressbook second = login(first);
		close();
		// Equal XML shows the book came from the local file, not from the changed storage.
		assertEquals(first.toXML(), second.toXML());

		// With the local file lost, the unchanged timestamp downloads the book again.
		assertTrue(ContactStoreWriter.file(ClientCommonApplication.getInstance(), "alice@example.org").delete());
		Addressbook lost = login(second);
		close();
		assertTrue(lost.toXML().contains("dave@example.org"));

		// With a new timestamp the changed contacts are downloaded.
		DefaultPrivateData timestamp = new DefaultPrivateData("timestamp", "bsft-private-storage");
		// A timestamp different from the stored one makes the next login download.
		timestamp.setValue("timestamp", "1700000001");
		storage.setPrivateData(timestamp);
		Addressbook third = login(lost);
		close();
		assertTrue(third.toXML().contains("dave@example.org"));
		// The download replaces the book: bob, who is not in the new contacts, is gone.
		assertFalse(third.toXML().contains("bob@example.org"));
		alice.disconnect();
		bob.disconnect();
	}

	@Test
	public void aNodeThatCannotBeMadeEndsTheSubscribing() throws Exception {
		// The server refuses to create the node, so subscribing can never succeed.
		server.nodeCreationForbidden = true;
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		UserConfiguration config = new UserConfiguration("alice", "alice-pw", "example.org", "127.0.0.1", server.getPort(), 100, true);
		XMPPConnection alice = XMPPConnector.getInstance(app).createConnection(config);
		// The login's replies may take longer than the short wait between attempts.
		SmackConfiguration.setPacketReplyTimeout(20000);
		alice.connect();
		alice.login("alice", "alice-pw", "test");
		// The thread runs on a connection of its own, outside the app's login.
		ContactStoreDownloadThread download = new ContactStoreDownloadThread(app, alice, config, true, "pubsub.example.org");
		download.start();
		download.join(60000);
		// Still alive after 60 s would mean the thread keeps retrying instead of ending.
		assertFalse(download.isAlive());
		alice.disconnect();
	}
}
