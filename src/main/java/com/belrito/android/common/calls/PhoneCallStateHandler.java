package com.belrito.android.common.calls;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.belrito.android.common.listener.TelephonyStateListener;
import com.belrito.android.utils.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the phone's own (cellular) calls and service through TelephonyManager and tells its
 * listeners of each change of the call state.
 */
public class PhoneCallStateHandler extends PhoneStateListener {

	private static final String TAG = Log.getTagClient(PhoneCallStateHandler.class);

	/**
	 * Copy-on-write, so listeners may be added or removed while a change is handed out.
	 * addIfAbsent keeps each listener only once.
	 */
	private final CopyOnWriteArrayList<TelephonyStateListener> listeners = new CopyOnWriteArrayList<TelephonyStateListener>();

	/**
	 * Both fields are volatile because they are set by the telephony callbacks and read from any
	 * thread. They stay idle and powered off until the first report.
	 */
	private volatile int callState = TelephonyManager.CALL_STATE_IDLE;

	private volatile int serviceState = ServiceState.STATE_POWER_OFF;

	public PhoneCallStateHandler(final Context context) {
		((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this,
				PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		Log.d(TAG, "onCallStateChanged " + state);
		callState = state;
		for (TelephonyStateListener listener : listeners) {
			// Each listener gets the state and number exactly as TelephonyManager gave them.
			listener.onCallStateChanged(state, incomingNumber);
		}
	}

	@Override
	public void onServiceStateChanged(ServiceState state) {
		serviceState = state.getState();
	}

	/**
	 * True while a cellular call rings or is off hook.
	 */
	public boolean isPhoneCallInProgress() {
		return callState != TelephonyManager.CALL_STATE_IDLE;
	}

	/**
	 * True while the radio is on and can place emergency calls (in service or emergency calls
	 * only).
	 */
	public boolean canCallEmergencyNumbers() {
		// Any other state, including the power-off start value, counts as unable to call.
		return serviceState == ServiceState.STATE_IN_SERVICE || serviceState == ServiceState.STATE_EMERGENCY_ONLY;
	}

	public void addListener(final TelephonyStateListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(final TelephonyStateListener listener) {
		listeners.remove(listener);
	}
}
