package com.belrito.xmpp.android.core.contacts;

/**
 * A contact of any source, with the name it is shown under and the SIP address to call it at.
 */
public abstract class AbstractContact {

    protected String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public abstract String getSipUri();
}
