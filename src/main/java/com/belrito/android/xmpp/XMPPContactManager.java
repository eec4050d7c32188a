package com.belrito.android.xmpp;

import com.belrito.android.common.listener.ContactDataChangedListener;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's XMPP contacts: those of the roster of the XMPP connection, and the chat partners
 * outside it, each made once and kept by bare JID; with the address book, they are the contacts
 * the contacts tab shows. Its listeners hear of each change of the roster, of presence and of the
 * address book. What is asked of the server is asked off the caller's thread.
 */
public class XMPPContactManager {

	private static final String TAG = Log.getTagClient(XMPPContactManager.class);

	/**
	 * Keyed by bare JID; a contact stays here until clearAll, even after it leaves the roster.
	 */
	private final Map<String, XMPPContact> contacts = new ConcurrentHashMap<String, XMPPContact>();

	/**
	 * Copy-on-write: notifications come from several threads (roster callbacks, removeContact's
	 * thread), and a listener may unregister while they run.
	 */
	private final List<ContactDataChangedListener> listeners = new CopyOnWriteArrayList<ContactDataChangedListener>();

	/** @return the contact of the given bare JID when it is in the roster or was made before, else null */
	public XMPPContact findContactByXmppUri(String uri) {
		XMPPContact contact = contacts.get(uri);
		final XMPPConnection c = ClientCommonApplication.getInstance().getXmppManager().getConnection();
		// Only a roster entry is made on demand; an unknown JID, or any JID without an
		// authenticated connection, gives null and nothing is kept.
		if (contact == null && c != null && c.isAuthenticated()) {
			RosterEntry entry = c.getRoster().getEntry(uri);
			if (entry != null) {
				// The roster name may be null; add then takes the address book's name or the JID.
				contact = add(uri, entry.getName());
			}
		}
		return contact;
	}

	/** Makes a contact of a chat partner who is not in the roster. */
	public XMPPContact createContactFromParticipant(String uri) {
		// Replaces any contact already kept for this JID.
		return add(uri, null);
	}

	/** @return the roster contact whose own room is the given one, or null */
	public XMPPContact getContactForRoom(String roomJid) {
		final XMPPConnection c = ClientCommonApplication.getInstance().getXmppManager().getConnection();
		if (c != null && c.isAuthenticated()) {
			for (RosterEntry entry : c.getRoster().getEntries()) {
				// Every roster entry not yet made becomes a kept contact here, with its vCard read
				// from the chat database.
				XMPPContact contact = findContactByXmppUri(entry.getUser());
				// roomJid on the left, so a contact whose room id is null just does not match.
				if (roomJid.equals(contact.getMyRoomId())) {
					return contact;
				}
			}
		}
		return null;
	}

	/** @return the user's address book, empty while none is loaded */
	public Addressbook getAddressbook() {
		Addressbook addressbook = XMPPConnector.getInstance(ClientCommonApplication.getInstance()).getAddressbookManager().getAddressbook();
		// The empty one is new at each call, so nothing added to it is seen by the next call.
		return addressbook != null ? addressbook : new Addressbook();
	}

	/** The name is the given one, else the address book's, else the JID. */
	private XMPPContact add(String uri, String name) {
		if (name == null) {
			ArrayList<ExtendedContact> entries = getAddressbook().getContactsByJid(uri);
			// With two address book entries for the JID, the first one's name is used.
			name = entries.isEmpty() ? uri : entries.get(0).getDisplayName();
		}
		// Built anew each time: a second add for the same JID replaces the kept contact.
		XMPPContact contact = new XMPPContact(uri, name, ClientCommonApplication.getInstance().getXmppManager().getChatDb().getVCardInfo(uri));
		contacts.put(uri, contact);
		return contact;
	}

	public void addContactDataChangedListener(ContactDataChangedListener listener) {
		listeners.add(listener);
	}

	public void removeContactDataChangedListener(ContactDataChangedListener listener) {
		listeners.remove(listener);
	}

	public void notifyContactDataChanged() {
		for (ContactDataChangedListener listener : listeners) {
			listener.onContactDataChanged();
		}
	}

	/** The shown presence goes with the lost connection: the listeners show the contacts again. */
	public void clearPresenceInformation() {
		// Nothing is cleared here: presence is read live from the roster, so showing the contacts
		// again is enough.
		notifyContactDataChanged();
	}

	/** Forgets the contacts made so far (at logout); notify: the listeners show the change. */
	public void clearAll(boolean notify) {
		contacts.clear();
		if (notify) {
			notifyContactDataChanged();
		}
	}

	/** Follows the roster of a new connection: its changes and the presence of its contacts. */
	void onConnected(XMPPConnection c) {
		// Each new connection's roster gets its own listener; any change, even one presence,
		// refreshes every listener.
		c.getRoster().addRosterListener(new RosterListener() {
			@Override
			public void entriesAdded(Collection<String> addresses) {
				notifyContactDataChanged();
			}

			@Override
			public void entriesUpdated(Collection<String> addresses) {
				notifyContactDataChanged();
			}

			@Override
			public void entriesDeleted(Collection<String> addresses) {
				notifyContactDataChanged();
			}

			@Override
			public void presenceChanged(Presence presence) {
				notifyContactDataChanged();
			}
		});
		// Once more now, so the lists show the new roster at once.
		notifyContactDataChanged();
	}

	/** The address book's contacts, and the roster's that are in no entry of it, by name. */
	public List<AbstractContact> getContacts() {
		// A copy, so sorting does not reorder the address book's own list.
		final List<AbstractContact> list = new ArrayList<AbstractContact>(getAddressbook().getContacts());
		final XMPPConnection c = ClientCommonApplication.getInstance().getXmppManager().getConnection();
		if (c != null && c.isAuthenticated()) {
			for (RosterEntry entry : c.getRoster().getEntries()) {
				// A roster JID that any address book entry holds is shown through that entry, not
				// twice.
				if (getAddressbook().getContactsByJid(entry.getUser()).isEmpty()) {
					list.add(findContactByXmppUri(entry.getUser()));
				}
			}
		}
		Collections.sort(list, new Comparator<AbstractContact>() {
			@Override
			public int compare(AbstractContact a, AbstractContact b) {
				// Every display name must be non-null, or sorting throws.
				return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
			}
		});
		return list;
	}

	/** The contacts whose name or address holds the text, ignoring case. */
	public List<AbstractContact> search(String text) {
		// Locale.US so that case folding does not depend on the device's language (as with the
		// Turkish dotless i).
		final String lower = text.toLowerCase(Locale.US);
		final List<AbstractContact> found = new ArrayList<AbstractContact>();
		for (AbstractContact contact : getContacts()) {
			if (contact.getDisplayName().toLowerCase(Locale.US).contains(lower)
					|| (contact.getSipUri() != null && contact.getSipUri().toLowerCase(Locale.US).contains(lower))) {
				found.add(contact);
			}
		}
		return found;
	}

	/** @return the XMPP contact of an address book contact's first address, made for the occasion */
	public XMPPContact createTempXmppContact(ExtendedContact contact) {
		// The entry must hold at least one JID; only the first is used, and the contact made is
		// kept like any other.
		return add(contact.getJidList().get(0), contact.getDisplayName());
	}

	/** @return the XMPP contact whose presence a contact shows: itself, or that of its first address; or null */
	public XMPPContact getPresenceContact(AbstractContact contact) {
		if (contact instanceof XMPPContact) {
			return (XMPPContact) contact;
		}
		final String jid = contact.getSipUri();
		// A JID that is neither kept nor in the roster gives null.
		return jid == null ? null : findContactByXmppUri(jid);
	}

	/**
	 * Adds an XMPP address (to the roster too, which asks for its presence) or a number to the
	 * address book, which is stored.
	 *
	 * @return whether the server took it
	 */
	public boolean addContact(String uri, String name) {
		// An '@' after the first character marks a JID; a plain number, or text starting with '@',
		// goes in as a number.
		final boolean isJid = uri.indexOf('@') > 0;
		final ClientCommonApplication app = ClientCommonApplication.getInstance();
		final Addressbook addressbook = getAddressbook();
		// Offline nothing is changed and false is returned.
		if (!app.isXmppConnected()) {
			return false;
		}
		try {
			if (isJid) {
				// The roster first: when this fails, the address book is left untouched.
				app.getXmppManager().getConnection().getRoster().createEntry(uri, name, null);
			}
			// name must not be null; an empty name is stored as no name.
			addressbook.addContact(new ExtendedContact(isJid ? uri : null, name.isEmpty() ? null : name, isJid ? null : uri, false, null));
			// Also puts a new timestamp of the address book on the server.
			app.getXmppManager().storeAddressbook(addressbook);
		} catch (XMPPException e) {
			Log.e(TAG, "addContact " + uri, e);
			return false;
		}
		// Listeners hear only of a change the server took.
		notifyContactDataChanged();
		return true;
	}

	/**
	 * Removes a roster contact from the roster, an address book contact from the address book and
	 * its XMPP addresses from the roster.
	 */
	public void removeContact(final AbstractContact contact) {
		// Runs on a new thread: the caller returns at once and learns nothing of a failure.
		new Thread() {
			@Override
			public void run() {
				final XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
				try {
					// When storing the address book fails, the catch below skips the roster
					// removal.
					if (contact instanceof ExtendedContact) {
						getAddressbook().removeContact((ExtendedContact) contact);
						xmppManager.storeAddressbook(getAddressbook());
					}
					if (xmppManager.isConnected()) {
						final Roster roster = xmppManager.getConnection().getRoster();
						// A roster contact has only its own JID removed.
						for (String jid : contact instanceof ExtendedContact ? ((ExtendedContact) contact).getJidList()
								: Collections.singletonList(contact.getSipUri())) {
							final RosterEntry entry = roster.getEntry(jid);
							if (entry != null) {
								roster.removeEntry(entry);
							}
						}
					}
				} catch (XMPPException e) {
					Log.e(TAG, "removeContact " + contact.getSipUri(), e);
				}
				// Told even after a failure, so the lists show what is actually left.
				notifyContactDataChanged();
			}
		}.start();
	}

	/** Asks for the contact's presence, or to stop getting it. */
	public void subscribe(XMPPContact contact, boolean subscribe) {
		final Presence presence = new Presence(subscribe ? Presence.Type.subscribe : Presence.Type.unsubscribe);
		presence.setTo(contact.getUri());
		final XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
		// Offline the request is dropped, not queued.
		if (xmppManager.isConnected()) {
			xmppManager.getConnection().sendPacket(presence);
		}
	}

	/** Adds a group of the given name, the last, to the address book. */
	public void createGroup(String name) {
		final Addressbook addressbook = getAddressbook();
		final Group group = new Group();
		group.setName(name);
		// The id is the creation time in milliseconds, as text.
		group.setId(String.valueOf(System.currentTimeMillis()));
		// The group count before adding: with 3 groups the new one gets order 3, the last place.
		group.setOrder(addressbook.getGroupList().size());
		addressbook.addGroup(group);
		// Stored on another thread; the listeners below are told before the store ends.
		ClientCommonApplication.getInstance().getXmppManager().editGroup(group, addressbook);
		notifyContactDataChanged();
	}
}
