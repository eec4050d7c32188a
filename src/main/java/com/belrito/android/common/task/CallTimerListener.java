package com.belrito.android.common.task;

/**
 * Told each second of the time a call has lasted.
 */
public interface CallTimerListener {

	/**
	 * clockTime is the elapsed time as text, for example "01:05" after 65 seconds.
	 */
	void onTimeChanged(String clockTime);
}
