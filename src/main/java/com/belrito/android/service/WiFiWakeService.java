package com.belrito.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Woken by an alarm every few minutes while logged in, so that a network that changed while the
 * device slept is noticed: it has the connection manager check the network state (a lost
 * connection then reconnects), and ends.
 */
public class WiFiWakeService extends Service {

	private static final long INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	public static void setAlarm(final Context context) {
		// Inexact, so the system may batch it, but it wakes the device; the first alarm comes one
		// interval from now.
		alarmManager(context).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL,
				INTERVAL, pendingIntent(context));
	}

	public static void cancelAlarm(final Context context) {
		alarmManager(context).cancel(pendingIntent(context));
	}

	private static AlarmManager alarmManager(final Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent pendingIntent(final Context context) {
		// Same context, request code 0 and intent each time, so cancelAlarm matches the
		// PendingIntent that setAlarm used.
		return PendingIntent.getService(context, 0, new Intent(context, WiFiWakeService.class), PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		ClientCommonApplication.getInstance().getConnectionManager().forceUpdateNetworkState();
		// Nothing stays running: the service stops right after the check.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
