/*
 * Each test starts a new XMPP server and clears the chat manager, then logs alice in. Bob sends
 * chat states and a message, and the test checks what follows: typing events, the stored and
 * unread single chat, the history listener, the notification under id 3 with its tap intent,
 * records that outlive clearing the chat manager, and a reply that reaches bob. A second test
 * shows that a message from someone outside alice's roster makes a chat whose contact is that
 * person.
 */
package com.belrito.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.listener.ChatEventListener;
import com.belrito.xmpp.android.database.DBMessage;
import com.xo.worktime.XmppServerStub;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** One-to-one chat with another user over the XMPP stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class XMPPMessageUIListenerTest {

	private XmppServerStub server;

	@Before
	public void start() throws Exception {
		server = XmppTesting.startServer();
		MockMSRPChatManager.getInstance().clear();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void messageMakesAStoredUnreadNotifiedChatThatTypesAndIsAnswered() throws Exception {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		XmppTesting.login(server);
		// The listener adds to this queue from the XMPP side, and poll waits up to 20 s, returning
		// null on timeout so the assertion fails.
		final BlockingQueue<String> typing = new LinkedBlockingQueue<String>();
		app.getXmppManager().setTypingNotificationListener(new INotificationListener() {
			public void onTypingNotification(String uri) {
				typing.add("typing " + uri);
			}

			public void onTypingNotificationCanceled(String uri) {
				typing.add("stopped " + uri);
			}
		});
		XmppTesting.Watcher bob = new XmppTesting.Watcher(server, "bob", "bob-pw", "alice");
		final BlockingQueue<String> toBob = new LinkedBlockingQueue<String>();
		// Every message body bob receives in any chat goes into toBob.
		bob.connection.getChatManager().addChatListener((chat, local) -> chat.addMessageListener((c, m) -> toBob.add(m.getBody())));

		// A composing state reports typing, and the following active state cancels it.
		bob.connection.sendPacket(chatState(ChatState.composing));
		assertEquals("typing bob@example.org", typing.poll(20, TimeUnit.SECONDS));
		bob.connection.sendPacket(chatState(ChatState.active));
		assertEquals("stopped bob@example.org", typing.poll(20, TimeUnit.SECONDS));

		final MockMSRPChatManager chats = MockMSRPChatManager.getInstance();
		final List<String> history = new ArrayList<String>();
		// The history listener records "session id: message", and the session id of bob's chat is
		// his address.
		ChatEventListener listener = new ChatEventListener() {
			public void onChatChanged() {
			}

			public void onChatHistoryChanged(ChatBean chat, DBMessage message) {
				history.add(chat.getSessionId() + ": " + message.getMessage());
			}

			public void onScreenSharingInfoReceived(ChatBean chat) {
			}
		};
		chats.addChatEventListener(listener);
		bob.connection.getChatManager().createChat("alice@example.org", null).sendMessage("hello alice");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification, the chat and its last message may appear in any order, so all three
		// are awaited together.
		XmppTesting.await(() -> shadowOf(notifications).getNotification(3) != null && chats.findChatByXmppUri("bob@example.org") != null
				&& chats.findChatByXmppUri("bob@example.org").getLastMessage() != null);
		SingleChatBean chat = (SingleChatBean) chats.findChatByXmppUri("bob@example.org");
		assertEquals("hello alice", chat.getLastMessage());
		XmppTesting.await(() -> !history.isEmpty());
		assertEquals("bob@example.org: hello alice", history.get(0));
		// The listener is removed so it no longer records anything after this point.
		chats.removeChatEventListener(listener);
		assertEquals(1, chat.getNewMessageCount());
		assertTrue(chats.haveMsgNotRead());
		Notification notification = shadowOf(notifications).getNotification(3);
		assertEquals("New messages", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("New message", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("action_xmpp_message", tap.getAction());
		assertEquals("bob@example.org", tap.getStringExtra("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI"));

		// Clearing drops the chat from lookups, but its stored records are still returned
		// afterwards, marked as received and not as system lines.
		chats.clear();
		assertNull(chats.findChatByXmppUri("bob@example.org"));
		List<DBMessage> records = chats.getChatRecords(chat);
		assertEquals(1, records.size());
		assertEquals("hello alice", records.get(0).getMessage());
		assertTrue(records.get(0).isReceived());
		assertFalse(records.get(0).isSystem());

		// Replying through the bean's Smack chat must reach bob's listener.
		chat.getChat().sendMessage("hi bob");
		assertEquals("hi bob", toBob.poll(20, TimeUnit.SECONDS));
		bob.connection.disconnect();
	}

	@Test
	public void aMessageFromSomeoneOutsideTheRosterMakesAContact() throws Exception {
		XmppTesting.login(server);
		// carol leaves alice's roster; the chat partner becomes a contact.
		XmppTesting.Watcher carol = new XmppTesting.Watcher(server, "carol", "carol-pw", "alice");
		// Carol is removed from alice's roster before she writes, so the chat cannot take its
		// contact from the roster.
		ClientCommonApplication.getInstance().getXmppManager().getConnection().getRoster().removeEntry(
				ClientCommonApplication.getInstance().getXmppManager().getConnection().getRoster().getEntry("carol@example.org"));
		carol.connection.getChatManager().createChat("alice@example.org", null).sendMessage("knock knock");
		XmppTesting.await(() -> MockMSRPChatManager.getInstance().findChatByXmppUri("carol@example.org") != null
				&& "knock knock".equals(MockMSRPChatManager.getInstance().findChatByXmppUri("carol@example.org").getLastMessage()));
		ChatBean chat = MockMSRPChatManager.getInstance().findChatByXmppUri("carol@example.org");
		assertEquals("carol@example.org", ((SingleChatBean) chat).getContact().getUri());
		carol.connection.disconnect();
	}

	/**
	 * Builds a message to alice that has no body and only a chat-state extension.
	 */
	private static Message chatState(ChatState state) {
		Message m = new Message("alice@example.org", Message.Type.chat);
		m.addExtension(new ChatStateExtension(state));
		return m;
	}
}
