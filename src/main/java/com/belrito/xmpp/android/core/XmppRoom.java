package com.belrito.xmpp.android.core;

import com.belrito.xmpp.android.core.util.RoomBridgeData;

import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A group chat room: its JID, name and type ("members_only_room_type", "persistent_room_type" or
 * "add_hoc_room_type"), the multi-user chat it is joined through, and its conference bridge data.
 */
public class XmppRoom {

    private String roomJid;
    private String roomName;
    private String roomType;
    private MultiUserChat chat;
    private RoomBridgeData data = new RoomBridgeData(null, null, null, null, null);

    public String getRoomJid() {
        return roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getRoomType() {
        return roomType;
    }

    public void setRoomType(String roomType) {
        this.roomType = roomType;
    }

    public MultiUserChat getChat() {
        return chat;
    }

    public void setChat(MultiUserChat chat) {
        this.chat = chat;
    }

    public RoomBridgeData getData() {
        return data;
    }

    public void setData(RoomBridgeData data) {
        this.data = data;
    }
}
