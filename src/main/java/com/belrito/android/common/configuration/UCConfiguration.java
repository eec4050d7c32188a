/*
 * Keeps each setting as raw text by name; the parser in this package fills it through put. Every
 * getter converts that text on each read: a name never put falls back to a default constant
 * inherited from the defaults interface. Booleans, numbers, lists and tab order are parsed anew at
 * every call, and nothing is cached, so a later put shows at the next read.
 */
package com.belrito.android.common.configuration;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.SubDirectoryTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The UC configuration the server hands out, one value for each setting name; a setting that the
 * configuration does not give takes its value from {@link UCConfigurationDefaults}.
 */
public class UCConfiguration implements UCConfigurationDefaults {

    /**
     * Setting name to its text as given. A name put twice keeps the last value.
     */
    private final Map<String, String> values = new HashMap<String, String>();

    void put(final String name, final String value) {
        values.put(name, value);
    }

    private String getString(final String name, final String defaultValue) {
        final String value = values.get(name);
        // Only an absent name takes the default. An empty string that was stored comes back as an
        // empty string.
        return value == null ? defaultValue : value;
    }

    private boolean getBoolean(final String name, final boolean defaultValue) {
        final String value = values.get(name);
        // Boolean.parseBoolean is true only for "true" in any letter case. Any other stored text,
        // such as "yes" or "1", reads false rather than taking the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public String getMyRoomType() {
        // An empty stored value is returned as is, not replaced by MY_ROOM_TYPE.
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
        // Both the name and the password must hold non-empty text. No default is consulted here,
        // unlike the getters.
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
        // The default is used only when the name is absent. Stored text that is not an integer,
        // such as "abc", makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(getString("xmppPort", String.valueOf(XMPP_REGISTER_PORT)));
    }

    public boolean isSelfSignedCertificateEnabled() {
        return getBoolean("selfSignedCertificateEnabled", SELF_SIGNED_CERTIFICATE_ENABLED);
    }

    public String getSipUserAgent() {
        return getString("sipUserAgent", null);
    }

    public int getXsiChannelHeartbeat() {
        // Parsed on every call, the same as the port: non-numeric stored text throws instead of
        // falling back.
        return Integer.parseInt(getString("xsiChannelHeartbeat", String.valueOf(XSI_CHANNEL_HEARTBEAT)));
    }

    public boolean isTestCallsEnabled() {
        return getBoolean("testCallsEnabled", TEST_CALLS_ENABLED);
    }

    public String getTestCallNumber() {
        return getString("testCallNumber", null);
    }

    public boolean isTransferEnabled() {
        return getBoolean("transferEnabled", TRANSFER_ENABLED);
    }

    public boolean isConferenceEnabled() {
        return getBoolean("conferenceEnabled", CONFERENCE_ENABLED);
    }

    public boolean isVoipShown() {
        return getBoolean("voipShown", VOIP_SHOWN);
    }

    public boolean isCallBackShown() {
        return getBoolean("callBackShown", CALL_BACK_SHOWN);
    }

    public boolean isExtendedCallControlWindowEnabled() {
        return getBoolean("extendedCallControlWindowEnabled", EXTENDED_CALL_CONTROL_WINDOW_ENABLED);
    }

    public boolean isCallThroughShown() {
        return getBoolean("callThroughShown", CALL_THROUGH_SHOWN);
    }

    public boolean isMobileShown() {
        return getBoolean("mobileShown", MOBILE_SHOWN);
    }

    public boolean isCallsCircuitSwitchedEnabled() {
        return getBoolean("callsCircuitSwitchedEnabled", CALLS_CS_ENABLED);
    }

    public String getVoicemailCenterNumber() {
        return getString("voicemailCenterNumber", null);
    }

    /**
     * "native-dialer": emergency numbers go to the phone's dialer; else the user is told.
     */
    public String getDialingBehavior() {
        return getString("dialingBehavior", null);
    }

    /**
     * The configuration's emergency numbers are a comma-separated list.
     */
    public boolean isEmergencyNumberFromConfig(final String number) {
        // Items are matched exactly as split: "911,112" contains "112". Spaces after a comma stay
        // part of the item, so "911, 112" holds " 112".
        return Arrays.asList(getString("emergencyNumbers", "").split(",")).contains(number);
    }

    public boolean isUpdateEmergencyLocationEnabled() {
        return getBoolean("updateEmergencyLocationEnabled", IS_UPDATE_EMERGENCY_LOCATION_ENABLED);
    }

    public boolean isChatTypingNotificationsEnabled() {
        return getBoolean("chatTypingNotificationsEnabled", CHAT_TYPING_NOTIFICATIONS_ENABLED);
    }

    /** @return the server of the guests' JIDs, or null */
    public String getGuestClientDomain() {
        return getString("guestClientDomain", null);
    }

    public String getSipUserName() {
        return getString("sipUserName", null);
    }

    public String getDomain() {
        return getString("domain", null);
    }

    public boolean isDirectorySearchEnabled() {
        return getBoolean("directorySearchEnabled", DIRECTORY_SEARCH_ENABLED);
    }

    public boolean isXsiCacheEnabled() {
        return getBoolean("xsiCacheEnabled", XSI_CACHE_ENABLED);
    }

    public int getXsiMinimalSearchStringLength() {
        // A stored non-numeric length throws NumberFormatException. The default applies only to a
        // missing name.
        return Integer.parseInt(getString("xsiMinimalSearchStringLength", String.valueOf(XSI_MIN_SEARCH_STRING_LENGTH)));
    }

    public int getXsiSearchDelay() {
        return Integer.parseInt(getString("xsiSearchDelay", String.valueOf(XSI_SEARCH_DELAY)));
    }

    /**
     * The directories that a search covers, each enabled by its own setting.
     */
    public List<SubDirectoryTypes> getXsiDirectorySources() {
        // The order is fixed at enterprise, group, personal, keeping only those enabled. With all
        // three disabled the list is empty.
        final List<SubDirectoryTypes> sources = new ArrayList<SubDirectoryTypes>();
        if (getBoolean("xsiSourceEnterpriseEnabled", XSI_SOURCE_ENTERPRISE_ENABLED)) {
            sources.add(SubDirectoryTypes.ENTERPRISE);
        }
        if (getBoolean("xsiSourceGroupCommonEnabled", XSI_SOURCE_GROUP_COMMON_ENABLED)) {
            sources.add(SubDirectoryTypes.GROUP);
        }
        if (getBoolean("xsiSourcePersonalEnabled", XSI_SOURCE_PERSONAL_ENABLED)) {
            sources.add(SubDirectoryTypes.PERSONAL);
        }
        return sources;
    }

    public boolean isAddCallLogToBuddiesEnabled() {
        return getBoolean("addCallLogToBuddiesEnabled", ADD_CALL_LOG_TO_BUDDIES_ENABLED);
    }

    /**
     * The main screen's tabs, contacts and call history, in their order: each tab's position is
     * the setting named after it ("contactsTabPosition", "historyTabPosition").
     */
    public List<OrderedTab> getOrderedTabs() {
        final List<OrderedTab> tabs = new ArrayList<OrderedTab>();
        // Exactly these two tabs are built, whatever other settings exist.
        for (final String name : new String[] { OrderedTab.CONTACTS_TAB_NAME, OrderedTab.HISTORY_TAB_NAME }) {
            final OrderedTab tab = new OrderedTab(name);
            // For example, "contacts" + "TabPosition" looks up "contactsTabPosition". Without that
            // setting the tab keeps the position OrderedTab starts with.
            final String position = values.get(name + "TabPosition");
            if (position != null) {
                // A non-numeric position throws NumberFormatException out of getOrderedTabs.
                tab.setPosition(Integer.parseInt(position));
            }
            tabs.add(tab);
        }
        // Ordering comes from OrderedTab's own comparison. Collections.sort is stable, so tabs
        // that compare equal stay contacts first, then history.
        Collections.sort(tabs);
        return tabs;
    }

    public boolean arePushNotificationsEnabled() {
        return getBoolean("pushNotificationsEnabled", PN_ENABLED);
    }

    public boolean areMWIEnabled() {
        return getBoolean("mwiEnabled", MWI_ENABLED);
    }

    public boolean isCallParkEnabled() {
        return getBoolean("callParkEnabled", CALL_PARK_ENABLED);
    }

    public boolean isCallPullEnabled() {
        return getBoolean("callPullEnabled", CALL_PULL_ENABLED);
    }

    public boolean isConfirmationDialogEnabled() {
        return getBoolean("confirmationDialogEnabled", CONFIRMATION_DIALOG_ENABLED);
    }

    public boolean isConfirmationDialogRecurring() {
        return getBoolean("confirmationDialogRecurring", CONFIRMATION_DIALOG_RECURRING);
    }

    public boolean shouldShowWarningDialogForEmergencyDialing() {
        // Falls back to a literal false, not to a constant of the defaults interface.
        return getBoolean("warningDialogForEmergencyDialing", false);
    }

    public boolean isEnableUpdateEmergencyLocationAtLogin() {
        return getBoolean("enableUpdateEmergencyLocationAtLogin", ENABLE_UPDATE_EMERGENCY_LOCATION_AT_LOGIN);
    }

    public boolean isUpdateEmergencyLocationRequired() {
        return getBoolean("updateEmergencyLocationRequired", UPDATE_EMERGENCY_LOCATION_REQUIRED);
    }

    public String getUpdateEmergencyLocationURL() {
        return getString("updateEmergencyLocationURL", null);
    }

    /** Seconds. */
    public int getUpdateEmergencyLocationVerificationTimeout() {
        // Missing gives the default. Non-numeric stored text throws NumberFormatException.
        return Integer.parseInt(getString("updateEmergencyLocationVerificationTimeout",
                String.valueOf(UPDATE_EMERGENCY_LOCATION_VERIFICATION_TIMEOUT)));
    }
}
