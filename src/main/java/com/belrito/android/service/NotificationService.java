/*
 * Each start intent carries a pending guest request as an extra and an action naming the answer;
 * the service hands that answer to the XMPP manager and then stops itself for that start.
 */
package com.belrito.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.GuestIQ;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Runs the buttons of the pending guest notification: accepts or declines the guest's request to
 * join the user's room.
 */
public class NotificationService extends Service {

	private static final String TAG = Log.getTagClient(NotificationService.class);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final GuestIQ guest = intent.getParcelableExtra("EXTRA_PENDING_GUEST_IQ");
		Log.d(TAG, "onStartCommand " + intent.getAction());
		// Without a guest extra, or with any other action, nothing is answered; the start is only
		// logged and ended.
		if (guest != null && "ACTION_ACCEPT_PENDING_GUEST".equals(intent.getAction())) {
			ClientCommonApplication.getInstance().getXmppManager().answerGuest(guest, true);
		} else if (guest != null && "ACTION_DECLINE_PENDING_GUEST".equals(intent.getAction())) {
			ClientCommonApplication.getInstance().getXmppManager().answerGuest(guest, false);
		}
		// Stopping by start id ends the service only if no later start has arrived meanwhile.
		stopSelf(startId);
		// If killed, the service is not recreated.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
}
