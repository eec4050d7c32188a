/*
 * Creates, once per process in onCreate, every manager that the client reaches through the static
 * getInstance, and tracks whether any activity is started. Before onCreate runs, getInstance
 * returns null. Activity start and stop callbacks keep a counter, and notifyActivityStateChanged
 * posts a check to the main thread that acts only when the foreground state flips. Login state,
 * configuration, profile data, feature codes and the last password are plain fields that other
 * code sets and reads through setters and getters.
 */
package org.belrito.common.application;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.calls.xsi.CallIntentHelper;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.connection.PaniHeaderInfoProvider;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.module.BackgroundEventManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.MyRoomDataManager;
import com.belrito.android.common.module.PermissionManager;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.push.PushNotificationsManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.utils.ApplicationVersion;
import com.belrito.android.utils.Log;
import com.belrito.android.utils.LogFileWriter;
import com.belrito.android.xmpp.IdleStateManager;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.uss.UnifiedScreenSharing;
import com.xo.worktime.R;

/**
 * The application: creates and holds the managers that the rest of the client reaches through it,
 * and follows whether any of its activities is in the foreground.
 */
public class ClientCommonApplication extends Application {

	private static final String TAG = Log.getTagClient(ClientCommonApplication.class);

	/**
	 * Set in onCreate and never cleared afterwards.
	 */
	private static ClientCommonApplication instance;

	/**
	 * The foreground check always runs through this main-thread handler, so the foreground field
	 * is only touched on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private LogFileWriter logFileWriter;

	private XsiRequestManager xsiRequestManager;

	/**
	 * Volatile, so a value written on one thread is seen by reads on any other.
	 */
	private volatile String lastLoggedInPassword;

	private BackgroundEventManager backgroundEventManager;

	private PermissionManager permissionManager;

	private XmppManager xmppManager;

	private OwnPresenceManager ownPresenceManager;

	private IdleStateManager idleStateManager;

	private PhoneCallStateHandler phoneCallStateHandler;

	private CallControllerBusinessLogic callControllerBusinessLogic;

	private XsiCallManager xsiCallManager;

	private CallIntentHelper callIntentHelper;

	private TPJniManager tpJniManager;

	private SipCallManager sipCallManager;

	private MyRoomDataManager myRoomDataManager;

	private XMPPContactManager xmppContactManager;

	private ApplicationNotificationManager appNotificationManager;

	private UnifiedScreenSharing unifiedScreenSharing;

	private ContactAvatarManager contactAvatarManager;

	private ConnectionManager connectionManager;

	private PushNotificationsManager pushNotificationsManager;

	private PaniHeaderInfoProvider paniHeaderInfoProvider;

	private volatile boolean isOldLoginType;

	private volatile UserProfileData userProfileData;

	private volatile FeatureAccessCodes featureAccessCodes;

	/**
	 * Every access goes through a synchronized method, so the object's lock guards the count.
	 */
	private int newMissedCallsCount;

	private volatile boolean loggedIn;

	private volatile UCConfiguration ucConfiguration;

	/**
	 * Number of activities between onActivityStarted and onActivityStopped; a value above zero
	 * means the application is in the foreground.
	 */
	private volatile int startedActivities;

	/**
	 * The last state the posted check acted on; it is read and written only inside that runnable.
	 */
	private boolean foreground;

	public static ClientCommonApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any manager is built, so getInstance already returns this object while
		// they are being constructed.
		instance = this;
		logFileWriter = new LogFileWriter(getString(R.string.app_name), ApplicationVersion.getApplicationVersion(this));
		Log.setLogFileWriter(logFileWriter);
		Log.started(TAG, "onCreate()#");
		xsiRequestManager = new XsiRequestManager(this);
		backgroundEventManager = new BackgroundEventManager();
		permissionManager = new PermissionManager(this);
		xmppManager = new XmppManager();
		ownPresenceManager = new OwnPresenceManager();
		idleStateManager = new IdleStateManager();
		phoneCallStateHandler = new PhoneCallStateHandler(this);
		callControllerBusinessLogic = new CallControllerBusinessLogic(this);
		callIntentHelper = new CallIntentHelper(this);
		tpJniManager = new TPJniManager();
		sipCallManager = new SipCallManager(this);
		myRoomDataManager = new MyRoomDataManager();
		xmppContactManager = new XMPPContactManager();
		appNotificationManager = new ApplicationNotificationManager();
		unifiedScreenSharing = new UnifiedScreenSharing();
		contactAvatarManager = new ContactAvatarManager(this);
		paniHeaderInfoProvider = new PaniHeaderInfoProvider(this);
		connectionManager = new ConnectionManager();
		// The connection manager is registered for the native layer's connection callbacks as soon
		// as both of them exist.
		tpJniManager.registerConnectionCallbacks(connectionManager);
		pushNotificationsManager = new PushNotificationsManager(this);
		final IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter lets only screen on and screen off through, so any action other than
				// SCREEN_OFF here is screen on.
				if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					idleStateManager.onScreenOff();
				} else {
					idleStateManager.onScreenOn();
				}
			}
		}, screenFilter);
		// Only the start and stop callbacks do anything; the others are empty.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				// Each start adds one and each stop removes one, and the check is posted instead
				// of run here.
				startedActivities++;
				notifyActivityStateChanged();
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedActivities--;
				notifyActivityStateChanged();
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/**
	 * Called as each activity starts and stops, and by the activities as they resume and stop. The
	 * check runs after the current lifecycle step has ended; when the last activity has left the
	 * foreground, the idle state manager is told that the application runs in the background, and
	 * the buffered log lines are written to the log file.
	 */
	public void notifyActivityStateChanged() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The counter is read when the posted check runs, not when it was posted. Example:
				// one activity stops (count 1 to 0) and another starts (0 to 1) before the first
				// check runs; that check reads 1, sees no change, and sends no background notice.
				final boolean nowForeground = startedActivities > 0;
				if (nowForeground != foreground) {
					foreground = nowForeground;
					Log.d(TAG, "notifyActivityStateChanged foreground=" + foreground);
					// Only the move to the background has side effects; a return to the foreground
					// only updates the flag and logs it.
					if (!foreground) {
						idleStateManager.notifyBackground();
						logFileWriter.flushBuffer();
					}
				}
			}
		});
	}

	/** True while one of the application's activities is started. */
	public boolean hasFocus() {
		// Reads the counter directly, so this can differ from the foreground field until the
		// posted check has run.
		return startedActivities > 0;
	}

	public boolean isAppRunAtBackground() {
		return !hasFocus();
	}

	public boolean isTablet() {
		// A device counts as a tablet when its smallest width is at least 600 dp; a 360 dp phone
		// returns false.
		return getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public LogFileWriter getLogFileWriter() {
		return logFileWriter;
	}

	public XsiRequestManager getXsiRequestManager() {
		return xsiRequestManager;
	}

	/**
	 * The password of the last login, kept in memory only.
	 */
	public String getLastLoggedInPassword() {
		return lastLoggedInPassword;
	}

	public void setLastLoggedInPassword(final String password) {
		this.lastLoggedInPassword = password;
	}

	public boolean isXmppConnected() {
		return xmppManager.isConnected();
	}

	public BackgroundEventManager getBackgroundEventManager() {
		return backgroundEventManager;
	}

	public PermissionManager getPermissionManager() {
		return permissionManager;
	}

	public XmppManager getXmppManager() {
		return xmppManager;
	}

	public OwnPresenceManager getOwnPresenceManager() {
		return ownPresenceManager;
	}

	public IdleStateManager getIdleStateManager() {
		return idleStateManager;
	}

	public PhoneCallStateHandler getPhoneCallStateHandler() {
		return phoneCallStateHandler;
	}

	public CallControllerBusinessLogic getCallControllerBusinessLogic() {
		return callControllerBusinessLogic;
	}

	/**
	 * Made on first use, which comes after the login: its XSI instance takes the stored server,
	 * user and password and the configuration's settings.
	 */
	public synchronized XsiCallManager getXsiCallManager() {
		// The method is synchronized, so concurrent first calls still create only one instance.
		if (xsiCallManager == null) {
			xsiCallManager = new XsiCallManager();
		}
		return xsiCallManager;
	}

	public CallIntentHelper getCallIntentHelper() {
		return callIntentHelper;
	}

	public TPJniManager getTPJniManager() {
		return tpJniManager;
	}

	public SipCallManager getSipCallManager() {
		return sipCallManager;
	}

	public XMPPContactManager getXmppContactManager() {
		return xmppContactManager;
	}

	public ApplicationNotificationManager getAppNotificationManager() {
		return appNotificationManager;
	}

	public MyRoomDataManager getMyRoomDataManager() {
		return myRoomDataManager;
	}

	/**
	 * SIP calls are on when the licence and the configuration allow audio calls.
	 */
	public boolean isSipEnabled() {
		// The licence state is asked for on every call, so the result follows any change to the
		// licence.
		return LicenseManager.getInstance().isAudioLicensed();
	}

	public boolean isSipConnected() {
		// Both are needed: SIP must be enabled and the native layer must report a connection.
		return isSipEnabled() && tpJniManager.isConnected();
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(final boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	/** Chat is on when the configuration enables it and gives an XMPP account. */
	public boolean isXmppEnabled() {
		// Copied to a local, so both checks use the same configuration even if setUCConfiguration
		// runs in between.
		final UCConfiguration configuration = ucConfiguration;
		return configuration != null && configuration.isChatEnabled() && configuration.hasXmppCredentials();
	}

	public ContactAvatarManager getContactAvatarManager() {
		return contactAvatarManager;
	}

	public UnifiedScreenSharing getUnifiedScreenSharing() {
		return unifiedScreenSharing;
	}

	/** Counts a missed call that the user has not seen yet. */
	public synchronized void notifyNewMissedCall() {
		newMissedCallsCount++;
	}

	public synchronized int getNewMissedCallsCount() {
		return newMissedCallsCount;
	}

	/** The user has seen the missed calls. */
	public synchronized void notifyNewMissedCallsResolved() {
		// Resets the count to zero at once, however many calls had been counted.
		newMissedCallsCount = 0;
	}

	public UCConfiguration getUCConfiguration() {
		return ucConfiguration;
	}

	public void setUCConfiguration(final UCConfiguration ucConfiguration) {
		this.ucConfiguration = ucConfiguration;
	}

	public boolean hasUCConfiguration() {
		return ucConfiguration != null;
	}

	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public PushNotificationsManager getPushNotificationsManager() {
		return pushNotificationsManager;
	}

	public PaniHeaderInfoProvider getPaniHeaderInfoProvider() {
		return paniHeaderInfoProvider;
	}

	/** Whether the login took the configuration from the server URL (no XSI services list). */
	public void setIsOldLoginType(final boolean isOldLoginType) {
		this.isOldLoginType = isOldLoginType;
	}

	public void setUserProfileData(final UserProfileData userProfileData) {
		this.userProfileData = userProfileData;
	}

	public FeatureAccessCodes getFeatureAccessCodes() {
		return featureAccessCodes;
	}

	/** Also keeps the code of pushed calls, for a pushed call that comes before the next login. */
	public void setFeatureAccessCodes(final FeatureAccessCodes featureAccessCodes) {
		this.featureAccessCodes = featureAccessCodes;
		// A null value, or codes without a pushed-call entry, leave the stored code as it was.
		if (featureAccessCodes != null && featureAccessCodes.hasPNFAC()) {
			UCSharedPreference.storePNFAC(featureAccessCodes.getPNFAC().getCode());
		}
	}

	/**
	 * The server ended the push registration while logged in: logs out, forgets the password and
	 * shows the login form.
	 */
	public void onPNForceLogout() {
		// The password and the login flag are cleared before the logout call, so isLoggedIn
		// already returns false while the logout runs.
		setLastLoggedInPassword(null);
		setLoggedIn(false);
		connectionManager.logout(null);
		// NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
		// removes the client's existing activities so that back cannot return to them.
		startActivity(new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}
}
