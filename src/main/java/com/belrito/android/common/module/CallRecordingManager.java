package com.belrito.android.common.module;

/**
 * The user's call recording mode on the server ("Always", "On Demand", "Never", ...), read at login.
 */
public class CallRecordingManager {

	private static CallRecordingManager instance;

	/**
	 * Written at login. Volatile, so readers on other threads see the latest mode.
	 */
	private volatile String mode;

	/**
	 * Synchronized, so concurrent first calls still share one instance.
	 */
	public static synchronized CallRecordingManager getInstance() {
		if (instance == null) {
			instance = new CallRecordingManager();
		}
		return instance;
	}

	public void setMode(final String mode) {
		this.mode = mode;
	}
}
