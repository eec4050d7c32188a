package com.belrito.xmpp.android.core;

/**
 * What the client keeps of a contact's vCard: its SIP URI, the id of its room and its room's call
 * id ("owner;roomNumber;bridgeId").
 */
public class XMPPVCard {

    private final String sipUri;
    private final String roomId;
    private final String callId;

    public XMPPVCard(String sipUri, String roomId, String callId) {
        this.sipUri = sipUri;
        this.roomId = roomId;
        this.callId = callId;
    }

    public String getSipUri() {
        return sipUri;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getCallId() {
        return callId;
    }
}
