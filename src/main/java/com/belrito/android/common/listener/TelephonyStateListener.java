package com.belrito.android.common.listener;

/**
 * Told when the phone's own call state changes (one of TelephonyManager's CALL_STATE_* values).
 */
public interface TelephonyStateListener {

	/**
	 * incomingNumber matters only for a ringing call. For other states it may be empty.
	 */
	void onCallStateChanged(int state, String incomingNumber);
}
