package com.belrito.xmpp.android.database;

/**
 * A chat message as the chat database stores it: who it is from (or to), its text and packet id,
 * when it was archived, whether it was received or is a system line, and its delivery status
 * (0 unread, 1 delivered, 2 read).
 */
public class DBMessage {

    private String userId;
    private boolean received;
    private boolean system;
    private String message;
    private String packetId;
    private long archivedTime;
    private int deliveryStatus;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public long getArchivedTime() {
        return archivedTime;
    }

    public void setArchivedTime(long archivedTime) {
        this.archivedTime = archivedTime;
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(int deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }
}
