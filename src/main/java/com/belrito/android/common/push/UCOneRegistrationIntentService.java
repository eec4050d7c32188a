/*
 * Runs push-notification work for the client off the main thread: each recognised intent action
 * starts a new thread that registers, unregisters or allows shared call appearance termination.
 * Registration fetches a GCM token, registers it with the XSI server through the XsiManager held
 * by the push notifications manager, then subscribes the token to topics. A successful server
 * reply stores the token and registration id in shared preferences, disallows termination for the
 * device and turns off duplicate services. Those stored values later decide whether a refresh must
 * delete the old registration first, and what unregistering deletes. The outcome of registration
 * is reported to the connection manager as success or failure.
 */
package com.belrito.android.common.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xsicore.IXsiResultCallback;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiVariant;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.CommonFunction;
import com.xo.worktime.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Service used to register UCOne for push notification
 * The registration procedure is performed in a background thread, started from the onHandleIntent method
 * 
 */
public class UCOneRegistrationIntentService extends IntentService{

    private static final String TAG = Log.getTagClient(UCOneRegistrationIntentService.class);

    /**
     * Topic names that subscribeTopics prefixes with "/topics/"; with a single entry, each
     * registration makes one subscription.
     */
    private static final String[] TOPICS = {"global"};

    /*
     * Action used to register with GCM
     */
    public static final String ACTION_REGISTER = "action_register";

    /*
     * Action used to unregister with GCM
     */
    public static final String ACTION_UNREGISTER = "action_unregister";

    /*
     * Action used to handle shared call appearance INVITE
     */
    public static final String ACTION_ALLOW_TERMINATION = "action_allow_termination";

    /**
     * Event names sent to the server as the token's notification events; sendRegistrationToServer
     * always sends the three call events and adds MWI only when the configuration enables it.
     */
    private static final String NEW_TXT_MSG = "NEW_TXT_MSG";
    private static final String RNG_SPLSH = "RNG_SPLSH";
    private static final String CALL_STATUS_UPDATE = "CALL_UPD";
    private static final String INCOMING_CALL = "NEW_CALL";
    private static final String MWI = "MWI";
    /**
     * Platform name passed with each new registration request.
     */
    private static final String ANDROID = "Android";

    protected static final int HTTP_CONNECTION_TIMEOUT_MILLISECONDS = 15000;
    protected static final int HTTP_SOCKET_TIMEOUT_MILLISECONDS = 20000;

    /**
     * IntentService needs a no-argument constructor here; the tag is passed as the name for its
     * worker thread.
     */
    public UCOneRegistrationIntentService(){
        super(TAG);
    }

    /**
     * Performs the registration, deregistration or shared call appearance procedure depending on the action type
     * received from the intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // An action matching none of the three constants does nothing. Each handled action runs on
        // its own new thread, so onHandleIntent returns at once without waiting for the work.
        String action = intent.getAction();
        if(ACTION_REGISTER.equals(action)){
            new Thread() {
                public void run() {
                    refreshToken();
                }
            }.
            start();
        }else if (ACTION_UNREGISTER.equals(action)) {
            new Thread() {
                public void run() {
                    unregister();
                }
            }.
            start();
        }else if (ACTION_ALLOW_TERMINATION.equals(action)) {
            new Thread() {
                public void run() {
                    // True asks the server to allow termination; a successful registration calls
                    // the same method with false.
                    handleSharedCallAppearance(true);
                }
            }.
            start();
        }
    }

    private void unregister() {
        try {
            // In order to unregister, a XsiManager instance is used.
            // To ensure that there are no other threads using this object at the same time,
            // the following approach is used:
            // - obtain a reference to the current XsiManager instance
            // - clear existing reference from PushNotificationsManager
            // - use the obtained reference for the unregistration process
            // - call release() once the process has ended
            final XsiManager manager = ClientCommonApplication.getInstance().getPushNotificationsManager().getXsiManager();
            ClientCommonApplication.getInstance().getPushNotificationsManager().clearXsiManager();
            String currentRegistrationId = UCSharedPreference.getRegistrationId();
            // Only null skips the server call; an empty stored id is still sent to
            // deletePushNotificationRegistration.
            if (currentRegistrationId == null) {
                // no registration id: we only need to clear the current token and release the manager
                UCSharedPreference.setToken(null);
                manager.release();
                return;
            }
            manager.deletePushNotificationRegistration(currentRegistrationId, null, new IXsiResultCallback() {
                @Override
                public void onRequestFinished(int code, XsiVariant data) {
                    // The token is cleared whatever the result, while the registration id survives
                    // a failed delete, so a later refreshToken finds a stored id with a null
                    // token, sees them differ, and deletes the old registration before registering
                    // again.
                    UCSharedPreference.setToken(null);
                    if (code == IXsiResultCallback.CODE_SUCCESS) {
                        // if deleting the push notification token was successful, we need clear the current registration id from shared preferences
                        UCSharedPreference.setRegistrationId(null);
                    }
                    // Release happens inside the asynchronous reply, so the manager stays alive
                    // until the delete request has finished.
                    manager.release();
                    Log.d(TAG, "Code: " + code + "--->" + data);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "sendDeregistrationToServer failed.", e);
        }
    }

    private void refreshToken(){
        // A null or empty stored id means no server registration is recorded, so a fresh
        // registration is made; otherwise the current GCM token is compared with the stored one.
        String registrationId = UCSharedPreference.getRegistrationId();
        if (TextUtils.isEmpty(registrationId)) {
            register();
        }
        else {
            // check if current token is still valid
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                final String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
                final String currentToken = UCSharedPreference.getToken();
                // When the tokens match, nothing more is done and the existing registration is
                // kept. A changed token, or a stored token of null, triggers deletion of the old
                // registration and a new register from the callback.
                if (!token.equals(currentToken)) {
                    final XsiManager manager = ClientCommonApplication.getInstance().getPushNotificationsManager().getXsiManager();
                    manager.deletePushNotificationRegistration(registrationId, null, new IXsiResultCallback() {
                        @Override
                        public void onRequestFinished(int code, XsiVariant data) {
                            // Both stored values are cleared before register runs, so a failed
                            // register leaves neither an old token nor an old id behind.
                            UCSharedPreference.setToken(null);
                            UCSharedPreference.setRegistrationId(null);
                            Log.d(TAG, "Code: " + code + "--->" + data);
                            // register with the new token even if the old one couldn't be deregistered
                            register();
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "sendDeregistrationToServer failed.", e);
            }
        }
    }

    private void register(){
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // The sender id comes from resources; the token is requested again here even when
            // refreshToken has already fetched one.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Log.i(TAG, "GCM Registration Token: " + token);

            // The server request completes asynchronously, so topic subscription runs without
            // waiting for its reply.
            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);
        } catch (Exception e) {
            // A failure in fetching the token, starting the server request or subscribing to
            // topics is reported to the connection manager as a failed registration.
            Log.e(TAG, "Failed to complete token refresh", e);
            ClientCommonApplication.getInstance().getConnectionManager().onPNRegisterFailed();
        }
    }

    private void handleSharedCallAppearance(final boolean allowTermination) {
        try {
            // get the device
            ClientCommonApplication client = ClientCommonApplication.getInstance();
            XsiRequestManager xsiRequestManager = client.getXsiRequestManager();
            // Without access devices there is no line port to act on, so the method returns
            // without any server call.
            ArrayList<AccessDevice> accessDevices = xsiRequestManager.getAccessDevices();
            if (accessDevices == null || accessDevices.isEmpty()) {
                return;
            }

            AccessDevice device = null;

            for (AccessDevice accessDevice : accessDevices) {
                // The first device matching this client's form factor is used: a tablet client
                // looks for a tablet device, any other client for a mobile one.
                if ((client.isTablet() && accessDevice.isDeviceTablet(UCBuildTimeProperties.DEVICE_TYPE_TABLET))
                    || (!client.isTablet() && accessDevice.isDeviceMobile(UCBuildTimeProperties.DEVICE_TYPE_MOBILE))) {
                    device = accessDevice;
                    break;
                }
            }

            if(device == null){
                return;
            }

            final XsiManager manager = ClientCommonApplication.getInstance().getPushNotificationsManager().getXsiManager();
            // The result is only logged; neither outcome changes stored state.
            manager.allowTermination(device.getDeviceLinePort(), allowTermination, new IXsiResultCallback() {
                @Override
                public void onRequestFinished(int code, XsiVariant data) {
                    Log.d(TAG, "handleSharedCallAppearanceCode: " + code + "--->" + data);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle SharedCallAppearance", e);
        }
    }

    private void handleBWServices(){
        ClientCommonApplication clientCommonApplication = ClientCommonApplication.getInstance();
        // Without an own phone number there is nothing to look duplicate services up by, so the
        // method returns and no toast is shown.
        String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber(clientCommonApplication);
        if(TextUtils.isEmpty(ownPhoneNumber)){
            return;
        }
        boolean bwaDisabled = false;
        boolean bwmDisabled = false;
        XsiRequestManager xsiRequestManager = clientCommonApplication.getXsiRequestManager();

        try {
            // Each service is handled in its own try, so an XsiException on the mobility one still
            // lets the anywhere one be checked; each flag is set only after its put request
            // returned without throwing.
            BroadWorksMobilityData currentBWMData = PushNotificationUtils.getDuplicateBWMData(ownPhoneNumber);
            if(currentBWMData != null && currentBWMData.isActive()){
                boolean broadworksVersionAbove20 = CallSettings.getInstance().isBroadWorksVersionAbove20();
                // The active flag is changed on the fetched object, then the whole object is sent
                // back to the server.
                currentBWMData.setActive(false);
                xsiRequestManager.putBroadWorksMobilityServicesRequest(currentBWMData, broadworksVersionAbove20);
                bwmDisabled = true;
            }
        } catch (XsiException e) {
            Log.e(TAG, "Can't handle mobility data", e);
        }

        try {
            BroadWorksAnywhereLocData currentBWALocation = PushNotificationUtils.getDuplicateBWALocation(ownPhoneNumber);
            if(currentBWALocation != null && currentBWALocation.isActive()){
                currentBWALocation.setActive(false);
                xsiRequestManager.putBroadWorksAnywhereLocServicesRequest(currentBWALocation.getTelephoneNumber(), currentBWALocation);
                bwaDisabled = true;
            }
        } catch (XsiException e) {
            Log.e(TAG, "Can't handle anywhere data", e);
        }

        // At most one toast is shown. Both flags true select the combined message, otherwise the
        // message for the one service disabled, and nothing is shown when neither was. Each catch
        // falls back to the unformatted string if formatting with the service names throws.
        if (bwaDisabled && bwmDisabled) {
            try {
                BackgroundToast.show(this, getString(R.string.push_notification_disable_both,
                        getString(R.string.callsettings_broadworks_anywhere),
                        getString(R.string.callsettings_broadworks_mobility)));
            } catch (Exception e) {
                BackgroundToast.show(this, getString(R.string.push_notification_disable_both));
            }
        } else if (bwaDisabled) {
            try {
                BackgroundToast.show(this, getString(R.string.push_notification_disable_bwa,
                        getString(R.string.callsettings_broadworks_anywhere)));
            } catch (Exception e) {
                BackgroundToast.show(this, getString(R.string.push_notification_disable_bwa));
            }
        } else if (bwmDisabled) {
            try {
                BackgroundToast.show(this, getString(R.string.push_notification_disable_bwm,
                        getString(R.string.callsettings_broadworks_mobility)));
            } catch (Exception e) {
                BackgroundToast.show(this, getString(R.string.push_notification_disable_bwm));
            }
        }
    }

    /**
     * Registers the token for push notifications with the XSI server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(final String token) throws Exception{
        XsiManager.PushNotificationToken pushNotificationToken = new XsiManager.PushNotificationToken();
        ArrayList<String> notificationEvents = new ArrayList<String>();

        // Example: with MWI enabled the events are NEW_CALL, CALL_UPD, RNG_SPLSH and MWI;
        // otherwise only the first three are sent.
        notificationEvents.addAll(Arrays.asList(INCOMING_CALL, CALL_STATUS_UPDATE, RNG_SPLSH));

        if (ClientCommonApplication.getInstance().getUCConfiguration().areMWIEnabled()) {
            notificationEvents.add(MWI);
        }

        pushNotificationToken.m_name = token;
        pushNotificationToken.m_notificationEvents = notificationEvents;
        // The server call takes an array, here holding the single token built above.
        final XsiManager.PushNotificationToken[] notificationTokens = {pushNotificationToken};

        final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        final String appVersion =  pInfo.versionName;
        final String appId = pInfo.packageName;
        // for android platform we will generate a registration id using the package name
        final String registrationId = CommonFunction.generateRegistrationId(appId);
        // The SDK level is sent as a decimal string, for example 23 becomes "23".
        final String platformVersion = "" + Build.VERSION.SDK_INT;
        final XsiManager manager = ClientCommonApplication.getInstance().getPushNotificationsManager().getXsiManager();
        manager.newPushNotificationRegistration(appId, appVersion, registrationId, ANDROID, platformVersion, notificationTokens, new IXsiResultCallback() {
            @Override
            public void onRequestFinished(final int code, XsiVariant data) {
                // Token and id are stored only on success, and before the follow-up steps, so a
                // later refresh or unregister can find them. After storing, termination is
                // disallowed for the device and duplicate services are turned off before success
                // is reported; any other code reports failure and stores nothing.
                if (code == IXsiResultCallback.CODE_SUCCESS) {
                    // persist the push notification token and the id on the client if the operation was successful
                    UCSharedPreference.setToken(token);
                    UCSharedPreference.setRegistrationId(registrationId);
                    handleSharedCallAppearance(false);
                    handleBWServices();
                    ClientCommonApplication.getInstance().getConnectionManager().onPNRegisterSuccessful();
                } else {
                    ClientCommonApplication.getInstance().getConnectionManager().onPNRegisterFailed();
                }
                Log.d(TAG, "Code: " + code + "--->" + data);
            }
        });
    }


    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            // Topic paths are built as "/topics/" plus the name, for example "/topics/global".
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
