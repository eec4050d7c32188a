package com.belrito.xmpp.android.extended;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.PrivateData;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's address book as kept in private XML storage and in the local file:
 * {@code <contact_storage xmlns="bsft-private-storage"><contact jid="..." name="..."/>...</contact_storage>},
 * with how its download went.
 */
public class Addressbook implements PrivateData {

    public static final int INITIAL_DOWNLOAD_STATE = 0;
    public static final int LATEST_DOWNLOAD_STATE = 1;
    public static final int FAILED_DOWNLOAD_STATE = 2;

    private final List<String[]> contacts = new ArrayList<String[]>();
    private int downloadState = INITIAL_DOWNLOAD_STATE;

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    void addContact(String jid, String name) {
        contacts.add(new String[] {jid, name});
    }

    /** The address book's entries for the given JID. */
    public ArrayList<ExtendedContact> getContactsByJid(String jid) {
        ArrayList<ExtendedContact> found = new ArrayList<ExtendedContact>();
        for (String[] contact : contacts) {
            if (contact[0].equals(jid)) {
                found.add(new ExtendedContact(contact[0], contact[1]));
            }
        }
        return found;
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
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        for (String[] contact : contacts) {
            buf.append("<contact jid=\"").append(StringUtils.escapeForXML(contact[0])).append("\"");
            if (contact[1] != null) {
                buf.append(" name=\"").append(StringUtils.escapeForXML(contact[1])).append("\"");
            }
            buf.append("/>");
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }
}
