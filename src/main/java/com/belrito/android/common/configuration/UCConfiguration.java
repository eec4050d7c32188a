package com.belrito.android.common.configuration;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The UC configuration the server hands out, one value for each setting name; a setting that the
 * configuration does not give takes its value from {@link UCConfigurationDefaults}.
 */
public class UCConfiguration implements UCConfigurationDefaults {

    private final Map<String, String> values = new HashMap<String, String>();

    void put(final String name, final String value) {
        values.put(name, value);
    }

    private String getString(final String name, final String defaultValue) {
        final String value = values.get(name);
        return value == null ? defaultValue : value;
    }

    private boolean getBoolean(final String name, final boolean defaultValue) {
        final String value = values.get(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public String getMyRoomType() {
        return getString("myRoomType", MY_ROOM_TYPE);
    }

    public String getChatType() {
        return getString("chatType", CHAT_TYPE);
    }

    public boolean isVideoEnabled() {
        return getBoolean("videoEnabled", VIDEO_ENABLED);
    }

    public boolean isAudioEnabled() {
        return getBoolean("audioEnabled", AUDIO_ENABLED);
    }

    public boolean isChatEnabled() {
        return getBoolean("chatEnabled", CHAT_ENABLED);
    }

    public boolean isScreenSharingEnabled() {
        return getBoolean("screenSharingEnabled", IS_SCREEN_SHARING_ENABLED);
    }

    public boolean isCallLogsEnabled() {
        return getBoolean("callLogsEnabled", CALL_LOGS_ENABLED);
    }

    public boolean areRoomsEnabled() {
        return getBoolean("roomsEnabled", ROOMS_ENABLED);
    }

    public boolean hasSipCredentials() {
        return !TextUtils.isEmpty(values.get("sipUserName")) && !TextUtils.isEmpty(values.get("sipPassword"));
    }

    public boolean hasXmppCredentials() {
        return !TextUtils.isEmpty(values.get("xmppUserName")) && !TextUtils.isEmpty(values.get("xmppPassword"));
    }

    public String getXmppUserName() {
        return getString("xmppUserName", null);
    }

    public String getXmppPassword() {
        return getString("xmppPassword", null);
    }

    public String getXmppDomain() {
        return getString("xmppDomain", null);
    }

    public String getXmppServer() {
        return getString("xmppServer", null);
    }

    public int getXmppPort() {
        return Integer.parseInt(getString("xmppPort", String.valueOf(XMPP_REGISTER_PORT)));
    }

    public boolean isSelfSignedCertificateEnabled() {
        return getBoolean("selfSignedCertificateEnabled", SELF_SIGNED_CERTIFICATE_ENABLED);
    }

    public boolean isChatTypingNotificationsEnabled() {
        return getBoolean("chatTypingNotificationsEnabled", CHAT_TYPING_NOTIFCATIONS_ENABLED);
    }

    /** @return the server of the guests' JIDs, or null */
    public String getGuestClientDomain() {
        return getString("guestClientDomain", null);
    }
}
