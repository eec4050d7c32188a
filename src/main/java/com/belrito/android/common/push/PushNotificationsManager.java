package com.belrito.android.common.push;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;
import com.welmelin.android.common.util.CommonFunction;
import com.xo.worktime.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Queues incoming push notifications and handles them one at a time in arrival order, logging in
 * first when a notification needs it.
 */
public class PushNotificationsManager implements LoginEventsListener {

	private volatile XsiManager manager;
	
	// Arrivals add under the list's own lock, the one that processing holds.
	private List<PushNotification> notifications = Collections.synchronizedList(new ArrayList<PushNotification>());
	private ClientCommonApplication app;
	
	public PushNotificationsManager(ClientCommonApplication app) {
		this.app = app;
	}

	public void onNewPushNotification(Bundle pnData) {
		String type = pnData.getString("type");
		Log.d("PUSH_NOTIFICATION", "type=" + type);

		//check what app the PN is intended for
		String regId = UCSharedPreference.getRegistrationId();
		String pnRegId = pnData.getString("registrationId", "");
		// A notification is accepted only when a registration id is stored and equals the one in
		// the payload; with no stored id every notification is rejected.
		if(!TextUtils.isEmpty(regId) && regId.equals(pnRegId)) {
			
		  if (PushNotification.TYPE_NEW_CALL.equals(type)) {
			NewCallPushNotification pushNotification = new NewCallPushNotification();
			pushNotification.extractInfo(pnData);
			notifications.add(pushNotification);
		} else if (PushNotification.TYPE_DEREGISTRATION.equals(type)) {
			DeregistrationPushNotification pushNotification = new DeregistrationPushNotification();
			pushNotification.extractInfo(pnData);
			notifications.add(pushNotification);
		} else if (PushNotification.TYPE_CALL_STATUS_CHANGE.equals(type)) {
			CallStatusChangePushNotification pushNotification = new CallStatusChangePushNotification();
			pushNotification.extractInfo(pnData);
			notifications.add(pushNotification);
		} else if (PushNotification.TYPE_VOICE_MAIL.equals(type)) {
			VMPushNotification pushNotification = new VMPushNotification();
			pushNotification.extractInfo(pnData);
			notifications.add(pushNotification);
		} else if (PushNotification.TYPE_RING_SPLASH.equals(type)) {
			RingSplashPushNotification pushNotification = new RingSplashPushNotification();
			pushNotification.extractInfo(pnData);
			notifications.add(pushNotification);
		}
		// Unknown types are not queued, but the queue is still processed so earlier pending
		// notifications get a chance to run.
		processNextNotification();
		
		} else {
			Log.e("PUSH_NOTIFICATION", "received PN with reg id=" + pnRegId + " that isn't for this app!");
		}
	}

	/**
	 * Only the head of the queue is examined; it stays queued while a login is pending and is
	 * removed only once it is handled, so order is preserved across logins.
	 */
	private void processNextNotification() {
		synchronized (notifications) {
			if (notifications.isEmpty()) {
				return;
			}

			PushNotification notification = notifications.get(0);

			// A deregistration needing no login is handled at once, whatever the connection state.
			if (0 == notification.loginTypeRequired()
					&& PushNotification.TYPE_DEREGISTRATION
							.equalsIgnoreCase(notification.getType())) {
				//handle the de-register request
				notifications.remove(notification);
				
				String deregistrationReason = ((DeregistrationPushNotification)notification).getReason();
				// A token limit deregistration drops every pending notification, as no further
				// ones can be handled for this registration.
				if("DeviceTokenLimitExceeded".equals(deregistrationReason)) {
					//notify the user
					BackgroundToast.show(app, app.getString(R.string.push_notification_deregister));
					
					//clean any pending requests
					notifications.clear();
					
					//check if the user is logged-in to a UC account
					if (!app.hasUCConfiguration()) {
						//clear the locally persisted info - the user is no longer using this app, so we don't want to hold information which relates
						//to an unused app
						UCSharedPreference.clearRestoreInfo();
						
						//Since we no longer want to listen to PNs, we will "de-register" the app. Therefore, we revoke the push token
						UCSharedPreference.setToken(null);
						
						//in addition, clear the reg id
						UCSharedPreference.setRegistrationId(null);
						
					} else {
						ConnectionManager connectionManager = app
								.getConnectionManager();
						
						if (connectionManager.isLoggingIn()) {
							// A login in progress is cancelled instead of forcing a logout,
							// because there is no session to log out of yet.
							connectionManager.cancelLogin(this);
						} else {
							//handle the force logout - pn de-reg. was successful
							app.onPNForceLogout();
						}
					}
				} else if("RegistrationFailed".equals(deregistrationReason)) {
					
					//clear the token
					UCSharedPreference.setToken(null);
					
					//clear the reg. id
					UCSharedPreference.setRegistrationId(null);
					
					// After a failed registration the token and reg id are cleared;
					// re-registration is started only when a UC account is configured.
					if(!app.hasUCConfiguration()) {
						//we are not interested to hold any additional information which relates to this app
						UCSharedPreference.clearRestoreInfo();
					} else {
						//if we still receive a deregister request, then re-register
						Intent registrationIntent = new Intent(app, UCOneRegistrationIntentService.class);
						registrationIntent.setAction(UCOneRegistrationIntentService.ACTION_REGISTER);
						app.startService(registrationIntent);
					}
					
					
				}
				// The notifications behind it are handled next.
				processNextNotification();
			} else if (1 == notification.loginTypeRequired() && !app.isXmppConnected()) {
				//the notification needs an XMPP connection, which isn't available yet
				ConnectionManager connectionManager = app
						.getConnectionManager();
				// Only one login is started; if one is running this manager just listens for its
				// result.
				if (connectionManager.isLoggingIn()) {
					connectionManager.addLoginListener(this,
							ConnectionManager.FULL_LOGIN);
				} else {
					// The persisted info is restored first so the login uses the stored account.
					UCSharedPreference.restoreInfo();
					connectionManager.login(this,
							ConnectionManager.FULL_LOGIN);
				}
			} else if (!app.hasUCConfiguration()) {
				//if we get here, then we should handle all the notifications
				//that require a login + logout
				ConnectionManager connectionManager = app
						.getConnectionManager();
				if (connectionManager.isLoggingIn()) {
					connectionManager.addLoginListener(this,
							ConnectionManager.QUICK_LOGIN);
				} else {
					// restore the persisted info before logging in
					UCSharedPreference.restoreInfo();
					
					connectionManager.login(this,
							ConnectionManager.QUICK_LOGIN);
				}
			} else {
				// Reached when the needed connection exists; the notification is removed before
				// dispatch so the recursive call moves on to the next one.
				notifications.remove(notification);
		
				if (PushNotification.TYPE_NEW_CALL.equalsIgnoreCase(notification
						.getType())) {
					
					app.getSipCallManager().onIncomingPushCall(
							(NewCallPushNotification) notification);
				} else if (PushNotification.TYPE_CALL_STATUS_CHANGE
						.equals(notification.getType())) {
					app.getSipCallManager().onPNCallStatusChange(
							(CallStatusChangePushNotification) notification);
				} else if (PushNotification.TYPE_VOICE_MAIL.equals(notification
						.getType())) {
					app.getSipCallManager().onMWI((VMPushNotification) notification);
				} else if (PushNotification.TYPE_RING_SPLASH.equals(notification
						.getType())) {
					
					RingSplashPushNotification ringSplashNotification = (RingSplashPushNotification) notification;

					String callerName = ringSplashNotification.getFrom();
					// The asserted identity, when non-empty, is shown in place of the from value.
					if (!TextUtils.isEmpty(ringSplashNotification.getPassertedIdentity())) {
						//prefer the asserted identity when it's available
						callerName = ringSplashNotification.getPassertedIdentity();
					}
					String number = ringSplashNotification.getCallingNumber();

					Intent dialog = new Intent(ClientCommonApplication.getInstance(), DialogActivity.class);
					// A new task flag is needed because the activity is started from an
					// application context.
					dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					dialog.putExtra("com.belrito.android.common.activity.EXTRA_RING_SPLASH_NAME",
							callerName);
					dialog.putExtra("com.belrito.android.common.activity.EXTRA_RING_SPLASH_NUMBER",
							number);
					dialog.setAction("com.belrito.android.common.activity.ACTION_SHOW_RING_SPLASH_DIALOG");
					
					app.startActivity(dialog);
				}
				// Recursion drains the queue until it is empty or a notification needs a login.
				processNextNotification();
			}
		}
	}

	@Override
	public void onLoginSuccess() {
		ConnectionManager connectionManager = app.getConnectionManager();
		connectionManager.removeLoginListener(this);
		// Processing runs on a new thread so the login callback returns without handling the queue
		// itself.
		new Thread() {

			@Override
			public void run() {
				processNextNotification();
			}
		}.start();
	}

	@Override
	public void onLoginFailed(String errorMsg) {

	}

	@Override
	public void onLoginRequiresConfirmation() {
		
	}

	@Override
	public void onLoginUpdateEmergencyLocation(boolean isValid) {
		
	}

	@Override
	public void onWaitingForStatus() {
		
	}

	@Override
	public void onXMPPConnectionUnauthorised() {
		
	}

	@Override
	public void onRedirectUrl(String url) {
		
	}
	
	@Override
	public void onLogoutSuccess() {
		//clear the locally persisted info after the logout
		ConnectionManager connectionManager = app
				.getConnectionManager();
		connectionManager.removeLoginListener(this);

		UCSharedPreference.clearRestoreInfo();
	}

	@Override
	public void onLocationVerificationSuccessfulUpdated() {
		
	}

	@Override
	public void onLocationVerificationFailed() {
		
	}

	@Override
	public void onPermissionsRequired() {
		//not needed for now
	}

	/**
	 * Double-checked lazy creation; the settings are read from the stored login once, so
	 * clearXsiManager must be called for changed credentials to take effect.
	 */
	public XsiManager getXsiManager() throws Exception {
        if (manager == null) {
            synchronized (PushNotificationsManager.class) {
                if (manager == null) {
                	ClientCommonApplication app = ClientCommonApplication.getInstance();
                    XsiSettings xsiSettings = new XsiSettings();
                    xsiSettings.setXsiDomain(UCSharedPreference.getServerUrl());
                    xsiSettings.setUserName(UCSharedPreference.getLastLoggedInUser());
                    xsiSettings.setPassword(app.getLastLoggedInPassword());
                    xsiSettings.setUserAgent(CommonFunction.generateUserAgent(app));
                    xsiSettings.setHeartbeatTimeout(app.getUCConfiguration().getXsiChannelHeartbeat());
                    xsiSettings.setIgnoreSslErrors(UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);
                    // Request timeout in milliseconds, 30000 = 30 seconds.
                    xsiSettings.setRequestTimeout(30000);

                    manager = new XsiManager(xsiSettings);
                }
            }
        }

        return manager;
    }

    public void clearXsiManager() {
        synchronized (PushNotificationsManager.class) {
            manager = null;
        }
    }
}
