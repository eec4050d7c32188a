package com.belrito.xsicore;

import java.util.ArrayList;
import java.util.List;

/**
 * Main class provides interface to make requests to the server and receive responses (request/response apis) and get
 * event notifications from the server.
 */
public class XsiManager {

    /* Event channel status */
    public static final int ECS_NOT_INITIALIZED = 0;
    /**
     * Values returned by getEventChannelStatus.
     */
    public static final int ECS_INITIALIZING = 1;
    public static final int ECS_INITIALIZED = 2;

    /**
     * Constructor
     * @param settings main initialization data for the object
     * @throws Exception if the native instance can't be initialized
     */
    public XsiManager(final XsiSettings settings) throws  Exception{
        // A false result from the native side turns into an exception, so a constructed object
        // always has an initialized native instance.
        if (!initInstance(settings)) {
            throw  new Exception("Can't initilize the XsiManager");
        }
    }

    /**
     * Stub function for debugging purposes
     */
    public static void debugHelper() {
    }

    /**
     * New call.
     * @param callback request processing is async and result should be received from the callback
     * @return false in the case if immediate error to continue the call, true otherwise
     */
    public native boolean newCall(final String fromAddress, final String toAddress, final String accountingCode,
                                  final String correlatorId, final String personality, final String network, final String callType,
                                  final IXsiResultCallback callback);

    /**
     * Put specified call on hold
     * @param callId call id obtained from XSI interface in the main call state
     * @param callback request processing is async and result should be received from the callback
     * @return false in the case if immediate error to continue the call, true otherwise
     */
    public native boolean hold(final String callId, final IXsiResultCallback callback);

    /**
     * Release the call with a specified id
     *
     * @param callId call id obtained from XSI interface in the main call state
     * @param isEmergencyCall whether the call is an emergency call
     * @param networkFacilityCode code passed with the release request
     * @param callback request processing is async and result should be received from the callback
     * @return false in the case if immediate error to continue the call, true otherwise
     */
    public native boolean releaseCall(final String callId, final boolean isEmergencyCall, final int networkFacilityCode,
                                      final IXsiResultCallback callback);

    /**
     *
     * @param callId ID of the call to be retrieved
     * @param callback request processing is async and result should be received from the callback
     */
    public native boolean callRetrieve(final String callId, final String accountingCode, final IXsiResultCallback callback);

    /**
     *
     * @param callback to be called on completion
     * @return  true if application can continue with the result, false - fatal error occurred
     */
    public native boolean getCalls(final IXsiResultCallback callback);

    /**
     * Performs setting of the "allow" options for a call with the given ID
     * @param callId Call ID obtained from XSI interface in the main call state
     * @param allowValue value to be assigned for the given option
     * @param callback for the result notification
     */
    public native boolean allowTermination(String callId, boolean allowValue, IXsiResultCallback callback);

    /**
     * Blind transfer
     * @param callID                        specifies call idientifier
     * @param targetID                      specifies ID of the target device
     * @param includeCallingAddressInITP    whether to include the calling address
     * @param callback for the result notofication
     */
    public native boolean blindTransfer(String callID, String targetID, boolean includeCallingAddressInITP, IXsiResultCallback callback);

    /**
     * Consult transfer
     * @param primaryCallID specifies Primary Call ID
     * @param secondaryCallID specifies Secondary Call ID
     * @param callback for the result notofication
     */
    public native boolean consultTransfer(String primaryCallID, String secondaryCallID, IXsiResultCallback callback);

    /**
     *  Talk
     *  @param callID   ID of the call
     *  @param callback for invoking the callback once the response is received
     */
    public native boolean talk(String callID, IXsiResultCallback callback);

    /**
     * Requests details of the call with the given ID
     * @param callID        Call ID obtained from XSI interface
     * @param retrieveDetails bool value indicates request for extra details
     * @param callback    for the result notification
     */
    public native boolean getCallDetails(String callID, boolean retrieveDetails, IXsiResultCallback callback);

    /**
     * Starts a new conference
     * @param participants  participants list
     * @callback request processing is async and result should be received from the callback
     */
    public native boolean startConference(String[] participants, IXsiResultCallback callback);

    /**
     * Request for conference details
     * @callback callback to be called on completion
     * @return  true if application can continue with the result, false - fatal error occurred
     */
    public native boolean retrieveConferenceDetails(IXsiResultCallback callback);

    /**
     * Put the conference on hold
     * @param callback to be called on completion
     * @return  true if application can continue with the result, false - fatal error occurred
     */
    public native boolean holdConference(IXsiResultCallback callback);

    /**
     * Resume the held conference
     * @param callback to be called on completion
     * @return  true if application can continue with the result, false - fatal error occurred
     */
    public native boolean unholdConference(IXsiResultCallback callback);

    /**
     * End conference. Terminates conference
     * @callback callback to be called on completion
     * @return  true if application can continue with the result, false - fatal error occurred
     */
    public native boolean endConference(IXsiResultCallback callback);

    /**
     * Adds new participant to an active conference
     * @param participantsXml participant details
     * @callback callback to be called on completion
     * @return  true if application can continue with the result, false - fatal error occurred
     */
    public native boolean addParticipantToConference(String participantsXml, IXsiResultCallback callback);

    /**
     * Retrieves participant list for a room
     * @param roomId room id
     * @callback callback to return result
     * @return  true if application can continue with the result, false - fatal error occurred
     */
    public native boolean retrieveRoomParticipants(String roomId, IXsiResultCallback callback);

    /**
     * Removes participant from room
     * @participantId id of the participant to be removed
     * @roomId room id to remove specified participant from
     * @callback callback to be called on completion
     * @return  true if application can continue with the result, false - fatal error occurred
     */
    public native boolean removeParticipantFromRoom(String participantId, String roomId, IXsiResultCallback callback);

    /**
     * Remove all participants from specified room
     * @roomId room id to remove all participants from
     * @callback callback to be called on completion
     * @return  true if application can continue with the result, false - fatal error occurred
     */
    public native boolean removeRoomParticipants(String roomId, IXsiResultCallback callback);

    /**
     * Park retrieve call
     * @param userID        specifies user ID retrieving a cal
     * @param parkServer    specifies Park Server where a call is parked
     * @param parkDevice    specifies Park Address of the client on which the call is to be retrieved
     * @param callback      callback to return result
     * @return  true if application can continue with the result, false - fatal error occurred
     */
    public native boolean parkRetrieve(String userID, String parkServer, String parkDevice, IXsiResultCallback callback);

    /**
     * @param callback obtains location if successful
     */
    public native boolean getPrimaryOrSharedCallAppearanceLocation(String primaryOrShared,
                                                                   IXsiResultCallback callback);

    /**
     *  Get all action versions
     *  @param callback for the result notification
     *  @return  true result has succeeded and callback receieves response, false - fatal error occurred
     */
    public native boolean getActionVersions(IXsiResultCallback callback);

    /**
     * Releases the object. After this call the object should not be used any more
     */
    public native void release();

    /**
     * Setting network available to let the object know that some of the functions can be called
     */
    public native void networkAvailable();

    /**
     * Setting network unavailable, should be used as the opposite to {@link #networkAvailable()}
     */
    public native void networkUnavailable();

    /**
     * Registers a callback for the event channel notifications
     * @param eventCallback event callback itself
     */
    public native void registerEventChannelCallback(final IXsiEventCallback eventCallback);

    /**
     * Unregister callback
     * @param eventCallback event callback to be detached from the notification stream
     */
    public native void unregisterEventChannelCallback(final IXsiEventCallback eventCallback);

    /**
     * Registers event package according to the provided
     * event package id
     * @param code     package id
     * @return         registered or not
     */
    public native boolean registerForEventPackage(final int code);

    /**
     * Unregister event package
     * @param code package id
     * @return     true if unregistered
     */
    public native boolean unregisterForEventPackage(final int code);

    /**
     * Checks if particular event package is currently registered
     * @param code the code
     * @return     true if registered
     */
    public native boolean isEventPackageRegistered(final int code);

    /**
     * Returns event channel status, one of
     * {@link #ECS_INITIALIZED}, {@link #ECS_INITIALIZING}, {@link #ECS_NOT_INITIALIZED}
     * @return    event channel status
     */
    public native int getEventChannelStatus();

    /**
     * Native side of push registration. tokenNames[i] pairs with the i-th null-terminated group in
     * notificationEvents.
     */
    private native boolean newPushNotificationRegistration(final String applicationId, final String applicationVersion,
                                                          final String deviceToken, final String devicePlatformType,
                                                          final String platformVersion, final Object[] tokenNames,
                                                          final Object[] notificationEvents, final IXsiResultCallback callback);

    public native boolean deletePushNotificationRegistration(final String registrationId, final String applicationId,
                                                             final IXsiResultCallback callback);



    /**
     *  A helper class to generate notifications set from the token
     */
    public static class PushNotificationToken {
        public String m_name;
        public List<String> m_notificationEvents;

        public PushNotificationToken() {

        }
        public PushNotificationToken(final String name, final List<String> notificationEvents) {
            m_name = name;
            m_notificationEvents = notificationEvents;
        }
    }

    /**
     * Flattens the tokens for the native call. Returns false without calling native code when the
     * array is null or empty, and each token's m_notificationEvents must be non-null.
     */
    public boolean newPushNotificationRegistration(final String applicationId, final String applicationVersion,
                                                          final String deviceToken, final String devicePlatformType,
                                                          final String platformVersion, final PushNotificationToken[] notificationTokens,
                                                          final IXsiResultCallback callback) {
        boolean result = false;
        if (null != notificationTokens && notificationTokens.length > 0) {
            final ArrayList<String> tokenNames = new ArrayList<String>();
            final ArrayList<String> notificationEvents = new ArrayList<String>();

            // For example, tokens A{e1, e2} and B{e3} give names [A, B] and events [e1, e2, null,
            // e3, null].
            for (int i = 0; i < notificationTokens.length; ++i) {
                tokenNames.add(notificationTokens[i].m_name);
                notificationEvents.addAll(notificationTokens[i].m_notificationEvents);
                // null terminates the events of each token
                notificationEvents.add(null);
            }

            result = newPushNotificationRegistration(applicationId, applicationVersion,
                deviceToken, devicePlatformType, platformVersion,
                tokenNames.toArray(), notificationEvents.toArray(),
                callback);
        }

        return result;
    }

    /**
     * Initializes the native instance of the object.
     * @param settings main setting for the object
     * @return true if successful
     */
    private native boolean initInstance(final XsiSettings settings);
    /**
     * Holds the native instance for the native methods. Java code here never reads or writes it.
     */
    private long m_handle;

    static {
        // The library must be loaded before any native method runs. Creating an XsiVariant
        // triggers its static nativeInit after the load.
        System.loadLibrary("XSI");
        // make sure XsiVariant's native part is initialized
        new XsiVariant();
    }
}
