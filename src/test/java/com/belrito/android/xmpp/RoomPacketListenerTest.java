/*
 * Each test starts a new XMPP server, clears the chat manager and logs alice in. Other users then
 * join rooms through Smack's MultiUserChat, and the tests check the GroupChatBean the application
 * keeps: its occupants, system lines for join and leave, counted and notified incoming messages, a
 * single stored echo of alice's own message, and leaving the room. A further test shows an
 * occupant whose nickname contains alice's is treated as someone else. Another shows alice's own
 * room is made at login and joined again after the server drops it.
 */
package com.belrito.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.xmpp.android.database.DBMessage;
import com.xo.worktime.XmppServerStub;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

/** Group chat rooms over the XMPP stand-in's multi-user chat. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RoomPacketListenerTest {

	/**
	 * The room's address on the conference domain.
	 */
	private static final String TEAM = "team@conference.example.org";

	private XmppServerStub server;

	/**
	 * The chat manager is a singleton, so it is cleared before each test to drop chats left by
	 * earlier ones.
	 */
	private final MockMSRPChatManager chats = MockMSRPChatManager.getInstance();

	@Before
	public void start() throws Exception {
		server = XmppTesting.startServer();
		chats.clear();
		XmppTesting.login(server);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void joinedRoomKeepsOccupantsLinesAndMessagesAndIsLeft() throws Exception {
		XmppTesting.Watcher bob = new XmppTesting.Watcher(server, "bob", "bob-pw", "alice");
		MultiUserChat bobRoom = new MultiUserChat(bob.connection, TEAM);
		// Bob joins first, so the room already has an occupant when alice joins.
		bobRoom.join("bob@example.org");
		ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(TEAM);
		final GroupChatBean room = (GroupChatBean) chats.findChatByXmppUri(TEAM);
		assertTrue(chats.isJoinedGroupChat(room));
		// The room's presence reaches the listeners after the join returns.
		XmppTesting.await(() -> room.isOccupant("bob@example.org"));
		room.setHasShownInChatMessage(true);

		XmppTesting.Watcher carol = new XmppTesting.Watcher(server, "carol", "carol-pw", "alice");
		MultiUserChat carolRoom = new MultiUserChat(carol.connection, TEAM);
		carolRoom.join("carol@example.org");
		// Carol's join adds one system line; waiting for it makes the later count start from a
		// known point.
		XmppTesting.await(() -> systemLines(room).size() == 1);
		carolRoom.leave();
		XmppTesting.await(() -> !room.isOccupant("carol@example.org"));
		// The half-second pause lets any extra system lines arrive, so a duplicate join or leave
		// line would make the count of two fail.
		Thread.sleep(500);
		List<String> lines = systemLines(room);
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).contains("</b> joined the chat"));
		assertTrue(lines.get(1), lines.get(1).contains("</b> left the chat"));

		bobRoom.sendMessage("hi all");
		NotificationManager notifications = (NotificationManager) ClientCommonApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Room messages use notification id 3.
		XmppTesting.await(() -> shadowOf(notifications).getNotification(3) != null);
		assertEquals(1, room.getNewMessageCount());
		assertEquals("hi all", room.getLastMessage());
		// The tap intent carries the room's address, so opening it leads to this room.
		assertEquals(TEAM, shadowOf(shadowOf(notifications).getNotification(3).contentIntent).getSavedIntent()
				.getStringExtra("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI"));

		// The room is on screen when the user writes in it: the echo is stored once, as sent.
		Robolectric.buildActivity(MainActivity.class).setup();
		chats.setCurrentChat(room);
		room.addPendingMessage("hello team");
		room.getXmppRoom().getChat().sendMessage("hello team");
		XmppTesting.await(() -> "hello team".equals(room.getLastMessage()));
		List<DBMessage> sent = new ArrayList<DBMessage>();
		for (DBMessage m : chats.getChatRecords(room)) {
			if ("hello team".equals(m.getMessage())) {
				sent.add(m);
			}
		}
		assertEquals(1, sent.size());
		assertFalse(sent.get(0).isReceived());
		// The new-message count stays at 1 from bob's message: alice's own echo is not counted.
		assertEquals(1, room.getNewMessageCount());

		room.leaveRoom();
		assertFalse(chats.isJoinedGroupChat(room));
		// Bob's room drops back to one occupant, himself, once alice has left.
		XmppTesting.await(() -> bobRoom.getOccupantsCount() == 1);
		bob.connection.disconnect();
		carol.connection.disconnect();
	}

	@Test
	public void anOccupantWhoseNameHoldsOursIsAnother() throws Exception {
		XmppTesting.Watcher bob = new XmppTesting.Watcher(server, "bob", "bob-pw", "alice");
		MultiUserChat bobRoom = new MultiUserChat(bob.connection, TEAM);
		bobRoom.join("bob@example.org");
		ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(TEAM);
		final GroupChatBean room = (GroupChatBean) chats.findChatByXmppUri(TEAM);
		XmppTesting.await(() -> room.isOccupant("alice@example.org") && room.isOccupant("bob@example.org"));

		// Another occupant whose name holds ours writes and leaves.
		XmppTesting.Watcher carol = new XmppTesting.Watcher(server, "carol", "carol-pw", "alice");
		MultiUserChat other = new MultiUserChat(carol.connection, TEAM);
		other.join("malice@example.org");
		XmppTesting.await(() -> room.isOccupant("malice@example.org"));
		other.sendMessage("from malice");
		XmppTesting.await(() -> "from malice".equals(room.getLastMessage()));
		int received = 0;
		for (DBMessage m : chats.getChatRecords(room)) {
			if ("from malice".equals(m.getMessage()) && m.isReceived()) {
				received++;
			}
		}
		assertEquals(1, received);
		other.leave();
		XmppTesting.await(() -> !room.isOccupant("malice@example.org"));
		assertTrue(room.isOccupant("bob@example.org"));
		assertTrue(chats.isJoinedGroupChat(room));
		bob.connection.disconnect();
		carol.connection.disconnect();
	}

	@Test
	public void ownRoomIsMadeAtLoginAndJoinedAgainAfterAnError() throws Exception {
		// Alice's own room is named after her user name on the conference domain.
		String own = chats.getOwnRoomId();
		assertEquals("alice@conference.example.org", own);
		final GroupChatBean room = (GroupChatBean) chats.findChatByXmppUri(own);
		assertTrue(chats.isJoinedGroupChat(room));

		final MultiUserChat before = room.getXmppRoom().getChat();
		// After the server drops the room, sending through the old chat object gets an error, and
		// the application joins again with a new chat object.
		server.dropRoom(own);
		before.sendMessage("anyone here?");
		XmppTesting.await(() -> room.getXmppRoom().getChat() != before && chats.isJoinedGroupChat(room));
		assertNotSame(before, room.getXmppRoom().getChat());
		assertTrue(room.isOccupant(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName()));
	}

	/**
	 * Collects the text of the room's system records in the order the chat manager returns them.
	 */
	private List<String> systemLines(GroupChatBean room) {
		List<String> lines = new ArrayList<String>();
		for (DBMessage m : chats.getChatRecords(room)) {
			if (m.isSystem()) {
				lines.add(m.getMessage());
			}
		}
		return lines;
	}
}
