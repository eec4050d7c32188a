/*
 * Tracks user activity so the user's own presence turns idle after a spell without use and back to
 * normal on the next use. notifyUsage and notifyBackground record the last usage time and start a
 * polling thread if none is running. The thread checks every ten seconds against a five-minute
 * foreground or thirty-second background limit, then reports idle and clears itself. The screen
 * callbacks separately switch the connection's background mode and, on tablets, the presence.
 */
package com.belrito.android.xmpp;

import com.belrito.android.common.listener.ScreenStateListener;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

public class IdleStateManager implements ScreenStateListener {

	private static String TAG = Log.getTagClient(IdleStateManager.class);

	private static final int FOREGROUND_TIMEOUT = 300000;

	private static final int BACKGROUND_TIMEOUT = 30000;

	private volatile boolean isBackground;

	private volatile boolean isIdle;

	private volatile boolean isScreenOff;

	private IdleThread idleThread;

	private long lastUsageTime = -1;

	private ClientCommonApplication app = ClientCommonApplication.getInstance();

	private class IdleThread extends Thread {
		private boolean toCancel;

		@Override
		public void run() {
			// The limit is checked only every 10 seconds, so idle can be reported up to 10 s late:
			// after notifyBackground at t=0, the 30 s limit is first seen at the poll near t=30 or
			// t=40.
			while (notIdle()) {
				try {
					sleep(1000 * 10);
				} catch (InterruptedException ex) {
				}
				// cancel only sets a flag, so a cancelled thread still finishes its current sleep,
				// up to 10 s, before it returns.
				if (toCancel) {
					return;
				}
			}
			notifyIdle();
			// Clearing the reference lets the next notifyUsage or notifyBackground start a fresh
			// thread.
			cancelThread();
		}

		public void cancel() {
			toCancel = true;
		}

		private boolean notIdle() {
			return isBackground ? (System.currentTimeMillis() - lastUsageTime) < BACKGROUND_TIMEOUT
					: (System.currentTimeMillis() - lastUsageTime) < FOREGROUND_TIMEOUT;
		}
	}

	public void notifyUsage() {
		Log.d(TAG, "[idlePublish] notifyUsage");
		isBackground = false;
		lastUsageTime = System.currentTimeMillis();
		// Presence is restored only if it was marked idle; otherwise this call just resets the
		// timer.
		if (isIdle && !isScreenOff && app.isXmppConnected()) {
			Log.d(TAG, "[idlePublish] notifyNormal");
			isIdle = false;
			app.getOwnPresenceManager().notifyNormal();
		}
		startThreadIfNeeded();
	}

	public void notifyBackground() {
		Log.d(TAG, "[idlePublish] notifyBackground");
		isBackground = true;
		lastUsageTime = System.currentTimeMillis();
		startThreadIfNeeded();
	}

	public void onConnectionRestored() {
		notifyUsage();
	}

	public void onConnectionLost() {
		cancelThread();
	}

	@Override
	public void onScreenOn() {
		/*
		 * Set tablet back to normal state
		 */
		if (ClientCommonApplication.getInstance().isXmppConnected()) {
			if (ClientCommonApplication.getInstance().isTablet() && ClientCommonApplication.getInstance().getOwnPresenceManager().isOnline()) {
				ClientCommonApplication.getInstance().getOwnPresenceManager().notifyNormal();
			}
			ClientCommonApplication.getInstance().getXmppManager().stopBGMode();
		}
	}

	@Override
	public void onScreenOff() {
		/*
		 * Set tablet to inactive state
		 */
		if (ClientCommonApplication.getInstance().isXmppConnected()) {
			if (ClientCommonApplication.getInstance().isTablet() && ClientCommonApplication.getInstance().getOwnPresenceManager().isOnline()) {
				ClientCommonApplication.getInstance().getOwnPresenceManager().notifyTabletIdle();
			}
			ClientCommonApplication.getInstance().getXmppManager().startBGMode();
		}
	}

	private void notifyIdle() {
		if (app.getOwnPresenceManager().isOnline()) {
			Log.d(TAG, "[idlePublish] notifyIdle");
			isIdle = true;
			app.getOwnPresenceManager().notifyIdle();
		}
	}

	/**
	 * Synchronized with cancelThread, so the field refers to at most one polling thread at a time.
	 */
	private synchronized void startThreadIfNeeded() {
		if (idleThread == null) {
			idleThread = new IdleThread();
			idleThread.start();
		}
	}

	private synchronized void cancelThread() {
		if (idleThread != null) {
			idleThread.cancel();
			idleThread = null;
		}
	}

	public boolean isIdle() {
		Log.d(TAG, "[idlePublish] isIdle isIdle: " + isIdle);
		return isIdle;
	}

}
