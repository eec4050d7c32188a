package com.belrito.xmpp.android.extended;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.PrivateData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The user's address book as kept in private XML storage and in the local file:
 * {@code <contact_storage xmlns="bsft-private-storage"><contact jid="..." name="..." number="..."
 * favorite="true" group="ID"/>...<group id="ID" name="..." order="N"/>...</contact_storage>},
 * each attribute but one of jid and number optional, with how its download went.
 */
public class Addressbook implements PrivateData {

    public static final int INITIAL_DOWNLOAD_STATE = 0;
    public static final int LATEST_DOWNLOAD_STATE = 1;
    public static final int FAILED_DOWNLOAD_STATE = 2;

    private final List<ExtendedContact> contacts = new ArrayList<ExtendedContact>();
    private final List<Group> groups = new ArrayList<Group>();
    private int downloadState = INITIAL_DOWNLOAD_STATE;

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    /** Only the address book that the server gave may be stored back over it. */
    public boolean canUploadAddressBook() {
        return downloadState == LATEST_DOWNLOAD_STATE;
    }

    public synchronized List<ExtendedContact> getContacts() {
        return new ArrayList<ExtendedContact>(contacts);
    }

    /** Adds the contact, and to its group. */
    public synchronized void addContact(ExtendedContact contact) {
        contacts.add(contact);
        for (Group group : groups) {
            if (group.getId().equals(contact.getGroupId())) {
                group.addContact(contact);
            }
        }
    }

    /** Removes the contact, also from its group. */
    public synchronized void removeContact(ExtendedContact contact) {
        contacts.remove(contact);
        for (Group group : groups) {
            group.removeContact(contact);
        }
    }

    public synchronized void addGroup(Group group) {
        groups.add(group);
    }

    /** The address book's entries for the given JID. */
    public synchronized ArrayList<ExtendedContact> getContactsByJid(String jid) {
        ArrayList<ExtendedContact> found = new ArrayList<ExtendedContact>();
        for (ExtendedContact contact : contacts) {
            if (contact.getJidList().contains(jid)) {
                found.add(contact);
            }
        }
        return found;
    }

    /** The favorite contacts, as a group. */
    public synchronized Group getFavorites() {
        Group favorites = new Group();
        for (ExtendedContact contact : contacts) {
            if (contact.isFavorite()) {
                favorites.addContact(contact);
            }
        }
        return favorites;
    }

    /** The groups, by their order. */
    public synchronized List<Group> getGroupList() {
        List<Group> list = new ArrayList<Group>(groups);
        Collections.sort(list, new Comparator<Group>() {
            @Override
            public int compare(Group a, Group b) {
                return Integer.compare(a.getOrder(), b.getOrder());
            }
        });
        return list;
    }

    @Override
    public String getElementName() {
        return "contact_storage";
    }

    @Override
    public String getNamespace() {
        return "bsft-private-storage";
    }

    @Override
    public synchronized String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        for (ExtendedContact contact : contacts) {
            buf.append("<contact");
            attribute(buf, "jid", contact.getSipUri());
            attribute(buf, "name", contact.getDisplayName());
            attribute(buf, "number", contact.getNumber());
            attribute(buf, "favorite", contact.isFavorite() ? "true" : null);
            attribute(buf, "group", contact.getGroupId());
            buf.append("/>");
        }
        for (Group group : groups) {
            buf.append("<group");
            attribute(buf, "id", group.getId());
            attribute(buf, "name", group.getName());
            attribute(buf, "order", String.valueOf(group.getOrder()));
            buf.append("/>");
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    private static void attribute(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
        }
    }
}
