package com.belrito.android.xmpp;

/**
 * Told when a chat partner starts typing and when the typing stops.
 */
public interface INotificationListener {

	/**
	 * uri names the chat partner whose typing state changed.
	 */
	void onTypingNotification(String uri);

	void onTypingNotificationCanceled(String uri);
}
