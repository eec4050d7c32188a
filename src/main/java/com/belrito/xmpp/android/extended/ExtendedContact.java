package com.belrito.xmpp.android.extended;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * An entry of the user's address book, shown under the name the user gave it (its JID when none).
 */
public class ExtendedContact extends AbstractContact {

    public ExtendedContact(String jid, String name) {
        this.displayName = name != null ? name : jid;
    }
}
