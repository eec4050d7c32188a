package com.belrito.android.xmpp;

import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * The "composing" chat state (XEP-0085): the partner is typing.
 */
public class ComposingPacketExtension extends ChatStateExtension {

	/**
	 * Carries only the state, with no text or other content.
	 */
	public ComposingPacketExtension() {
		super(ChatState.composing);
	}
}
