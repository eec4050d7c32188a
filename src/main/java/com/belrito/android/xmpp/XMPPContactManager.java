package com.belrito.android.xmpp;

import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user's XMPP contacts: those of the roster of the XMPP connection, and the chat partners
 * outside it, each made once and kept by bare JID.
 */
public class XMPPContactManager {

	private final Map<String, XMPPContact> contacts = new ConcurrentHashMap<String, XMPPContact>();

	/** @return the contact of the given bare JID when it is in the roster or was made before, else null */
	public XMPPContact findContactByXmppUri(String uri) {
		XMPPContact contact = contacts.get(uri);
		final XMPPConnection c = ClientCommonApplication.getInstance().getXmppManager().getConnection();
		if (contact == null && c != null && c.isAuthenticated()) {
			RosterEntry entry = c.getRoster().getEntry(uri);
			if (entry != null) {
				contact = add(uri, entry.getName());
			}
		}
		return contact;
	}

	/** Makes a contact of a chat partner who is not in the roster. */
	public XMPPContact createContactFromParticipant(String uri) {
		return add(uri, null);
	}

	/** @return the roster contact whose own room is the given one, or null */
	public XMPPContact getContactForRoom(String roomJid) {
		final XMPPConnection c = ClientCommonApplication.getInstance().getXmppManager().getConnection();
		if (c != null && c.isAuthenticated()) {
			for (RosterEntry entry : c.getRoster().getEntries()) {
				XMPPContact contact = findContactByXmppUri(entry.getUser());
				if (roomJid.equals(contact.getRoomId())) {
					return contact;
				}
			}
		}
		return null;
	}

	/** @return the user's address book, empty while none is loaded */
	public Addressbook getAddressbook() {
		Addressbook addressbook = XMPPConnector.getInstance(ClientCommonApplication.getInstance()).getAddressbookManager().getAddressbook();
		return addressbook != null ? addressbook : new Addressbook();
	}

	/** The name is the given one, else the address book's, else the JID. */
	private XMPPContact add(String uri, String name) {
		if (name == null) {
			ArrayList<ExtendedContact> entries = getAddressbook().getContactsByJid(uri);
			name = entries.isEmpty() ? uri : entries.get(0).getDisplayName();
		}
		XMPPContact contact = new XMPPContact(uri, name, ClientCommonApplication.getInstance().getXmppManager().getChatDb().getVCardInfo(uri));
		contacts.put(uri, contact);
		return contact;
	}
}
