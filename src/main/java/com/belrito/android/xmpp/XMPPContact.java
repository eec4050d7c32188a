package com.belrito.android.xmpp;

import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * A contact reached over XMPP: its bare JID, its name, what its vCard tells of its room, and its
 * presence in the roster with the location that the presence carries.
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

	/** The bare JID is the contact's SIP address too. */
	@Override
	public String getSipUri() {
		return uri;
	}

	/** @return the JID of the contact's own room, or null */
	public String getMyRoomId() {
		// Needs a vCard; a contact made with a null vCard must not call this.
		return vCard.getRoomId();
	}

	/** @return the contact's presence in the roster, unavailable when none is known; null without a connection */
	public Presence getPresence() {
		final XMPPConnection c = ClientCommonApplication.getInstance().getXmppManager().getConnection();
		// The roster answers for the bare JID; without an authenticated connection there is no
		// presence.
		return c == null || !c.isAuthenticated() ? null : c.getRoster().getPresence(uri);
	}

	public boolean isOffline() {
		final Presence presence = getPresence();
		// A presence that is unknown counts as offline.
		return presence == null || !presence.isAvailable();
	}

	/** @return the location in the contact's presence, or null */
	public GeoLocation getGeoLocation() {
		final Presence presence = getPresence();
		final PacketExtension geoloc = presence == null ? null
				: presence.getExtension(GeoLocation.GEOLOCATION_NAME, GeoLocation.GEOLOCATION_NAMESPACE);
		// Only a generic extension is read; any other kind of geoloc extension gives null.
		return geoloc instanceof DefaultPacketExtension ? new GeoLocation((DefaultPacketExtension) geoloc) : null;
	}

	/** True while the user does not get the contact's presence: subscribing is offered, else unsubscribing. */
	public boolean canSubscribe() {
		final XMPPConnection c = ClientCommonApplication.getInstance().getXmppManager().getConnection();
		final RosterEntry entry = c == null || !c.isAuthenticated() ? null : c.getRoster().getEntry(uri);
		// A subscription of type to or both already brings the contact's presence; none, from, or
		// no entry means subscribing is offered.
		return entry == null || (entry.getType() != RosterPacket.ItemType.to && entry.getType() != RosterPacket.ItemType.both);
	}

	/** @return the call id of the contact's room, "owner;roomNumber;bridgeId", or null */
	public String getMyRoomCallId() {
		// Needs a vCard, as getMyRoomId does.
		return vCard.getCallId();
	}
}
