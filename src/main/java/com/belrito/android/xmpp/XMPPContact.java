package com.belrito.android.xmpp;

import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * A contact reached over XMPP: its bare JID, its name, and what its vCard tells of its room.
 */
public class XMPPContact extends AbstractContact {

	private final String uri;

	private final XMPPVCard vCard;

	public XMPPContact(String uri, String displayName, XMPPVCard vCard) {
		this.uri = uri;
		this.displayName = displayName;
		this.vCard = vCard;
	}

	public String getUri() {
		return uri;
	}

	/** @return the JID of the contact's own room, or null */
	String getRoomId() {
		return vCard.getRoomId();
	}

	/** @return the call id of the contact's room, "owner;roomNumber;bridgeId", or null */
	public String getMyRoomCallId() {
		return vCard.getCallId();
	}
}
