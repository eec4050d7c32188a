package com.belrito.android.common.push;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Receives the pushed messages and hands each one's data to the PushNotificationsManager.
 */
public class UCOneGcmListenerService extends GcmListenerService {

	/**
	 * The sender is not looked at: every message goes to the push notifications manager, whoever
	 * sent it.
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		ClientCommonApplication.getInstance().getPushNotificationsManager().onNewPushNotification(data);
	}
}
