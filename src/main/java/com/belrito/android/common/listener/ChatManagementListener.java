/*
 * One method: the implementer opens the chat that the given ChatBean describes.
 */
package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;

/**
 * Opens a chat.
 */
public interface ChatManagementListener {

	void initiateChat(ChatBean chatBean);
}
