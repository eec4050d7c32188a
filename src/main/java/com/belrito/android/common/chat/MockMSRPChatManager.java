package com.belrito.android.common.chat;

import android.os.Handler;
import android.os.Looper;

import com.belrito.android.common.listener.ChatEventListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Packet;

/**
 * The application's chats: the one-to-one and group chats of the session, the chat on screen,
 * the group chats waiting to be joined again, and the chats that have a message notification.
 * Chat records are stored in the chat database of the XMPP layer; listeners hear of each change
 * on the main thread.
 */
public class MockMSRPChatManager {

	private static final String TAG = Log.getTagClient(MockMSRPChatManager.class);

	private static MockMSRPChatManager instance;

	/**
	 * Copy-on-write: iterated from any thread without a lock, and each add or remove copies the
	 * array.
	 */
	private final List<ChatBean> chats = new CopyOnWriteArrayList<ChatBean>();

	private final List<GroupChatBean> pendingChatBeans = new CopyOnWriteArrayList<GroupChatBean>();

	/**
	 * A URI counts once, however many messages it has.
	 */
	private final Set<String> notificationUris = Collections.synchronizedSet(new HashSet<String>());

	private final List<ChatEventListener> listeners = new CopyOnWriteArrayList<ChatEventListener>();

	/**
	 * Every listener notice is posted through this handler, so listeners run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private volatile ChatBean currentChat;

	/**
	 * Synchronized, so callers on different threads get the same single instance.
	 */
	public static synchronized MockMSRPChatManager getInstance() {
		if (instance == null) {
			instance = new MockMSRPChatManager();
		}
		return instance;
	}

	public void addChatEventListener(ChatEventListener listener) {
		listeners.add(listener);
	}

	public void removeChatEventListener(ChatEventListener listener) {
		listeners.remove(listener);
	}

	/** @return the chat on screen, or null */
	public ChatBean getCurrentChat() {
		return currentChat;
	}

	public void setCurrentChat(ChatBean chat) {
		currentChat = chat;
	}

	/** @return the chats, those with unread messages first, then the newest */
	public List<ChatBean> getChatList() {
		List<ChatBean> list = new ArrayList<ChatBean>(chats);
		// Sorted on a copy, leaving the stored list and concurrent readers untouched.
		Collections.sort(list);
		return list;
	}

	/** @return the chat with the given contact's bare JID or room JID, or null */
	public ChatBean findChatByXmppUri(String uri) {
		for (ChatBean chat : chats) {
			// Exact string compare against the session id. A null uri finds nothing.
			if (chat.getSessionId().equals(uri)) {
				return chat;
			}
		}
		return null;
	}

	/** Starts the one-to-one chat with a contact over the given XMPP chat. */
	public ChatBean createChatBean(XMPPContact contact, Chat chat) {
		// Does not look for an existing chat. retrieveContactChat avoids a second chat with the
		// same contact.
		SingleChatBean bean = new SingleChatBean(contact.getUri(), contact);
		bean.setChat(chat);
		addChatBean(bean);
		return bean;
	}

	/** @return the chat with the contact, started over the given XMPP chat (none: its active one) if there is none yet */
	public ChatBean retrieveContactChat(XMPPContact contact, Chat chat) {
		final ChatBean bean = findChatByXmppUri(contact.getUri());
		return bean != null ? bean : createChatBean(contact,
				chat != null ? chat : ClientCommonApplication.getInstance().getXmppManager().getActiveChat(contact.getUri()));
	}

	public void addChatBean(ChatBean chat) {
		Log.d(TAG, "addChatBean " + chat);
		chats.add(chat);
		notifyChatChanged();
	}

	public boolean isJoinedGroupChat(ChatBean chat) {
		// Counts as joined only while the room has a chat and that chat reports joined.
		return chat instanceof GroupChatBean && ((GroupChatBean) chat).getXmppRoom().getChat() != null
				&& ((GroupChatBean) chat).getXmppRoom().getChat().isJoined();
	}

	/** Keeps a group chat to be joined again; joining its room takes it back. */
	public void addPendingChatBean(GroupChatBean chat) {
		// A chat that is already waiting is not added again.
		if (!pendingChatBeans.contains(chat)) {
			pendingChatBeans.add(chat);
		}
	}

	/** @return the group chat of the room that was waiting to be joined again, taken off the list, or null */
	public GroupChatBean removePendingChatBean(String roomJid) {
		for (GroupChatBean chat : pendingChatBeans) {
			if (chat.getSessionId().equals(roomJid)) {
				// Safe on a copy-on-write list: the loop walks the snapshot it started with.
				pendingChatBeans.remove(chat);
				return chat;
			}
		}
		return null;
	}

	/** The connection is lost: the joined group chats wait to be joined again. */
	public void storePendingChatBeans() {
		for (ChatBean chat : chats) {
			if (isJoinedGroupChat(chat)) {
				addPendingChatBean((GroupChatBean) chat);
			}
		}
	}

	/** The connection is back: the waiting group chats join their rooms again. */
	public void restorePendingChatBeans() {
		XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
		// Iterates a copy, since the list may change while rooms are joined. The list is not
		// cleared here.
		for (GroupChatBean chat : new ArrayList<GroupChatBean>(pendingChatBeans)) {
			xmppManager.joinGroupChat(chat.getSessionId());
		}
	}

	public void clearPendingChatBeans() {
		pendingChatBeans.clear();
	}

	/** Forgets the chats of the session; their records stay in the chat database. */
	public void clearChats() {
		chats.clear();
		// Cleared with the chats, so currentChat doesn't point at a chat that has left the list.
		currentChat = null;
		notifyChatChanged();
	}

	public void clear() {
		clearChats();
		clearPendingChatBeans();
		notificationUris.clear();
	}

	/** Stores a record of the one-to-one chat with the given bare JID and tells of it. */
	public void addChatRecord(String uri, boolean received, String body, boolean isSystem) {
		DBMessage message = addChatRecordNoNotify(uri, received, body, isSystem);
		// The record is stored first, then listeners hear of it. The chat is null when there is
		// none with that URI.
		notifyChatHistoryChanged(findChatByXmppUri(uri), message);
	}

	public DBMessage addChatRecordNoNotify(String uri, boolean received, String body, boolean isSystem) {
		XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
		// Packet.nextID gives each record a fresh packet id.
		DBMessage message = xmppManager.createMessage(Packet.nextID(), body, uri, received, null, isSystem);
		xmppManager.getChatDb().createMessage(message);
		return message;
	}

	/** @return the stored records of the chat, oldest first */
	public ArrayList<DBMessage> getChatRecords(ChatBean chat) {
		XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
		// Group chats are read by room JID; all other chats by user JID.
		return chat.getChatType() == ChatBean.GROUP_CHAT ? xmppManager.getChatDb().getAllUnreadMessagesForRoom(chat.getSessionId())
				: xmppManager.getChatDb().getAllUnreadMessagesForUser(chat.getSessionId());
	}

	public boolean haveMsgNotRead() {
		// False when there are no chats.
		for (ChatBean chat : chats) {
			if (chat.getNewMessageCount() > 0) {
				return true;
			}
		}
		return false;
	}

	public void addNotificationUri(String uri) {
		notificationUris.add(uri);
	}

	public void removeNotificationUri(String uri) {
		notificationUris.remove(uri);
	}

	/** @return how many chats have a message notification */
	public int getNotificationUrisSize() {
		return notificationUris.size();
	}

	/** @return the JID of the user's own room */
	public String getOwnRoomId() {
		return ClientCommonApplication.getInstance().getXmppManager().getOwnRoomJid();
	}

	/** Someone joined the user's own room: its occupants changed. */
	public void notifyOwnRoomJoined(GroupChatBean chat) {
		notifyChatChanged();
	}

	public void notifyOwnRoomLeft() {
		notifyChatChanged();
	}

	public void notifyChatChanged() {
		// Posted even when called on the main thread, so listeners run later. The listener list is
		// read when the runnable runs, not when it is posted.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ChatEventListener listener : listeners) {
					listener.onChatChanged();
				}
			}
		});
	}

	public void notifyChatHistoryChanged(final ChatBean chat, final DBMessage message) {
		// chat and message are captured now. Listeners get these same objects after the post.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ChatEventListener listener : listeners) {
					listener.onChatHistoryChanged(chat, message);
				}
			}
		});
	}

	/** A chat's screen sharing ended: the chat's state changed. */
	public void notifyScreenSharingStopped(ChatBean chat) {
		notifyChatChanged();
	}

	public void notifyScreenSharingInfoReceived(final ChatBean chat) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ChatEventListener listener : listeners) {
					listener.onScreenSharingInfoReceived(chat);
				}
			}
		});
	}
}
