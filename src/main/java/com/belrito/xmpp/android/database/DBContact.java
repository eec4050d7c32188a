/*
 * A mutable record of one chat contact for the chat database: the user's id, name, status and
 * type, plus the SIP URI, room id and call id that an XMPPVCard carries, each null until its
 * setter is called.
 */
package com.belrito.xmpp.android.database;

/**
 * A contact as the chat database stores it, with the fields of its vCard.
 */
public class DBContact {

    private String userId;
    private String userName;
    private String status;
    private String type;
    private String sipUri;
    private String roomId;
    private String callId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The three vCard fields are set separately, so a contact may hold any one of them without the
     * others.
     */
    public void setSipUri(String sipUri) {
        this.sipUri = sipUri;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }
}
