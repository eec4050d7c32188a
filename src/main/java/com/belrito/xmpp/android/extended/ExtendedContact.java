package com.belrito.xmpp.android.extended;

import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the user's address book, shown under the name the user gave it (its JID when none):
 * its XMPP address, or a number (a conference contact), whether it is a favorite, and the id of its
 * group.
 */
public class ExtendedContact extends AbstractContact {

    private final List<String> jids = new ArrayList<String>();
    private String number;
    private boolean favorite;
    private String groupId;

    public ExtendedContact(String jid, String name) {
        this.displayName = name != null ? name : jid;
        if (jid != null) {
            jids.add(jid);
        }
    }

    public ExtendedContact(String jid, String name, String number, boolean favorite, String groupId) {
        this(jid, name != null || jid != null ? name : number);
        this.number = number;
        this.favorite = favorite;
        this.groupId = groupId;
    }

    public List<String> getJidList() {
        return jids;
    }

    /** @return the first XMPP address, or null */
    @Override
    public String getSipUri() {
        return jids.isEmpty() ? null : jids.get(0);
    }

    /** @return the number to call the contact at: its own, else its first XMPP address */
    public String getPriorityNumber() {
        return number != null ? number : getSipUri();
    }

    String getNumber() {
        return number;
    }

    String getGroupId() {
        return groupId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /** True when the contact's first XMPP address is online. */
    public boolean isActive() {
        XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().getPresenceContact(this);
        return contact != null && !contact.isOffline();
    }
}
