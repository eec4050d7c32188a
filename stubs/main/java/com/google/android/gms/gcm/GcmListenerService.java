package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for the base of Google's GCM listener service (not served by any registry): the
 * platform starts the service with an intent whose extras are the pushed data (and "from", the
 * sender); it hands them to onMessageReceived.
 */
public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Unlike GCM, every intent is delivered as a message.
		Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
		String from = data.getString("from");
		data.remove("from");
		onMessageReceived(from, data);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
