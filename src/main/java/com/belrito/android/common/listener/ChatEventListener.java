package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.xmpp.android.database.DBMessage;

/**
 * Told on the main thread of the changes of the chats: the chat list or a chat's state, a chat's
 * history (the stored message, or null), and a screen sharing invitation that a chat received.
 */
public interface ChatEventListener {

	void onChatChanged();

	/**
	 * Check message for null before reading it. chat is the chat whose history changed.
	 */
	void onChatHistoryChanged(ChatBean chat, DBMessage message);

	void onScreenSharingInfoReceived(ChatBean chat);
}
