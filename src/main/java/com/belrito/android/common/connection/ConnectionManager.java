/*
 * Drives sign-in and sign-out across three channels: XSI web requests, SIP through the native JNI
 * manager, and XMPP. It also handles push-notification registration and reacts to changes in
 * network connectivity. login runs on a background thread. It may first restore stored settings,
 * then fetches call settings and access devices over XSI and downloads the configuration. After
 * that it either asks listeners for permissions or an emergency confirmation, or starts SIP, XMPP
 * and XSI directly. Each channel keeps a volatile state that its callbacks update, and
 * verifyLoginCompleted and verifyLogoutCompleted act only once no channel is still waiting. After
 * login, a ReconnectThread polls with growing intervals, and a NetworkReceiver tells SIP, XMPP and
 * the XSI call manager about network switches.
 */
package com.belrito.android.common.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.jni.SipConnectionJniCallbacks;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.push.UCOneRegistrationIntentService;
import com.belrito.android.common.utils.DeviceUtils;
import com.belrito.android.service.WiFiWakeService;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.call911.Call911;
import com.belrito.call911.Call911Configuration;
import com.belrito.call911.ICall911EventsListener;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.CommonFunction;
import com.welmelin.android.common.util.ContextUtils;
import com.xo.worktime.R;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.xbill.DNS.ResolverConfig;

/**
 * Manager for the login/logout process and network connectivity changes.
 */
public class ConnectionManager implements XMPPConnectionListener, SipConnectionJniCallbacks, ICall911EventsListener {

    private static final String TAG = Log.getTagClient(ConnectionManager.class);

    /**
     * Ongoing login sequance
     */
    public static final int PENDING_LOGIN = 0;
    /**
     * Should notifyLoginSuccess.
     */
    public static final int FULL_LOGIN = 1;
    /**
     * Login that first applies the call settings and configuration stored by an earlier session,
     * so SIP can start before the XSI round trip finishes.
     */
    public static final int QUICK_LOGIN = 2;
    /**
     * Set once a quick login has started SIP with stored configuration. initSIP then only pushes
     * updated configuration to the native layer, and onConnected reports login success as soon as
     * SIP registers.
     */
    public static final int QUICK_LOGIN_INIT_SIP = 3;
    /**
     * Set by onConnected after that early success report. verifyLoginCompleted notifies success
     * only for FULL_LOGIN, so listeners are not told a second time.
     */
    public static final int COMPLETED_QUICK_LOGIN = 4;

    private ClientCommonApplication app;
    /**
     * Looked up once, when the class loads, through the application singleton, so that instance
     * must exist before this class is first touched. Every network query below reads the active
     * network from it.
     */
    private static ConnectivityManager cm = (ConnectivityManager) ClientCommonApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Makes notifyUI report a lost connection only once. onConnected and logout reset it.
     */
    private boolean isConnectionLostNotified;

    /**
     * Copy-on-write lists let callbacks on several threads iterate a snapshot while listeners are
     * added or removed. The login list is also locked on itself around additions and
     * notifications.
     */
    private CopyOnWriteArrayList<ConnectionEventListener> connectionEventListeners = new CopyOnWriteArrayList<ConnectionEventListener>();
    private CopyOnWriteArrayList<LoginEventsListener> loginListeners = new CopyOnWriteArrayList<LoginEventsListener>();
    /**
     * A new receiver is created on each login. It is registered only when verifyLoginCompleted
     * succeeds and unregistered when SIP reports the logout result. loginSIP dereferences it, so
     * login must have run first.
     */
    private NetworkReceiver networkReceiver;

    /**
     * State values are only ever compared for equality, so their numbers carry no order. The XSI
     * state uses only the waiting, connected and disconnected values, and the two SINGLE states
     * are used only for XMPP.
     */
    private static final int STATE_WAITING_LOGIN_RESULT = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_DISCONNECTED = 3;
    private static final int STATE_RECONNECTING = 5;
    private static final int STATE_WAITING_LOGOUT_RESULT = 7;
    private static final int STATE_SINGLE_CONNECT = 9;
    private static final int STATE_SINGLE_DISCONNECT = 11;

    /**
     * Volatile because the login thread, the SIP and XMPP callbacks, the reconnect thread and the
     * network thread all write these fields.
     */
    private volatile int xsiState = STATE_DISCONNECTED;
    private volatile int sipState = STATE_DISCONNECTED;
    private volatile int xmppState = STATE_DISCONNECTED;
    /**
     * Not part of isLoggingIn or of either verify gate. Push registration is tracked separately
     * and only retried by the reconnect thread.
     */
    private volatile int pnState = STATE_DISCONNECTED;
    /**
     * Reset to PENDING_LOGIN each time verifyLoginCompleted gets past its gate. SIP callbacks may
     * force it to FULL_LOGIN, which makes failures and success reach listeners.
     */
    private volatile int loginType = PENDING_LOGIN;

    /**
     * Non-null only while a reconnect loop runs. It is read and replaced only inside the
     * synchronized start and stop methods.
     */
    private ReconnectThread reconnectThread;
    /**
     * Cleared before each native SIP init and by any SIP failure except cause 2. Set when SIP
     * connects or when a login attempt ends with a disconnect or lost connection. Reconnection
     * after login starts only when it is true.
     */
    private boolean hasValidCredentials;
    /**
     * Set by cancelLogin(listener) and consumed by the next verify call, which then reports the
     * login as canceled instead of a success or plain failure.
     */
    private boolean isCancel;
    /**
     * The XMPP login timeout doubles on each failure and is capped here. Starting from 10000 ms it
     * goes 20000, 40000, then 60000, because 80000 is clamped.
     */
    private static final int MAX_XMPP_TIMEOUT = 1000 * 60; //1 min
    private static final int DEFAULT_XMPP_TIMEOUT = 1000 * 10; //10 sec
    private int xmppTimeout = DEFAULT_XMPP_TIMEOUT;

    /**
     * Filled during login and reused by initXSI and by the restore info stored for quick login.
     * Cleared on logout and fetched again lazily by getCallSettingsData.
     */
    private CallSettingsData callSettingsData;
    /**
     * Raw configuration text of the login in progress. It is passed to native SIP init, stored as
     * restore info, then set to null after a successful login.
     */
    private String configurationXml;

    private static final int BUFFER_SIZE = 16 * 1024; // 16K


    /**
     * Default constructor.
     */
    public ConnectionManager() {
        // Caches the application singleton. Every platform call and sub-manager lookup goes
        // through it.
        app = ClientCommonApplication.getInstance();
    }

    /**
     * @param listener the connection listener.
     */
    public void addConnectionEventListener(ConnectionEventListener listener) {
        // CopyOnWriteArrayList accepts duplicates, so the contains check keeps one registration
        // per listener and avoids repeated callbacks.
        if (!connectionEventListeners.contains(listener)) {
            connectionEventListeners.add(listener);
        }
    }

    /**
     * Handles login procedure after the permissions are handled.
     */
    public void onPermissionsHandled() {
        // Resumes the login at the point handleConfiguration would have reached directly if every
        // permission had already been granted.
        handleShowEmergencyDialog();
    }

    /**
     * Continues login procedure.
     */
    public void continueLogin() {
        // Records the one-time emergency dialog as accepted. It then starts the channels on a new
        // thread, because getCallSettingsData may issue a blocking XSI request when no settings
        // are cached.
        UCSharedPreference.acceptOneTimeEmergencyDialog();
        new Thread() {
            public void run() {
                initSIP();
                initXMPP();
                initXSI(getCallSettingsData());
            }
        }.start();
    }

    /**
     * Clears the previous configuration and registers the listener, which may turn an ongoing full
     * login into a quick one. It builds a fresh NetworkReceiver, whose constructor refreshes DNS.
     * All three channels are marked as waiting, so isLoggingIn turns true and verifyLoginCompleted
     * holds off until each one reports. The push state is left as it is.
     */
    public void login(LoginEventsListener loginListener, final int loginType) {
        this.configurationXml = null;
        addLoginListener(loginListener, loginType);
        this.loginType = loginType;
        this.networkReceiver = new NetworkReceiver();

        xsiState = STATE_WAITING_LOGIN_RESULT;
        sipState = STATE_WAITING_LOGIN_RESULT;
        xmppState = STATE_WAITING_LOGIN_RESULT;

        Thread thread = new Thread("loginThread") {
            public void run() {
                // Drops settings from an earlier session so that a failed quick restore cannot
                // leak stale data into the XSI login below.
                callSettingsData = null;

                //Quick login with the stored data
                if (ConnectionManager.this.loginType == QUICK_LOGIN) {

                    Log.d(TAG, "start");
                    // Without stored restore info the quick path does nothing, and the thread
                    // continues exactly like a full login.
                    if (UCSharedPreference.hasRestoreInfo()) {
                        Log.d(TAG, "start decrypt call settings");

                        callSettingsData = UCSharedPreference.getStoredCallSettings();
                        Log.d(TAG, "end decrypt call settings");
                        if (callSettingsData != null) {
                            Log.d(TAG, "start init call settings data");
                            String licenseString;
                            // Tablets and phones carry separate licenses in the same call
                            // settings. A missing one ends the login before any XSI request is
                            // made.
                            if (app.isTablet()) {
                                licenseString = callSettingsData.getBusinessCommunicatorTabletLicense();
                            } else {
                                licenseString = callSettingsData.getBusinessCommunicatorMobileLicense();
                            }

                            if (licenseString == null) {
                                onLoginFailed(R.string.login_failed_invalid_license);
                                return;
                            }
                            // The same three license values are applied again in xsiLogin from
                            // fresh settings, which replace these stored ones.
                            LicenseManager.getInstance().setLicense(licenseString);
                            String uvsLicense = callSettingsData.getBusinessCommunicatorUVSLicense();
                            LicenseManager.getInstance().setUvsLicense(uvsLicense);
                            LicenseManager.getInstance().setScreenSharingLicensed(callSettingsData.hasScreenSharingLicense());

                            Log.d(TAG, "start decrypt config");
                            String tempConfigXML = UCSharedPreference.getStoredUCConfig();
                            Log.d(TAG, "end decrypt config");
                            try {
                                // When parsing fails or returns null, the login type stays
                                // QUICK_LOGIN, and handleConfiguration starts SIP later from the
                                // downloaded configuration.
                                UCConfiguration tempConfig = UCConfigurationParser.loadConfigFromString(tempConfigXML);
                                if (tempConfig != null) {
                                    ClientCommonApplication.getInstance().setUCConfiguration(tempConfig);
                                    configurationXml = tempConfigXML;

                                    // quick init of sip with the stored configuration
                                    initSIP();
                                    // initSIP ran with QUICK_LOGIN, so it took the full init
                                    // branch. From now on initSIP only updates the native
                                    // configuration.
                                    ConnectionManager.this.loginType = QUICK_LOGIN_INIT_SIP;
                                }

                            } catch (Exception e) {
                               // Ignore this error, the XSI login below is done anyway
                            }

                        }
                    }
                }

                // Runs in both paths. A quick login therefore still refreshes settings and
                // configuration over XSI while SIP is already connecting.
                xsiLogin();
            }

            // Clears the old-login flag and fetches the supported services. It picks the license
            // and configuration file name by device class, applies the licenses, then downloads
            // the configuration of the first matching access device.
            private void xsiLogin() {
                app.setIsOldLoginType(false);
                XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
                try {
                    // Credential errors report failure and end the thread, even when a quick
                    // login has stored settings. Any other XSI error falls back to the older
                    // download-based login.
                    callSettingsData = xsiRequestManager.getCallSettingsSupportedServicesRequest();
                } catch (MissingCredentialsException | UnauthorizedXsiException e) {
                    onLoginFailed(R.string.login_failed_wrong_username_and_or_password);
                    return;
                } catch (XsiException e) {
                    //old login
                    dmLogin();
                    return;
                }

                if (callSettingsData == null) {
                    return;
                }

                String configTypeUrl;
                String licenseString;

                if (app.isTablet()) {
                    licenseString = callSettingsData.getBusinessCommunicatorTabletLicense();
                    configTypeUrl = "tablet-config.xml";
                } else {
                    licenseString = callSettingsData.getBusinessCommunicatorMobileLicense();
                    configTypeUrl = "mobile-config.xml";
                }

                if (licenseString == null) {
                    onLoginFailed(R.string.login_failed_invalid_license);
                    return;
                }

                // Use device specific configuration file if device lock is enabled
                if (UCBuildTimeProperties.DEVICE_LOCK) {
                    // Only the file name changes. The base URL still comes from the chosen access
                    // device.
                    configTypeUrl = DeviceUtils.getBWMACNumber(app) + ".xml";
                }

                LicenseManager.getInstance().setLicense(licenseString);
                String uvsLicense = callSettingsData.getBusinessCommunicatorUVSLicense();
                LicenseManager.getInstance().setUvsLicense(uvsLicense);
                LicenseManager.getInstance().setScreenSharingLicensed(callSettingsData.hasScreenSharingLicense());

                ArrayList<AccessDevice> devices = null;

                try {
                    // XSI errors are swallowed here, so a failed request ends in the same "no
                    // device assigned" failure as an empty list.
                    devices = xsiRequestManager.getAccessDevices();
                } catch (XsiException e) {
                    // Ignore the error
                }

                if (devices == null || devices.isEmpty()) {
                    onLoginFailed(R.string.login_failed_no_mobile_device_assigned_to_user);
                    return;
                }

                AccessDevice device = null;
                // The first device matching the build-time tablet or mobile type wins, and any
                // later matches are ignored.
                for (AccessDevice accessDevice : devices) {
                    if (app.isTablet()) {
                        if (accessDevice.isDeviceTablet(UCBuildTimeProperties.DEVICE_TYPE_TABLET)) {
                            device = accessDevice;
                            break;
                        }
                    } else {
                        if (accessDevice.isDeviceMobile(UCBuildTimeProperties.DEVICE_TYPE_MOBILE)) {
                            device = accessDevice;
                            break;
                        }
                    }
                }

                if (device == null) {
                    onLoginFailed(R.string.login_failed_no_mobile_device_assigned_to_user);
                    return;
                }

                // No separator is inserted, so the device type URL must end with one. For example,
                // a base ending in "/" plus "mobile-config.xml" gives the full file path. The
                // device's own user name and password are used for the download.
                boolean configLoaded = downloadConfiguration(device.getDeviceTypeUrl() + configTypeUrl, device.getUserName(), device.getPassword());

                if (configLoaded) {
                    handleConfiguration();
                } else {
                    // Device-lock builds use a different message, because they fetch a per-device
                    // file that may not exist.
                    if (UCBuildTimeProperties.DEVICE_LOCK){
                        onLoginFailed(R.string.failed_to_retrieve_config);
                    } else {
                        onLoginFailed(R.string.login_failed);
                    }
                }
            }

            // Fallback used when the services request fails with any other XSI error. It sets a
            // fixed license and downloads from the stored server URL with the last user's
            // credentials. Only after that succeeds does it retry the services request, and a
            // failure there now ends the login.
            private void dmLogin() {
                LicenseManager.getInstance().setLicense("broadtouch business communicator mobile - video");
                boolean configLoaded = downloadConfiguration(UCSharedPreference.getServerUrl(), UCSharedPreference.getLastLoggedInUser(), app
                        .getLastLoggedInPassword());
                if (configLoaded) {
                    app.setIsOldLoginType(true);
                    try {
                        callSettingsData = app.getXsiRequestManager().getCallSettingsSupportedServicesRequest();
                    } catch (XsiException e) {
                        onLoginFailed(R.string.login_failed);
                        return;
                    }
                    handleConfiguration();
                } else {
                    onLoginFailed(R.string.login_failed);
                }
            }

            // Applies push settings from the new configuration, starts SIP for a quick login that
            // has not yet done so, then either pauses for permissions or continues to the
            // emergency dialog step.
            private void handleConfiguration() {
                if (!app.getUCConfiguration().arePushNotificationsEnabled()) {
                    // Set PN status disconnected in order not to wait result from UC-One Cloud
                    pnState = STATE_DISCONNECTED;

                    if (UCSharedPreference.hasRestoreInfo()) {
                        // Restore info is kept only for push-enabled setups, so a configuration
                        // that turned push off also drops any stored quick-login data.
                        UCSharedPreference.clearRestoreInfo();

                    }
                    if (!TextUtils.isEmpty(UCSharedPreference.getRegistrationId())) {
                        // set login state is full in order to logout device from UC-One Cloud
                        ConnectionManager.this.loginType = FULL_LOGIN;

                        Intent unregisterIntent = new Intent(app, UCOneRegistrationIntentService.class);
                        unregisterIntent.setAction(UCOneRegistrationIntentService.ACTION_UNREGISTER);
                        app.startService(unregisterIntent);
                    }

                    // Sent on every login whose configuration has push disabled, whether or not an
                    // unregistration was started above.
                    Intent allowTerminationIntent = new Intent(app, UCOneRegistrationIntentService.class);
                    allowTerminationIntent.setAction(UCOneRegistrationIntentService.ACTION_ALLOW_TERMINATION);
                    app.startService(allowTerminationIntent);
                }

                // Reached when the stored configuration could not be used. SIP starts now from the
                // downloaded configuration, and the later initSIP call from
                // handleShowEmergencyDialog only updates it. Skipped when the unregister step
                // above forced FULL_LOGIN.
                if (ConnectionManager.this.loginType == QUICK_LOGIN) {
                    initSIP();
                    ConnectionManager.this.loginType = QUICK_LOGIN_INIT_SIP;
                }

                // Read after the possible clearing above, so a login with push disabled never
                // counts as a restored session here.
                boolean isRestoreSession = UCSharedPreference.hasRestoreInfo();

                // Restored sessions skip the permission request. Otherwise listeners get
                // onPermissionsRequired, and login waits until onPermissionsHandled is called.
                if (app.getPermissionManager().hasAllPermissions() || isRestoreSession) {
                    handleShowEmergencyDialog();
                } else {
                    synchronized (loginListeners) {
                        for (LoginEventsListener listener : loginListeners) {
                            listener.onPermissionsRequired();
                        }
                    }
                }
            }

            // Marks the three channels disconnected so that isLoggingIn turns false. The push
            // state and login type stay untouched, and listeners receive the resolved message
            // text.
            private void onLoginFailed(int messageRes) {
                xsiState = STATE_DISCONNECTED;
                sipState = STATE_DISCONNECTED;
                xmppState = STATE_DISCONNECTED;
                synchronized (loginListeners) {
                    for (LoginEventsListener listener : loginListeners) {
                        listener.onLoginFailed(app.getString(messageRes));
                    }
                }
            }
        };

        thread.start();
    }


    /**
     * Leads to one of three outcomes. Listeners may be asked for a confirmation, after which login
     * waits for continueLogin. They may be asked for an emergency location update. Otherwise SIP,
     * XMPP and XSI start right away. A restored session always takes the last branch.
     */
    private void handleShowEmergencyDialog() {
        boolean isRestoreSession = UCSharedPreference.hasRestoreInfo();

        // Emergency dialogs are not shown when the session is restored
        if (shouldShowEmergencyDialog() && !isRestoreSession) {
            onLoginRequiresConfirmation();
        } else if (app.getUCConfiguration().isEnableUpdateEmergencyLocationAtLogin() && !isRestoreSession) {
            if (app.getUCConfiguration().isUpdateEmergencyLocationRequired()) {
                // editFirst is true only when the update is optional, and false when the
                // configuration marks it required.
                onLoginUpdateEmergencyLocation(false);
            } else {
                onLoginUpdateEmergencyLocation(true);
            }
        } else {
            initSIP();
            initXMPP();
            initXSI(callSettingsData);
        }
    }

    /**
     * Pure fan-out. The login stays paused until a listener calls continueLogin.
     */
    private void onLoginRequiresConfirmation() {
        synchronized (loginListeners) {
            for (LoginEventsListener listener : loginListeners) {
                listener.onLoginRequiresConfirmation();
            }
        }
    }

    private void onLoginUpdateEmergencyLocation(boolean editFirst) {
        synchronized (loginListeners) {
            for (LoginEventsListener listener : loginListeners) {
                listener.onLoginUpdateEmergencyLocation(editFirst);
            }
        }
    }

    /**
     * Clears chat state before connecting. When XMPP is disabled, the failure callback moves its
     * state from waiting to disconnected so the login gate can complete. That path also doubles
     * the timeout and reports XMPP as lost.
     */
    private void initXMPP() {
        MockMSRPChatManager.getInstance().clear();
        if (app.isXmppEnabled()) {
            loginXMPP(false);
        } else {
            onXMPPConnectionFailed();
        }
    }

    /**
     * Takes one of three branches. After a quick-login SIP start it only pushes the new
     * configuration. When SIP is enabled it does a full native init and connect. When SIP is
     * disabled it marks SIP done, forces FULL_LOGIN so the result reaches listeners, and checks
     * the gate.
     */
    private void initSIP() {
        if (loginType == ConnectionManager.QUICK_LOGIN_INIT_SIP && app.isSipEnabled()) {
            app.getTPJniManager().updateConfig(configurationXml);
        } else if (app.isSipEnabled()) {
            hasValidCredentials = false;
            // The native layer gets the configuration text, a generated user agent, the app files
            // directory and the push flag. hasValidCredentials is cleared so that only a later SIP
            // result can set it.
            app.getTPJniManager().init(configurationXml, CommonFunction.generateUserAgent(app), app.getFilesDir().getPath(), app.getUCConfiguration().arePushNotificationsEnabled());
            loginSIP();
        } else {
            loginType = FULL_LOGIN;
            sipState = STATE_DISCONNECTED;
            verifyLoginCompleted();
        }
    }

    /**
     * Runs the XSI setup on its own thread and dereferences the settings at once, so they must not
     * be null. XsiException from the optional requests is ignored, so those errors do not stop the
     * thread from marking XSI connected and checking the login gate.
     */
    private void initXSI(final CallSettingsData callSettingsData) {
        Thread thread = new Thread("initXSIThread") {
            public void run() {
                Log.v(TAG, "[reconnect] initXSI");
                XsiRequestManager xsiRequestManager = app.getXsiRequestManager();

                LicenseManager.getInstance().setCallCenterLicense(callSettingsData.getCallControlLicense());

                try {
                    UserProfileData profileData = xsiRequestManager.getProfileRequest();
                    ClientCommonApplication.getInstance().setUserProfileData(profileData);
                } catch (XsiException e) {
                    // Ignore the error
                }

                BroadWorksVersion bwVersion = null;

                try {
                    bwVersion = xsiRequestManager.getVersion();
                    CallSettings.getInstance().setBroadWorksVersion(bwVersion);
                    Log.d(TAG, "BW Version: " + bwVersion);
                } catch (XsiException e) {
                    // Ignore the error
                }

                // Placed after the version lookup because the enabled-services request is told
                // whether the server version is above 20.
                CallSettings.getInstance().setServiceInfo(xsiRequestManager.getBroadWorksEnabledServicesRequest(callSettingsData, CallSettings.getInstance().isBroadWorksVersionAbove20()));

                // 219: call recording service
                if (callSettingsData.isFeatureSupported(219)) {
                    try {
                        CallRecordingManager.getInstance().setMode(xsiRequestManager.getCallRecordingModeServiceRequest());
                    } catch (XsiException e) {
                        // Ignore the error
                    }
                }

                UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();

                // Feature access codes are fetched only when call park or call pull is enabled in
                // the configuration.
                if (config.isCallParkEnabled() || config.isCallPullEnabled()) {
                    try {
                        ClientCommonApplication.getInstance().setFeatureAccessCodes(xsiRequestManager.getFACServiceRequest());
                    } catch (XsiException e) {
                        // Ignore the error
                    }
                }

                // End of init.

                xsiState = STATE_CONNECTED;
                Log.v(TAG, "[reconnect] initXSI - connected");

                verifyLoginCompleted();
                // Stores the user's own conference data after the gate check, still on this
                // thread.
                ClientCommonApplication.getInstance().getMyRoomDataManager().storeOwnConferenceData();
            }
        };
        thread.start();
    }

    private boolean shouldShowEmergencyDialog() {
        // Read with Java precedence, this is (confirmation enabled and (first time or recurring))
        // or (no phone capability and the warning flag set). For example, confirmation disabled on
        // a device without telephony, with the warning flag on, still gives true.
        return (ClientCommonApplication.getInstance().getUCConfiguration().isConfirmationDialogEnabled() && (UCSharedPreference.shouldShowConfirmationDialog() || ClientCommonApplication
                .getInstance().getUCConfiguration().isConfirmationDialogRecurring()) || !ContextUtils.hasPhoneCapabilities(app)
                && ClientCommonApplication.getInstance().getUCConfiguration().shouldShowWarningDialogForEmergencyDialing());
    }

    /**
     * Cancels the login sequence
     *
     * @param loginListener the login event listener
     */
    public void cancelLogin(LoginEventsListener loginListener) {
        // Sets a flag only, and the running channels are not stopped. The next verify call reports
        // the cancellation, and if the login had already succeeded it logs out first.
        isCancel = true;

        addLoginListener(loginListener, loginType);
    }

    /**
     * Resets the login sequance
     */
    public void cancelLogin() {
        // Marks the three channels disconnected so isLoggingIn turns false, and drops the
        // configuration text. The cancel flag, threads and native state are left untouched.
        xsiState = STATE_DISCONNECTED;
        sipState = STATE_DISCONNECTED;
        xmppState = STATE_DISCONNECTED;
        configurationXml = null;
    }

    /**
     * Logout from from all states. Set states accordingly and disconnect XMPP/SIP.
     *
     * @param logoutListener the logout events listener.
     */
    public void logout(LoginEventsListener logoutListener) {
        // Order matters here. It stops reconnecting, unregisters push, drops connection listeners
        // and resets flags. It then marks SIP and XMPP as waiting for the logout result, so their
        // callbacks take the logout branches and reconnect attempts skip them. XSI is marked
        // disconnected without waiting, because verifyLogoutCompleted checks only SIP and XMPP.
        Log.d(TAG, "[reconnect] logout");
        stopReconnectThread();
        if (app.getUCConfiguration().arePushNotificationsEnabled()) {
            UCSharedPreference.clearRestoreInfo();
            Intent unregisterIntent = new Intent(app, UCOneRegistrationIntentService.class);
            unregisterIntent.setAction(UCOneRegistrationIntentService.ACTION_UNREGISTER);
            app.startService(unregisterIntent);
            pnState = STATE_DISCONNECTED;
        }

        connectionEventListeners.clear();

        isConnectionLostNotified = false;

        this.callSettingsData = null;

        sipState = STATE_WAITING_LOGOUT_RESULT;
        xmppState = STATE_WAITING_LOGOUT_RESULT;

        // A null listener, as passed by verifyLoginCompleted on cancel, is ignored by
        // addLoginListener.
        addLoginListener(logoutListener, loginType);

        Thread thread = new Thread("logoutThread") {
            public void run() {
                logoutSIP();
                MockMSRPChatManager.getInstance().clear();
                logoutXMPP();
                xsiState = STATE_DISCONNECTED;
            }
        };
        thread.start();
    }

    /**
     * Disconnect XMPP only. Inform listeners state is changed.
     */
    public void logoutXMPPOnly() {
        // SINGLE_DISCONNECT makes onXMPPDisconnected skip contact clearing and the full logout
        // check, so only XMPP goes down.
        xmppState = STATE_SINGLE_DISCONNECT;
        for (ConnectionEventListener listener : connectionEventListeners) {
            listener.onLogoutXmppOnlyStarted();
        }
        logoutXMPP();
    }

    /**
     * Connect XMPP only. Inform listeners state is changed.
     */
    public void loginXMPPOnly() {
        // SINGLE_CONNECT sends the result to the XMPP-only listener callbacks instead of the login
        // gate.
        xmppState = STATE_SINGLE_CONNECT;
        for (ConnectionEventListener listener : connectionEventListeners) {
            listener.onLoginXmppOnlyStarted();
        }
        loginXMPP(true);
    }

    /**
     * When XMPP is not connected, the disconnect callback is called directly, so the logout still
     * completes without a network round trip.
     */
    private void logoutXMPP() {
        Thread thread = new Thread("logoutXMPPThread") {
            public void run() {
                Log.d(TAG, "[reconnect] logoutXMPP");
                XmppManager xmppManager = app.getXmppManager();
                if (app.isXmppConnected()) {
                    xmppManager.closeXmpp();
                } else {
                    onXMPPDisconnected();
                }
            }
        };
        thread.start();
    }

    /**
     * A connected SIP stack reports its result later through onDisconnected. Otherwise that
     * callback is called directly so that verifyLogoutCompleted can run.
     */
    private void logoutSIP() {
        Thread thread = new Thread("logoutSIPThread") {
            public void run() {
                Log.d(TAG, "[reconnect] logoutSIP");
                if (app.isSipConnected()) {
                    app.getTPJniManager().disconnectSip();
                    app.getSipCallManager().onSipConnectionLost();
                } else {
                    onDisconnected();
                }
            }
        };
        thread.start();
    }

    /**
     * Returns false without a request when the URL is empty. Any Throwable, including read, parse
     * or runtime errors, is logged and also gives false. Only a parsed configuration replaces the
     * application's configuration and the stored text.
     */
    private boolean downloadConfiguration(String url, String userName, String password) {
        boolean configLoaded = false;
        if (!TextUtils.isEmpty(url)) {
            try {
                Log.v(TAG, "[reconnect] downloadConfiguration in with URL=" + url);

                XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
                String ucConfigXML = getString(xsiRequestManager.downloadConfiguration(url, userName, password));
                if (ucConfigXML != null) {
                    UCConfiguration config = loadConfigurationFromString(ucConfigXML);
                    if (config != null) {
                        app.setUCConfiguration(config);
                        configurationXml = ucConfigXML;
                        configLoaded = true;
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "[reconnect] downloadConfiguration exception", t);
            }
        }
        return configLoaded;
    }

    private void notifyLoginSuccess() {
        synchronized (loginListeners) {
            for (LoginEventsListener listener : loginListeners) {
                listener.onLoginSuccess();
            }
        }
    }

    /**
     * Reads the whole stream in 16K chunks and closes the reader afterwards, also when reading
     * fails.
     */
    private static String getString(Reader reader) throws IOException {
        char[] arr = new char[BUFFER_SIZE];
        StringBuilder buffer = new StringBuilder();
        int numCharsRead;
        try {
            while ((numCharsRead = reader.read(arr, 0, arr.length)) != -1) {
                buffer.append(arr, 0, numCharsRead);
            }
        } finally {
            reader.close();
        }
        return buffer.toString();
    }

    /**
     * Parse errors are logged and turned into null, which downloadConfiguration treats as a failed
     * download.
     */
    private UCConfiguration loadConfigurationFromString(String config) {
        UCConfiguration ucConfig = null;
        try {
            ucConfig = UCConfigurationParser.loadConfigFromString(config);
        } catch (Exception e) {
            Log.e(TAG, "[reconnect]", e);
        }
        return ucConfig;
    }

    /**
     * Passes this manager as the listener and the current timeout. The outcome arrives through the
     * XMPP callbacks below, and reconnects and XMPP-only logins pass true.
     */
    private void loginXMPP(final boolean onlyXmpp) {
        Thread thread = new Thread("loginXMPPThread") {
            public void run() {
                Log.v(TAG, "[reconnect] loginXMPP");
                app.getXmppManager().loginXmpp(ConnectionManager.this, xmppTimeout, onlyXmpp);
            }
        };
        thread.start();
    }

    private void loginSIP() {
        Thread thread = new Thread("loginSIPThread") {
            public void run() {
                // Holds the same monitor as the verify methods, the reconnect start and stop, and
                // updateNetworkState. The receiver call below re-enters that lock on the same
                // thread, so the native layer learns the current network before connectSip runs.
                synchronized (ConnectionManager.this) {
                    Log.v(TAG, "[reconnect] loginSIP");
                    app.getPaniHeaderInfoProvider().registerForGPSEvents();
                    app.getPaniHeaderInfoProvider().updatePaniHeaderInfo();
                    networkReceiver.updateNetworkState();
                    if (app.getTPJniManager().connectSip()) {
                        Log.d(TAG, "[reconnect] connectSip executed!");
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Returns early while any channel is still waiting. If no channel connected, it reports
     * failure or cancellation, but only to a FULL_LOGIN, then unloads SIP. If at least one channel
     * connected, the login counts as a success. For example, XSI connected with SIP and XMPP
     * disconnected takes the success branch.
     */
    synchronized private void verifyLoginCompleted() {

        Log.v(TAG, "[reconnect] verifyLoginCompleted");

        if (xsiState == STATE_WAITING_LOGIN_RESULT || sipState == STATE_WAITING_LOGIN_RESULT || xmppState == STATE_WAITING_LOGIN_RESULT) {
            return;
        }

        if (xsiState != STATE_CONNECTED && sipState != STATE_CONNECTED && xmppState != STATE_CONNECTED) {
            if (isCancel) {
                isCancel = false;
                if (loginType == FULL_LOGIN) {
                    synchronized (loginListeners) {
                        for (LoginEventsListener listener : loginListeners) {
                            listener.onLoginFailed(app.getString(R.string.login_canceled));
                        }
                    }
                }

            } else if (loginType == FULL_LOGIN) {
                synchronized (loginListeners) {
                    for (LoginEventsListener listener : loginListeners) {
                        listener.onLoginFailed(app.getString(R.string.login_failed));
                    }
                }
            }
            stopReconnectThread();

            if (app.isSipEnabled()) {
                app.getTPJniManager().unload();
            }

        } else {
            // The connectivity receiver is registered only after a successful login, so network
            // changes before that are not observed.
            app.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            if (isCancel) {
                logout(null);
            } else {
                app.setLoggedIn(true);

                WiFiWakeService.setAlarm(app);
                app.notifyActivityStateChanged();

                if (app.getUCConfiguration().arePushNotificationsEnabled()) {
                    // A restored session reuses the stored settings, and push counts as connected
                    // only when a token is stored. Otherwise the restore info is saved and
                    // registration starts, with the state waiting for onPNRegisterSuccessful or
                    // onPNRegisterFailed.
                    if (UCSharedPreference.hasRestoreInfo()) {
                        UCSharedPreference.restoreUserSettings();
                        pnState = TextUtils.isEmpty(UCSharedPreference.getToken()) ? STATE_DISCONNECTED : STATE_CONNECTED;
                        if (pnState == STATE_CONNECTED) {
                            try {
                                app.getPushNotificationsManager().getXsiManager();
                            } catch (Exception e) {
                                //Do nothing
                            }
                        }
                    } else {
                        UCSharedPreference.storeRestoreInfo(configurationXml, callSettingsData);
                        Intent registerIntent = new Intent(app, UCOneRegistrationIntentService.class);
                        registerIntent.setAction(UCOneRegistrationIntentService.ACTION_REGISTER);
                        app.startService(registerIntent);
                        pnState = STATE_WAITING_LOGIN_RESULT;
                    }
                }
                // Dropped only after storeRestoreInfo above has used it.
                configurationXml = null;

                if (loginType == FULL_LOGIN) {
                    notifyLoginSuccess();
                }

                // Reconnection starts only after SIP has proved its credentials, so bad
                // credentials are not retried in a loop.
                if (hasValidCredentials) {
                    startReconnectThread();
                }
            }
        }

        loginType = PENDING_LOGIN;
    }

    /**
     * Returns until both SIP and XMPP have reached disconnected. It then clears the logged-in flag
     * and the wake alarm, and reports either a cancellation or a logout success.
     */
    synchronized private void verifyLogoutCompleted() {

        Log.v(TAG, "[reconnect] verifyLogoutCompleted");

        //Filter... if any of the protocols is still connecting/waiting for disconnection, should not continue
        if (sipState != STATE_DISCONNECTED || xmppState != STATE_DISCONNECTED) {
            return;
        }
        ClientCommonApplication.getInstance().setLoggedIn(false);

        WiFiWakeService.cancelAlarm(app);

        if (isCancel) {
            isCancel = false;
            synchronized (loginListeners) {
                for (LoginEventsListener listener : loginListeners) {
                    listener.onLoginFailed(app.getString(R.string.login_canceled));
                }
            }
        } else {
            synchronized (loginListeners) {
                for (LoginEventsListener listener : loginListeners) {
                    listener.onLogoutSuccess();
                }
            }
        }
    }

    /**
     * Runs on each reconnect tick. With a network, it refreshes DNS and retries only the enabled
     * channels that are down, and it stops the loop once all are up. Without a network it reports
     * the loss once and stops, and a later network change restarts the loop.
     */
    private void checkConnectivityState() {
        Log.d(TAG, "[reconnect] checkConnectivityState");
        if (hasNetworkConnectivity()) {
            refreshDNS();
            // have network connectivity
            Log.d(TAG, "[reconnect] hasNetwork");

            boolean isXMPPDisconnected = !app.isXmppConnected() && app.isXmppEnabled();
            boolean isSipDisconnected = !app.isSipConnected() && app.isSipEnabled();
            boolean arePNDisconnected = app.getUCConfiguration().arePushNotificationsEnabled() && pnState == STATE_DISCONNECTED;
            Log.d(TAG, "[reconnect] checkConnectivityState isXMPPDisconnected " + isXMPPDisconnected
                    + " isSipDisconnected " + isSipDisconnected);
            if (!isXMPPDisconnected && !isSipDisconnected && !arePNDisconnected) {
                // everything connected
                stopReconnectThread();
            } else {
                if (isXMPPDisconnected) {
                    reconnectXMPP();
                }

                if (isSipDisconnected) {
                    reconnectSIP();
                }

                if (arePNDisconnected) {
                    reconnectPN();
                }
            }
        } else {
            notifyUI();
            // no network connectivity
            stopReconnectThread();
        }
    }

    /**
     * Reports the loss only once per outage and only when SIP is enabled. It also tells the SIP
     * call manager, so calls react to the loss.
     */
    private void notifyUI() {
        if (!isConnectionLostNotified && app.isSipEnabled()) {
            for (ConnectionEventListener listener : connectionEventListeners) {
                listener.onConnectivityChange();
            }
            app.getSipCallManager().onSipConnectionLost();

            isConnectionLostNotified = true;
        }
    }

    /**
     * Starts a loop only when the user is logged in and no loop is running, so repeated calls from
     * callbacks do not stack threads.
     */
    synchronized private void startReconnectThread() {

        Log.v(TAG, "[reconnect] startReconnectThread");

        if (reconnectThread == null && app.isLoggedIn()) {
            reconnectThread = new ReconnectThread();
            reconnectThread.start();
        }
    }

    /**
     * Clearing the field lets the next start create a fresh thread, whose interval begins again at
     * 5 seconds.
     */
    synchronized private void stopReconnectThread() {
        Log.v(TAG, "[reconnect] stopReconnectThread");
        if (reconnectThread != null) {
            reconnectThread.stopReconnectThread();
            reconnectThread = null;
        }
    }


    /**
     * Skipped during logout. RECONNECTING routes the next SIP callback to the reconnect branches
     * rather than the login gate.
     */
    private void reconnectSIP() {
        if (app.isSipEnabled() && sipState != STATE_WAITING_LOGOUT_RESULT) {
            Log.d(TAG, "[reconnect] reconnectSIP: oldSipState = " + sipState);
            sipState = STATE_RECONNECTING;
            loginSIP(); // reconnect sip service
            notifyUI();
        }
    }

    private void reconnectXMPP() {
        if (app.isXmppEnabled() && xmppState != STATE_WAITING_LOGOUT_RESULT) {
            Log.d(TAG, "[reconnect] reconnectXMPP");
            // An XMPP-only connect in progress keeps its state, so its result still reaches the
            // XMPP-only listeners.
            if (xmppState != STATE_SINGLE_CONNECT) {
                xmppState = STATE_RECONNECTING;
            }
            loginXMPP(true); // reconnect XMPP service
        }
    }

    private void reconnectPN() {
        UCConfiguration ucConfiguration = app.getUCConfiguration();
        // Retries only from disconnected, so a registration already in flight is not duplicated.
        if (ucConfiguration.arePushNotificationsEnabled() && pnState == STATE_DISCONNECTED) {
            Log.d(TAG, "[reconnect] reconnectPN");
            pnState = STATE_RECONNECTING;
            Intent intent = new Intent(app, UCOneRegistrationIntentService.class);
            intent.setAction(UCOneRegistrationIntentService.ACTION_REGISTER);
            app.startService(intent);
        }
    }

    //SIP Connection
    @Override
    public void onConnectionLost() {
        Log.v(TAG, "[reconnect] onConnectionLost: oldSipState = " + sipState);
        app.getPaniHeaderInfoProvider().unregisterForGPSEvents();
        if (sipState == STATE_CONNECTED) {
            sipState = STATE_DISCONNECTED;
            startReconnectThread();
            notifyUI();
        } else if (sipState == STATE_WAITING_LOGIN_RESULT) {
            sipState = STATE_DISCONNECTED;
            hasValidCredentials = true;
            loginType = FULL_LOGIN;
            verifyLoginCompleted();
        } else if (sipState == STATE_RECONNECTING) {
            sipState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (sipState == STATE_WAITING_LOGOUT_RESULT) {
            onDisconnected();
        }
    }

    @Override
    public void onConnectionFailed(int disconnectCause) {
        Log.v(TAG, "[reconnect] onConnectionFailed: oldSipState = " + sipState + " , error = " + disconnectCause);
        app.getPaniHeaderInfoProvider().unregisterForGPSEvents();

        // Every cause except 2 clears the credential flag, which stops a post-login reconnect loop
        // from starting.
        if (disconnectCause != 2) {
            hasValidCredentials = false;
        }

        if (sipState == STATE_WAITING_LOGIN_RESULT) {
            sipState = STATE_DISCONNECTED;
            loginType = FULL_LOGIN;
            verifyLoginCompleted();
            // Causes 3 and 4 during login also show the wrong-SIP-credentials message after the
            // gate has run.
            if (disconnectCause == 3 || disconnectCause == 4) {
                BackgroundToast.show(app, app.getString(R.string.wrong_sip_credentials_message));
            }
        } else if (sipState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] sip reconnected failed due to wrong credentials");
            sipState = STATE_DISCONNECTED;
        }
    }

    @Override
    public void onConnected() {
        Log.v(TAG, "[reconnect] onConnected: oldSipState = " + sipState);

        // The first connect during login sets SIP connected. For a quick login whose SIP started
        // early, it also reports success straight away, before the gate is checked.
        if (sipState == STATE_WAITING_LOGIN_RESULT) {
            sipState = STATE_CONNECTED;
            if (loginType == QUICK_LOGIN_INIT_SIP) {
                loginType = COMPLETED_QUICK_LOGIN;
                app.setLoggedIn(true);

                WiFiWakeService.setAlarm(app);
                app.notifyActivityStateChanged();

                notifyLoginSuccess();
            }
            Log.v(TAG, "[reconnect] onConnected - SIP connected");
            verifyLoginCompleted();
        } else if (sipState == STATE_RECONNECTING || sipState == STATE_DISCONNECTED) {
            Log.d(TAG, "[reconnect] sip reconnected");
            sipState = STATE_CONNECTED;

            for (ConnectionEventListener listener : connectionEventListeners) {
                listener.onConnectivityChange();
            }
            // The reconnect loop stops only when XMPP needs nothing, that is, it is disabled or
            // already connected.
            if (!app.isXmppEnabled() || app.isXmppConnected()) {
                stopReconnectThread();
            }
        }

        // Any connect proves the credentials and re-arms the one-time loss notice in notifyUI.
        hasValidCredentials = true;

        isConnectionLostNotified = false;
    }

    @Override
    public void onDisconnected() {

        Log.v(TAG, "[reconnect] onDisconnected: oldSipState = " + sipState);
        app.getPaniHeaderInfoProvider().unregisterForGPSEvents();
        // A pending login counts the disconnect as proof of credentials and forces FULL_LOGIN, so
        // the gate reports its result to listeners.
        if (sipState == STATE_WAITING_LOGIN_RESULT) {
            sipState = STATE_DISCONNECTED;
            hasValidCredentials = true;
            loginType = FULL_LOGIN;
            verifyLoginCompleted();
        } else if (sipState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] sip reconnected failed");
            sipState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (sipState == STATE_WAITING_LOGOUT_RESULT) {
            try {
                // The receiver is registered only by a successful login, so unregistering after a
                // failed or canceled login throws, and that exception is swallowed.
                app.unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                //was not registered
            }
            sipState = STATE_DISCONNECTED;
            verifyLogoutCompleted();
            if (app.isSipEnabled()) {
                app.getTPJniManager().unload();
            }
        } else if (sipState == STATE_CONNECTED) {
            // An unexpected disconnect while connected is handled like a lost connection.
            onConnectionLost();
        }
    }

    //XMPP Connection
    @Override
    public void onXMPPConnectionLost() {
        Log.v(TAG, "[reconnect] onXMPPConnectionLost");
        // A live connection parks pending chats for later restore, clears presence and schedules a
        // reconnect. A pending login is treated as a failure, and a pending logout as the logout
        // result.
        if (xmppState == STATE_CONNECTED) {
            xmppState = STATE_DISCONNECTED;
            MockMSRPChatManager.getInstance().storePendingChatBeans();


            notifyXmppConnectionLost();
            if (ClientCommonApplication.getInstance().isXmppEnabled()) {
                ClientCommonApplication.getInstance().getXmppContactManager().clearPresenceInformation();
            }
            startReconnectThread();
        } else if (xmppState == STATE_WAITING_LOGIN_RESULT) {
            onXMPPConnectionFailed();
        } else if (xmppState == STATE_WAITING_LOGOUT_RESULT) {
            onXMPPDisconnected();
        }
    }

    @Override
    public void onXMPPReconnected() {
        Log.v(TAG, "[reconnect] onXMPPReconnected");
        xmppState = STATE_CONNECTED;
        app.getOwnPresenceManager().onConnectionRestored();
        app.getIdleStateManager().onConnectionRestored();

        MockMSRPChatManager.getInstance().restorePendingChatBeans();
    }

    @Override
    public void onXMPPConnected() {
        Log.v(TAG, "[reconnect] onXMPPConnected");
        // A successful connect resets the timeout so that the next failure starts doubling from 10
        // seconds again.
        xmppTimeout = DEFAULT_XMPP_TIMEOUT;
        if (xmppState == STATE_WAITING_LOGIN_RESULT) {
            xmppState = STATE_CONNECTED;
            Log.v(TAG, "[reconnect] onXMPPConnected - connected");
            verifyLoginCompleted();
        } else if (xmppState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] xmpp reconnected");
            xmppState = STATE_CONNECTED;
            for (ConnectionEventListener listener : connectionEventListeners) {
                listener.onConnectivityChange();
            }
            MockMSRPChatManager.getInstance().restorePendingChatBeans();
            // The loop keeps running only when SIP is enabled, still disconnected and known to
            // have valid credentials.
            if (!hasValidCredentials || !app.isSipEnabled() || app.isSipConnected()) {
                stopReconnectThread();
            }
        } else if (xmppState == STATE_SINGLE_CONNECT) {
            xmppState = STATE_CONNECTED;
            if (!hasValidCredentials || !app.isSipEnabled() || app.isSipConnected()) {
                stopReconnectThread();
            }
            for (ConnectionEventListener listener : connectionEventListeners) {
                listener.onXmppOnlyConnect();
            }
        } else {
            // Other states, such as a connect after a plain disconnect, only notify listeners.
            for (ConnectionEventListener listener : connectionEventListeners) {
                listener.onConnectivityChange();
            }
        }
        app.getOwnPresenceManager().onConnectionRestored();
        app.getIdleStateManager().onConnectionRestored();
    }

    @Override
    public void onXMPPConnectionFailed() {
        // Backoff for the next XMPP login, for example 40000 doubles to 80000 and is clamped to
        // 60000. This happens before the state checks, so it also applies when XMPP is disabled.
        xmppTimeout *= 2;
        if (xmppTimeout > MAX_XMPP_TIMEOUT) {
            xmppTimeout = MAX_XMPP_TIMEOUT;
        }
        Log.v(TAG, "[reconnect] onXMPPConnectionFailed");
        if (xmppState == STATE_WAITING_LOGIN_RESULT) {
            xmppState = STATE_DISCONNECTED;
            verifyLoginCompleted();
        } else if (xmppState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] xmpp reconnect failed");
            xmppState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (xmppState == STATE_SINGLE_CONNECT) {
            xmppState = STATE_DISCONNECTED;
            for (ConnectionEventListener listener : connectionEventListeners) {
                listener.onXmppOnlyConnectFailed();
            }
            startReconnectThread();
        }

        // Runs in every state, so presence, idle state and chats are reset even after a failed
        // XMPP-only attempt.
        notifyXmppConnectionLost();
    }

    @Override
    public void onXMPPConnectionUnauthorised() {
        Log.v(TAG, "[reconnect] onConnectionUnauthorised");
        // A pending login reaches the gate first, and only then are listeners told about the
        // rejected credentials. A rejected reconnect is not rescheduled from here.
        if (xmppState == STATE_WAITING_LOGIN_RESULT) {
            xmppState = STATE_DISCONNECTED;
            verifyLoginCompleted();

            synchronized (loginListeners) {
                for (LoginEventsListener listener : loginListeners) {
                    listener.onXMPPConnectionUnauthorised();
                }
            }
        } else if (xmppState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] xmpp reconnect failed");
            xmppState = STATE_DISCONNECTED;
        }

        // A separate check rather than another else-if. The states handled above leave XMPP
        // disconnected, so this runs only for an XMPP-only connect.
        if (xmppState == STATE_SINGLE_CONNECT) {
            xmppState = STATE_DISCONNECTED;
            for (ConnectionEventListener listener : connectionEventListeners) {
                listener.onXmppOnlyConnectFailed();
            }
        }

        notifyXmppConnectionLost();
    }

    @Override
    public void onXMPPDisconnected() {
        Log.v(TAG, "[reconnect] onXMPPDisconnected");

        // Resets the backoff and clears the stored XMPP credentials on every disconnect, whatever
        // the state.
        xmppTimeout = DEFAULT_XMPP_TIMEOUT;

        app.getXmppManager().clearCredentials();

        // A disconnect while connected is handled as a lost connection. An XMPP-only logout just
        // settles the state, and any other state is a full logout that clears contacts and checks
        // logout completion.
        if (xmppState == STATE_CONNECTED) {
            onXMPPConnectionLost();
        } else {
            if (xmppState == STATE_SINGLE_DISCONNECT) {
                xmppState = STATE_DISCONNECTED;
            } else {
                xmppState = STATE_DISCONNECTED;
                app.getXmppContactManager().clearAll(true);
                verifyLogoutCompleted();
            }

            MockMSRPChatManager.getInstance().clearPendingChatBeans();
            notifyXmppConnectionLost();
        }
    }

    /**
     * Shared reset on any XMPP loss: presence and idle state are notified, chats are cleared, and
     * connection listeners are refreshed.
     */
    private void notifyXmppConnectionLost() {
        app.getOwnPresenceManager().onConnectionLost();
        app.getIdleStateManager().onConnectionLost();
        MockMSRPChatManager.getInstance().clearChats();

        for (ConnectionEventListener listener : connectionEventListeners) {
            listener.onConnectivityChange();
        }
    }

    public boolean hasNetworkConnectivity() {
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network, meaning no default network, counts as no connectivity.
        boolean hasNetwork = netInfo != null && netInfo.isConnected();
        Log.v(TAG, "[reconnect] hasNetwork " + hasNetwork);
        return hasNetwork;
    }

    public String getNetworkType() {
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns an empty string when there is no active network.
        String networkType = "";
        if (netInfo != null) {
            networkType = netInfo.getTypeName();
        }
        return networkType;
    }

    public int getNetworkTypeId() {
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns -1 when there is no active network, otherwise the platform network type
        // constant.
        int networkType = -1;
        if (netInfo != null) {
            networkType = netInfo.getType();
        }
        return networkType;
    }


    /**
     * @param connectionEventListener the connection listener.
     */
    public void removeConnectionEventListener(ConnectionEventListener connectionEventListener) {
        // Removal is a no-op for a listener that was never added.
        if (connectionEventListeners.contains(connectionEventListener)) {
            connectionEventListeners.remove(connectionEventListener);
        }
    }

    /**
     * @return the user call settings data.
     */
    public CallSettingsData getCallSettingsData() {
        // Fetched lazily and persisted for later restore. A failed request leaves the field null,
        // and callers such as initXSI dereference it.
        if (callSettingsData == null) {
            try {
                callSettingsData = app.getXsiRequestManager().getCallSettingsSupportedServicesRequest();
                UCSharedPreference.storeCallSettings(callSettingsData);
            } catch (XsiException e) {
                //everything will be disabled
            }
        }
        return callSettingsData;
    }

    public void forceUpdateNetworkState() {
        // If this runs before the first login, it fails because networkReceiver is still null.
        synchronized (networkReceiver) {
            // Runs only when no reconnect loop is active, the user is logged in, and an enabled
            // SIP or XMPP channel is down. With && binding tighter than ||, either pair alone is
            // enough.
            if (reconnectThread == null && app.isLoggedIn()
                    && (app.isSipEnabled() && !app.isSipConnected() || app.isXmppEnabled() && !app.isXmppConnected())) {
                networkReceiver.updateNetworkState();
            }
        }
    }

    /**
     * Retry loop that sleeps, checks connectivity, then widens the interval. The waits go 5, 10,
     * 20, 40, then 60 seconds on every later round.
     */
    private class ReconnectThread extends Thread {
        private static final int START_RECONNECT_INTERVAL = 1000 * 5; // 5 sec
        private static final int MAX_RECONNECT_INTERVAL = 1000 * 60; // 60 sec
        private int reconnectInterval = START_RECONNECT_INTERVAL; // 5 sec
        private boolean shouldStop = false;

        /**
         * The interrupt wakes a sleeping loop at once instead of after a wait of up to a minute.
         */
        public void stopReconnectThread() {
            Log.v(TAG, "[reconnect] stopReconnectThread");
            shouldStop = true;
            interrupt();
        }

        public void run() {
            while (!shouldStop) {
                Log.v(TAG, "[reconnect] runReconnectThread loop");
                try {

                    Thread.sleep(reconnectInterval);
                } catch (InterruptedException e) {
                    // woken up early, shouldStop is checked below
                }

                // Checked both before and after the connectivity check, because either one may
                // stop the loop through a callback.
                if (shouldStop) {
                    break;
                }

                checkConnectivityState();

                if (shouldStop) {
                    break;
                }

                // Doubles up to the cap. For example, 40000 becomes 80000 and is clamped to 60000,
                // after which the interval stays fixed.
                if (reconnectInterval < MAX_RECONNECT_INTERVAL) {
                    Log.d(TAG, "[reconnect] ReconnectThread - increment timeout");
                    reconnectInterval *= 2;
                    if (reconnectInterval > MAX_RECONNECT_INTERVAL) {
                        reconnectInterval = MAX_RECONNECT_INTERVAL;
                    }
                }
            }
        }
    }

    /**
     * Detects real network switches by comparing a network ID and the connected flag with the
     * values seen last time. It then resets SIP, XMPP and XSI calls and schedules reconnection.
     */
    private class NetworkReceiver extends BroadcastReceiver {

        /**
         * Starts as null, and getNetworkID returns at least an empty string, so the first update
         * after login always counts as a change.
         */
        private String previousNetworkID = null;
        private boolean previousNetworkConnectedState = false;

        public NetworkReceiver() {
            // A new receiver is built on each login, so the DNS resolver settings are reloaded
            // then too.
            refreshDNS();
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Handled on a new thread, because updateNetworkState takes the manager's lock and
                // calls the native, XMPP and XSI layers.
                new Thread() {
                    @Override
                    public void run() {
                        updateNetworkState();
                    }
                }.start();
            }
        }

        public void updateNetworkState() {
            boolean networkChanged;
            // Shares the manager's monitor with loginSIP and the verify methods, so that a network
            // reset does not interleave with a SIP connect or a login decision.
            synchronized (ConnectionManager.this) {
                Log.v(TAG, "[reconnect] onNetwork State change Receive");

                NetworkInfo currentNetwork = cm.getActiveNetworkInfo();
                boolean isNetworkConnected = currentNetwork != null && currentNetwork.isConnected();

                String networkID = getNetworkID();
                // For example, a move from one Wi-Fi network to another changes the ID, and losing
                // the network changes the flag. Either one triggers the reset.
                networkChanged = !networkID.equals(previousNetworkID) || isNetworkConnected != previousNetworkConnectedState;

                Log.v(TAG, "[reconnect] updateNetworkState -> isConnected: " + isNetworkConnected
                        + ", previousNetworkConnectedState: " + previousNetworkConnectedState + ", networkID: " + networkID
                        + ", previousNetworkID: " + previousNetworkID);

                if (networkChanged) {
                    Log.v(TAG, "[reconnect] onNetwork State change Receive: send net unavailable");
                    if (app.isSipEnabled()) {
                        // SIP is told the network is gone and then, if a network is up, that it is
                        // available with its type and ID. A switch therefore looks like down
                        // followed by up.
                        app.getTPJniManager().internetUnavailable();

                        if (isNetworkConnected) {
                            notifyInternetAvailable(currentNetwork.getTypeName(), networkID);
                        }
                    }

                    if (app.isXmppEnabled()) {
                        // Closing XMPP makes its disconnect callback take the lost-connection
                        // path, which schedules the reconnect.
                        ClientCommonApplication.getInstance().getXmppManager().closeXmpp();
                    }

                    app.getXsiCallManager().internetUnavailable();

                    if (isNetworkConnected) {
                        app.getXsiCallManager().internetAvailable();
                    }

                    // No reconnect is scheduled while SIP or XMPP is waiting for a logout result.
                    if (sipState != STATE_WAITING_LOGOUT_RESULT && xmppState != STATE_WAITING_LOGOUT_RESULT) {
                        startReconnectThread();
                    }

                    // Updated only on a change. An unchanged network leaves both values, and the
                    // reconnect loop, as they are.
                    previousNetworkID = networkID;
                    previousNetworkConnectedState = isNetworkConnected;
                }
            }
        }

        private void notifyInternetAvailable(String currentNetworkType, String networkID) {
            // Type name "WIFI" maps to 0, "MOBILE" to 1, and any other type to 2.
            int type = 2;
            if (currentNetworkType.equals("WIFI")) {
                type = 0;
            } else if (currentNetworkType.equals("MOBILE")) {
                type = 1;
            }

            Log.v(TAG, "[reconnect] onNetwork State change Receive: send net available");
            app.getTPJniManager().internetAvailable(type, networkID);
        }

        private String getNetworkID() {
            // Stays empty when there is no connected network.
            String networkID = "";

            NetworkInfo net = cm.getActiveNetworkInfo();

            if (net != null && net.isConnected()) {
                // Type name, colon, then extra info. A null extra info is appended as "null",
                // which gives for example "MOBILE:null".
                StringBuilder builder = new StringBuilder();
                builder.append(net.getTypeName());
                builder.append(':');
                builder.append(net.getExtraInfo());
                networkID = builder.toString();
            }

            return networkID;
        }
    }

    /**
     * Reloads the system resolver settings on a separate thread, so the caller does not block on
     * it.
     */
    private void refreshDNS() {
        new Thread() {
            @Override
            public void run() {
                ResolverConfig.refresh();
            }
        }.start();
    }

    @Override
    public void onVerificationSuccessful() {
        Log.d(TAG, "onVerificationSuccessful");
        synchronized (loginListeners) {
            for (LoginEventsListener listener : loginListeners) {
                listener.onLocationVerificationSuccessfulUpdated();
            }
        }
    }

    @Override
    public void onVerificationFailed(int reasonCode) {
        // The reason code is not passed on. Listeners only learn that verification failed.
        Log.d(TAG, "onVerificationFailed");
        synchronized (loginListeners) {
            for (LoginEventsListener listener : loginListeners) {
                listener.onLocationVerificationFailed();
            }
        }
    }

    @Override
    public void onRedirectUrl(String url) {
        Log.d(TAG, "onRedirectUrl");

        final String redirectUrl = prependUserAndPassToUrl(url);
        synchronized (loginListeners) {
            for (LoginEventsListener listener : loginListeners) {
                listener.onRedirectUrl(redirectUrl);
            }
        }
    }

    private String prependUserAndPassToUrl(String url) {
        ClientCommonApplication.getInstance().getUCConfiguration().getUpdateEmergencyLocationURL();
        return url;
    }


    @Override
    public void onWaitingForStatus() {
        Log.d(TAG, "onWaitingForStatus");
        synchronized (loginListeners) {
            for (LoginEventsListener listener : loginListeners) {
                listener.onWaitingForStatus();
            }
        }
    }

    /**
     * Builds the emergency service configuration from the current settings and the given
     * credentials, then starts verification with this manager as the event listener. A false start
     * result and any exception are both reported to login listeners as a verification failure.
     */
    public void sendEmergencyLocationConfig(final String username, final String password) {
        Call911Configuration ec = new Call911Configuration();
        ec.setIgnoreSslErrors(false);
        ec.setUserAgent(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserAgent());
        ec.setUsername(username);
        ec.setPassword(password);
        ec.setSessionRequestURL(app.getUCConfiguration().getUpdateEmergencyLocationURL());
        ec.setExpirationTimeout(app.getUCConfiguration().getUpdateEmergencyLocationVerificationTimeout());

        try {
            emergencyCall = new Call911(ec);
            emergencyCall.addEventsListener(this);
            if (!emergencyCall.startVerifyLocation()) {
                synchronized (loginListeners) {
                    for (LoginEventsListener listener : loginListeners) {
                        listener.onLocationVerificationFailed();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Call911 failed", e);
            synchronized (loginListeners) {
                for (LoginEventsListener listener : loginListeners) {
                    listener.onLocationVerificationFailed();
                }
            }
        }
    }

    /**
     * Releases the emergency service and clears the field, so a second call does nothing.
     */
    public void releaseEmergencyCall() {
        if (emergencyCall != null) {
            emergencyCall.release();
            emergencyCall = null;
        }
    }

    public void stopVerifyLocation() {
        if (emergencyCall != null) {
            emergencyCall.stopVerifyLocation(0);
        }
    }

    private Call911 emergencyCall;

    /**
     * Null listeners are ignored. Re-adding a known listener always applies the login type change,
     * while a new listener applies it only when some channel is still waiting on login.
     */
    public void addLoginListener(LoginEventsListener listener, int loginType) {
        synchronized (loginListeners) {
            if (listener != null) {
                if (loginListeners.contains(listener)) {
                    handleNewLoginType(loginType);
                } else {
                    loginListeners.add(listener);
                    if (isLoggingIn()) {
                        handleNewLoginType(loginType);
                    }
                }
            }
        }
    }

    /**
     * Acts only when a full login is switched to a quick one. If a configuration is present and
     * SIP is not waiting, it reports login success immediately.
     */
    private void handleNewLoginType(int loginType) {
        if (loginType == QUICK_LOGIN && this.loginType == FULL_LOGIN) {
            this.loginType = loginType;
            if (app.hasUCConfiguration() && sipState != STATE_WAITING_LOGIN_RESULT) {
                app.setLoggedIn(true);

                WiFiWakeService.setAlarm(app);
                app.notifyActivityStateChanged();

                notifyLoginSuccess();
            }
        }
    }

    public void removeLoginListener(LoginEventsListener listener) {
        synchronized (loginListeners) {
            loginListeners.remove(listener);
        }
    }

    /**
     * True while any of XSI, SIP or XMPP waits for its login result. The push state is not
     * considered.
     */
    public boolean isLoggingIn() {
        return xsiState == STATE_WAITING_LOGIN_RESULT || sipState == STATE_WAITING_LOGIN_RESULT || xmppState == STATE_WAITING_LOGIN_RESULT;
    }

    /**
     * Marks push as connected and refreshes connection listeners.
     */
    public void onPNRegisterSuccessful() {
        pnState = STATE_CONNECTED;
        for (ConnectionEventListener listener : connectionEventListeners) {
            listener.onConnectivityChange();
        }
    }

    public void onPNRegisterFailed() {
        // A failed registration schedules a retry through the reconnect loop, which calls
        // reconnectPN while push is disconnected.
        pnState = STATE_DISCONNECTED;
        startReconnectThread();
        for (ConnectionEventListener listener : connectionEventListeners) {
            listener.onConnectivityChange();
        }
    }

    public boolean arePNDisconnected() {
        return pnState == STATE_DISCONNECTED;
    }
}
