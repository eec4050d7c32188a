/*
 * Collects fallback values for the UC configuration as interface constants, loosely grouped by
 * feature: XSI search and directory sources, XMPP connection and chat, calls and forwarding, the
 * BW_ANYWHERE and BW_MOBILITY visibility flags, network restrictions and emergency location. Every
 * field is implicitly public static final and a compile-time constant, so the compiler copies each
 * value into the classes that read it. A changed value takes effect only in classes recompiled
 * against it.
 */
package com.belrito.android.common.configuration;

/**
 * Defaults for UC configuration.
 */
@SuppressWarnings({"PMD.TooManyFields", "checkstyle:MagicNumber"})
public interface UCConfigurationDefaults {
    // Only the search delay, minimum length and heartbeat values in this XSI group are numeric;
    // transfer, conference and cache default to false.
    int XSI_SEARCH_DELAY = 1500;
    int XSI_MIN_SEARCH_STRING_LENGTH = 3;
    boolean XSI_TRANSFER_CALL_ENABLED = false;
    boolean XSI_CONFERENCE_CALL_ENABLED = false;
    int XSI_CHANNEL_HEARTBEAT = 10000;
    boolean XSI_CACHE_ENABLED = false;
    // Of the XMPP connection flags, SASL, SRV and SSL default to on, while security level and
    // auto-subscribe default to off.
    boolean XMPP_SASL_ENABLED = true;
    boolean XMPP_SRV_ENABLED = true;
    boolean XMPP_SSL_ENABLED = true;
    boolean XMPP_SECURITY_LEVEL_ENABLED = false;
    boolean XMPP_AUTO_SUBSCRIBE_ENABLED = false;
    // 5222 is the standard XMPP client-to-server port.
    int XMPP_REGISTER_PORT = 5222;
    boolean VOIP_SHOWN = true;
    boolean VIDEO_ENABLED = true;
    boolean TRANSFER_TO_CS_ENABLED = false;
    boolean TRANSFER_ENABLED = true;
    boolean TEST_CALLS_ADD_REMOVE_VIDEO_ENABLED = false;
    boolean TEST_CALLS_ENABLED = false;
    boolean SIM_RING_PERSONAL_SHOWN = true;
    boolean SELF_SIGNED_CERTIFICATE_ENABLED = false;
    boolean SECURITY_CLASSIFICATION_ENABLED = false;
    int ROOM_HISTORY_SIZE = 10;
    boolean ROOMS_ENABLED = true;
    boolean REMOTE_OFFICE_SHOWN = true;
    boolean RCS_TEL_URI_ENABLED = false;
    boolean PROJECT_ROOMS_ENABLED = false;
    boolean PREVENT_DUPLICATION_ENABLED = false;
    boolean PRESENCE_RULES_ENABLED = false;
    boolean PANI_ENABLED = false;
    boolean MY_ROOM_ENABLED = true;
    boolean MWI_ENABLED = true;
    boolean MOBILE_SHOWN = true;
    boolean MMTEL_ENABLED = false;
    boolean IS_SCREEN_SHARING_ENABLED = false;
    boolean IS_EMERGENCY_VOIP_CALL_SUGGESTION_ENABLED = false;
    boolean IS_UPDATE_EMERGENCY_LOCATION_ENABLED = false;
    boolean IS_BASIC_AUTH_ENABLED = false;
    boolean GUEST_CLIENT_ENABLED = false;
    boolean GUEST_CLIENT_AUTOACCEPT_ENABLED = false;
    boolean GROUP_CHAT_ENABLED = true;
    // Written as the product 2 * 60 * 1000, which the compiler folds to the int 120000.
    int GPS_LOCATION_UPDATE_INTERVAL = 2 * 60 * 1000;
    boolean EXTENDED_CALL_CONTROL_WINDOW_ENABLED = false;
    boolean EXTENDED_CALL_CONTROL_ENABLED = true;
    String MY_ROOM_TYPE = "meetme";
    String MY_ROOM_MEDIA_TYPE = "audio";
    String MY_ROOM_BRIDGE = "";
    String MY_ROOM_CONFERENCE_TITLE = "MyRoom";
    boolean DNS_ENABLED = false;
    boolean DND_SHOWN = true;
    boolean DIRECTORY_SEARCH_ENABLED = true;
    boolean DIRECTORY_INTEGRATION_ENABLED = true;
    boolean DEFAULT_CALL_TYPE_SHOWN = true;
    boolean CREATE_PROJECT_ROOMS = true;
    String CONTACT_CARD_SYNC_FROM = "automatic";
    boolean CONNECTED_LINE_IDENTIFICATION_RESTRICTION_SHOWN = true;
    boolean CONNECTED_LINE_IDENTIFICATION_PRESENTATION_SHOWN = true;
    boolean CONFIRMATION_DIALOG_RECURRING = false;
    boolean CONFIRMATION_DIALOG_ENABLED = false;
    boolean CONFERENCE_ENABLED = true;
    String CHAT_TYPE = "xmpp";
    boolean CHAT_TYPING_NOTIFICATIONS_ENABLED = false;
    boolean CHAT_ENABLED = true;
    boolean CALL_WAITING_SHOWN = false;
    boolean CALL_THROUGH_SHOWN = true;
    boolean CALL_RECORDING_ENABLED = false;
    boolean CALL_PULL_ENABLED = true;
    boolean CALL_PARK_ENABLED = false;
    // Each call-forwarding variant (always, busy, no answer, not reachable) has its own visibility
    // flag, and all four default to shown.
    boolean CALL_FORWARDING_NOT_REACHABLE_SHOWN = true;
    boolean CALL_FORWARDING_NO_ANSWER_SHOWN = true;
    boolean CALL_FORWARDING_BUSY_SHOWN = true;
    boolean CALL_FORWARDING_ALWAYS_SHOWN = true;
    boolean CALL_BACK_SHOWN = true;
    boolean CALLS_CS_ENABLED = true;
    boolean CALLING_LINE_ID_DELIVERY_BLOCKING_SHOWN = true;
    boolean BW_MOBILITY_SHOWN = true;
    boolean BW_MOBILITY_PHONES_TO_RING_SHOWN = true;
    boolean BW_MOBILITY_GROUP_PAGING_CALLS_SHOWN = true;
    boolean BW_MOBILITY_DIVERSION_INHIBITOR_SHOWN = true;
    boolean BW_MOBILITY_CLICK_TO_DIAL_CALLS_SHOWN = true;
    boolean BW_MOBILITY_CALL_CONTROL_SHOWN = true;
    boolean BW_MOBILITY_ANSWER_CONFIRMATION_SHOWN = true;
    // These settings pair a _SHOWN flag with an _ENABLED or _MANDATORY value, so a control can
    // default to visible while its feature defaults to off, as with the diversion inhibitor and
    // call control.
    boolean BW_ANYWHERE_SHOWN = true;
    boolean BW_ANYWHERE_MANDATORY = false;
    boolean BW_ANYWHERE_DIVERSION_INHIBITOR_SHOWN = true;
    boolean BW_ANYWHERE_DIVERSION_INHIBITOR_ENABLED = false;
    boolean BW_ANYWHERE_DESCRIPTION_SHOWN = true;
    boolean BW_ANYWHERE_CONFIRMATION_ENABLED = false;
    boolean BW_ANYWHERE_CALL_CONTROL_SHOWN = true;
    boolean BW_ANYWHERE_CALL_CONTROL_ENABLED = false;
    boolean BW_ANYWHERE_ANSWER_CONFIRMATION_SHOWN = true;
    boolean AUTODETECT_MY_ROOM_CONFERENCE = false;
    boolean ALWAYS_ASK_SHOWN = true;
    // Of the four XSI directory sources, only the enterprise source defaults to enabled.
    boolean XSI_SOURCE_PERSONAL_ENABLED = false;
    boolean XSI_SOURCE_GROUP_COMMON_ENABLED = false;
    boolean XSI_SOURCE_ENTERPRISE_COMMON_ENABLED = false;
    boolean XSI_SOURCE_ENTERPRISE_ENABLED = true;
    boolean AUDIO_ENABLED = true;
    boolean ADD_CALL_LOG_TO_BUDDIES_ENABLED = false;
    boolean NETWORK_RESTRICTIONS_ENABLED = false;
    // The three restriction codes are the distinct ints 1, 2 and 3. NETWORK_RESTRICTIONS_SIP and
    // NETWORK_RESTRICTIONS_XMPP below both default to 1, the same value as
    // NETWORK_RESTRICTION_NONE.
    int NETWORK_RESTRICTION_NONE = 1;
    int NETWORK_RESTRICTION_WIFI = 2;
    int NETWORK_RESTRICTION_3G = 3;
    boolean NETWORK_RESTRICTIONS_EDITABLE = false;
    String CALL_LOGS_TYPE = "xsi";
    int NETWORK_RESTRICTIONS_SIP = 1;
    int NETWORK_RESTRICTIONS_XMPP = 1;
    boolean CALL_LOGS_ENABLED = true;
    boolean UPDATE_EMERGENCY_LOCATION_REQUIRED = false;
    boolean ENABLE_UPDATE_EMERGENCY_LOCATION_AT_LOGIN = false;
    boolean ENABLE_UPDATE_LOCATION_AT_WILL = false;
    // The emergency location flags all default to false; only this timeout of 900 and the
    // recurrence string "always" carry values other than off.
    int UPDATE_EMERGENCY_LOCATION_VERIFICATION_TIMEOUT = 900;
    String UPDATE_EMERGENCY_LOCATION_RECURRING = "always";
    boolean USE_DOMAIN_FOR_SSL_VALIDATION = false;
    boolean PN_ENABLED = false;
    boolean PN_DECLINE_ENABLED = false;
    boolean PERSONAL_ASSISTANT_SHOWN = false;
    boolean WELCOME_DIALOG_ENABLED = false;
    boolean XMPP_CHAT_RECORDING_ENABLED = false;
    // The only long constant here, so assigning it to an int needs an explicit cast.
    long VCARD_UPDATE_INTERVAL = 0;
}
