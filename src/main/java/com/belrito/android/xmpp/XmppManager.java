package com.belrito.android.xmpp;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.connection.XMPPConnectionListener;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.database.ChatDbAdapter;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Group;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.PrivateData;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns the application's XMPP connection, the chat database of the logged-in user, the
 * one-to-one chats and the group chat rooms, and the guests who ask to join the user's room.
 */
public class XmppManager {

	private static final String TAG = Log.getTagClient(XmppManager.class);

	/**
	 * Volatile: set at login and cleared by clearCredentials, read from any thread.
	 */
	private volatile XMPPConnection connection;

	/**
	 * Set by closeXmpp before disconnecting, so connectionClosed can tell a requested close from a
	 * loss; reset at each login.
	 */
	private volatile boolean closing;

	private volatile ChatDbAdapter chatDb;

	private volatile INotificationListener typingNotificationListener;

	/** The announced one-to-one chat of each partner, by bare JID. */
	private final Map<String, Chat> activeChats = new ConcurrentHashMap<String, Chat>();

	/**
	 * Copy-on-write: the packet listener adds while answerGuest iterates and removes.
	 */
	private final List<GuestIQ> pendingGuests = new CopyOnWriteArrayList<GuestIQ>();

	private volatile String ownRoomJid;

	public boolean isConnected() {
		final XMPPConnection c = connection;
		// A connection that is up but not authenticated counts as not connected.
		return c != null && c.isConnected() && c.isAuthenticated();
	}

	/** @return the user's full JID on the connection (with its resource), or null */
	public String getOwnFullJid() {
		final XMPPConnection c = connection;
		return c == null ? null : c.getUser();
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
		// Drops the domain part: "name@domain" gives "name"; a name starting with '@' is kept
		// whole.
		final String user = userName.indexOf('@') > 0 ? userName.substring(0, userName.indexOf('@')) : userName;
		final UserConfiguration config = new UserConfiguration(user, uc.getXmppPassword(), uc.getXmppDomain(),
				uc.getXmppServer(), uc.getXmppPort(), timeout, uc.isSelfSignedCertificateEnabled());
		final XMPPConnector connector = XMPPConnector.getInstance(app);
		// Registered before connecting, so guest requests are parsed as GuestIQ from the first
		// packet on.
		ProviderManager.getInstance().addIQProvider(GuestIQ.ELEMENT, GuestIQ.NAMESPACE, new GuestIQ.Provider());
		final XMPPConnection c = connector.createConnection(config);
		Log.d(TAG, "loginXmpp " + user + "@" + config.getService());
		try {
			// connect and login block until the server replies, so this runs off the main thread.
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
			// Closed in both cases; the listener gets exactly one of the two failures.
			c.disconnect();
			if (refused) {
				listener.onXMPPConnectionUnauthorised();
			} else {
				listener.onXMPPConnectionFailed();
			}
			return;
		}
		// Added only after a successful login, so a failed attempt reports no loss or disconnect.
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
				// A close on error is a loss even while closeXmpp runs.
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
		// Opened once and kept across later logins.
		if (chatDb == null) {
			chatDb = new ChatDbAdapter(app).open();
		}
		// The chats of the previous connection belong to it; cleared so that getActiveChat makes
		// new ones on this connection.
		activeChats.clear();
		c.getChatManager().addChatListener(new ChatManagerListener() {
			@Override
			public void chatCreated(Chat chat, boolean createdLocally) {
				// Chats made here get their listener in getActiveChat; only chats the partner
				// opens need it added.
				if (!createdLocally) {
					chat.addMessageListener(XMPPMessageUIListener.getInstance(app));
				}
			}
		});
		c.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				// The filter lets only GuestIQ through, so the cast holds.
				pendingGuests.add((GuestIQ) packet);
				// Shows this request with the number now pending.
				app.getAppNotificationManager().showPendingGuestNotification((GuestIQ) packet, pendingGuests.size());
			}
		}, new PacketTypeFilter(GuestIQ.class));
		// Reset before the connection is published, so a later close by the server counts as a
		// loss.
		closing = false;
		// Published only after its listeners are in place; until then isConnected is false.
		connection = c;
		app.getXmppContactManager().onConnected(c);
		listener.onXMPPConnected();
		if (uc.areRoomsEnabled()) {
			// Joined on this thread, after the listener has heard of the connection.
			joinOwnRoom(c);
		}
	}

	/** Joins the user's own room, USER@the server's multi-user chat service; the server makes it at the first join. */
	private void joinOwnRoom(XMPPConnection c) {
		try {
			final Collection<String> services = MultiUserChat.getServiceNames(c);
			if (!services.isEmpty()) {
				ownRoomJid = StringUtils.parseName(c.getUser()) + "@" + services.iterator().next();
				joinGroupChat(ownRoomJid);
			}
		} catch (XMPPException e) {
			Log.e(TAG, "joinOwnRoom failed", e);
		}
	}

	public String getOwnRoomJid() {
		return ownRoomJid;
	}

	/** The chat database, opened at the first login and tagged with the logged-in user. */
	public ChatDbAdapter getChatDb() {
		return chatDb;
	}

	public INotificationListener getTypingNotificationListener() {
		return typingNotificationListener;
	}

	public void setTypingNotificationListener(final INotificationListener listener) {
		typingNotificationListener = listener;
	}

	/** @return the announced chat with the given bare JID, made and announced when there is none */
	public Chat getActiveChat(final String uri) {
		Chat chat = activeChats.get(uri);
		if (chat == null) {
			// Needs a connection; the partner's messages go to the UI listener.
			chat = connection.getChatManager().createChat(uri, XMPPMessageUIListener.getInstance(ClientCommonApplication.getInstance()));
			notifyNewChat(chat, true);
		}
		return chat;
	}

	/** A chat that the partner opened is closed until it is announced. */
	public boolean isClosedChat(final Chat chat) {
		// Compared by identity, so an older chat with the same partner counts as closed.
		return activeChats.get(StringUtils.parseBareAddress(chat.getParticipant())) != chat;
	}

	/** Announces a chat: it becomes the active chat with its partner. */
	public void notifyNewChat(final Chat chat, final boolean createdLocally) {
		Log.d(TAG, "notifyNewChat " + chat.getParticipant() + " local=" + createdLocally);
		// Replaces any earlier chat with this partner.
		activeChats.put(StringUtils.parseBareAddress(chat.getParticipant()), chat);
	}

	/**
	 * Joins a room under the user's XMPP name, with the group chat that waits for it, that is in
	 * the chat list, or a new one; the room is kept in the chat database.
	 */
	public void joinGroupChat(final String jid) {
		final MockMSRPChatManager chats = MockMSRPChatManager.getInstance();
		// A room already in the chat database keeps its stored name and type.
		XmppRoom room = chatDb.getRoom(jid);
		if (room == null) {
			room = new XmppRoom();
			room.setRoomJid(jid);
		}
		final MultiUserChat muc = new MultiUserChat(connection, jid);
		room.setChat(muc);
		// A waiting group chat comes first, then the listed one, else a new one with the room's
		// stored guests.
		GroupChatBean chat = chats.removePendingChatBean(jid);
		final ChatBean listed = chats.findChatByXmppUri(jid);
		if (chat == null && listed instanceof GroupChatBean) {
			chat = (GroupChatBean) listed;
		}
		if (chat == null) {
			chat = new GroupChatBean(room, chatDb.getAllGuestsForRoom(jid));
			chat.initListeners();
		} else {
			chat.updateRoom(room, null);
		}
		// Added only when nothing is listed under this JID, so no chat is listed twice.
		if (listed == null) {
			chats.addChatBean(chat);
		}
		try {
			// The nickname is the configured XMPP user name as it stands, domain part included.
			muc.join(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName());
			// Stored only after a successful join.
			chatDb.editRoom(jid, room.getRoomName(), room.getRoomType());
			updateRoomInfo(jid);
		} catch (XMPPException e) {
			Log.e(TAG, "joinGroupChat " + jid + " failed", e);
		}
	}

	/** Reads the room's type from the server into its group chat and the chat database. */
	public void updateRoomInfo(final String roomJid) {
		// The room's group chat must already be in the chat list, as joinGroupChat ensures.
		final GroupChatBean chat = (GroupChatBean) MockMSRPChatManager.getInstance().findChatByXmppUri(roomJid);
		try {
			final RoomInfo info = MultiUserChat.getRoomInfo(connection, roomJid);
			final XmppRoom room = new XmppRoom();
			room.setRoomJid(roomJid);
			// The name stays the one already known; none is taken from the server.
			room.setRoomName(chat.getXmppRoom().getRoomName());
			// Members-only wins: a persistent members-only room counts as members-only.
			room.setRoomType(info.isMembersOnly() ? "members_only_room_type" : info.isPersistent() ? "persistent_room_type"
					: "add_hoc_room_type");
			chat.updateRoomInfo(room);
			chatDb.editRoom(roomJid, room.getRoomName(), room.getRoomType());
			MockMSRPChatManager.getInstance().notifyChatChanged();
		} catch (XMPPException e) {
			Log.e(TAG, "updateRoomInfo " + roomJid + " failed", e);
		}
	}

	/**
	 * @param archived when the message was sent, or null for now
	 */
	public DBMessage createMessage(String packetId, String body, String from, boolean received, Date archived, boolean isSystem) {
		final DBMessage message = new DBMessage();
		message.setPacketId(packetId);
		message.setMessage(body);
		message.setUserId(from);
		message.setReceived(received);
		// Without an archive time, the message gets the time it was made.
		message.setArchivedTime(archived != null ? archived.getTime() : System.currentTimeMillis());
		message.setSystem(isSystem);
		return message;
	}

	public void archiveMessageForRoom(DBMessage message, String roomJid) {
		chatDb.createRoomMessage(message, roomJid);
	}

	/** A delayed message (room history) comes with its delay, whose stamp is already the message's time. */
	public void archiveMessageForRoom(DBMessage message, String roomJid, DelayInformation delay) {
		archiveMessageForRoom(message, roomJid);
	}

	public void clearSystemRoomMessages(String roomJid) {
		chatDb.deleteSystemRoomMessages(roomJid);
	}

	public void addGuestForRoom(String roomJid, String guestId, String name) {
		chatDb.createRoomGuest(roomJid, guestId, name);
	}

	/**
	 * Answers a guest's request to join the user's room: a result lets the guest in, an error
	 * turns it away. The notification then shows the next pending guest, or goes.
	 */
	public void answerGuest(final GuestIQ guest, final boolean accept) {
		// Every pending request with the same packet id is removed; removing while iterating is
		// allowed on the copy-on-write list.
		for (GuestIQ pending : pendingGuests) {
			if (pending.getPacketID().equals(guest.getPacketID())) {
				pendingGuests.remove(pending);
			}
		}
		// The reply carries the request's packet id back to its sender; a decline is a forbidden
		// error.
		connection.sendPacket(accept ? IQ.createResultIQ(guest) : IQ.createErrorResponse(guest, new XMPPError(XMPPError.Condition.forbidden)));
		final ApplicationNotificationManager notifications = ClientCommonApplication.getInstance().getAppNotificationManager();
		if (pendingGuests.isEmpty()) {
			notifications.cancelPendingGuestNotification();
		} else {
			// The oldest remaining request is shown next.
			notifications.showPendingGuestNotification(pendingGuests.get(0), pendingGuests.size());
		}
	}

	/** Stores the address book, which holds the changed group, off the caller's thread. */
	public void editGroup(final Group group, final Addressbook addressbook) {
		// On a new thread, since storing talks to the server; a failure is only logged.
		new Thread() {
			@Override
			public void run() {
				try {
					storeAddressbook(addressbook);
				} catch (XMPPException e) {
					Log.e(TAG, "editGroup " + group.getName(), e);
				}
			}
		}.start();
	}

	/**
	 * Stores the address book in private storage, with a new timestamp by which the next login
	 * knows to download it again.
	 */
	void storeAddressbook(final Addressbook addressbook) throws XMPPException {
		if (!isConnected()) {
			// Offline, storing fails with an exception that callers catch.
			throw new XMPPException("not connected");
		}
		final PrivateDataManager manager = new PrivateDataManager(connection);
		// The address book first, then its timestamp, so a login that sees a new timestamp finds
		// the new address book.
		manager.setPrivateData(addressbook);
		final String timestamp = String.valueOf(System.currentTimeMillis());
		// In the address book's namespace, as <timestamp xmlns="NS">milliseconds</timestamp>.
		manager.setPrivateData(new PrivateData() {
			@Override
			public String getElementName() {
				return "timestamp";
			}

			@Override
			public String getNamespace() {
				return addressbook.getNamespace();
			}

			@Override
			public String toXML() {
				return "<timestamp xmlns=\"" + getNamespace() + "\">" + timestamp + "</timestamp>";
			}
		});
	}

	/** Closes the connection; its listener is told onXMPPDisconnected. */
	public void closeXmpp() {
		final XMPPConnection c = connection;
		if (c != null) {
			// Set before disconnecting, so the close listener reports a disconnect instead of a
			// loss.
			closing = true;
			c.disconnect();
		}
	}

	/** Forgets the connection and with it the account it was logged in with. */
	public void clearCredentials() {
		// Does not disconnect; afterwards isConnected is false and the connection getters give
		// null.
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
		// Dropped when not connected; the state is not sent again later.
		if (c != null && c.isConnected()) {
			Log.d(TAG, "client state " + state);
			c.sendPacket(new Packet() {
				@Override
				public String toXML() {
					// Example: <inactive xmlns="urn:xmpp:csi:0"/>.
					return "<" + state + " xmlns=\"urn:xmpp:csi:0\"/>";
				}
			});
		}
	}
}
