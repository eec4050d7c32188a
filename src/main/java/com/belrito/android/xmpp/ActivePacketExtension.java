package com.belrito.android.xmpp;

import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * The "active" chat state (XEP-0085): the partner is in the chat and no longer typing.
 */
public class ActivePacketExtension extends ChatStateExtension {

	/**
	 * Carries only the state, with no text or other content.
	 */
	public ActivePacketExtension() {
		super(ChatState.active);
	}
}
