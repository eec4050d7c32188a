package com.belrito.android.common.task;

import android.text.format.DateUtils;

import java.util.TimerTask;

/**
 * Counts the seconds of a call: scheduled every second, each run counts one more and hands the
 * time on as "MM:SS" (or "H:MM:SS").
 */
public class CallTimerTask extends TimerTask {

	private final CallTimerListener listener;

	private volatile int currentCount;

	public CallTimerTask(final CallTimerListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// Each run shows the count before adding one. From 0, the first run shows "00:00", and
		// 3725 shows "1:02:05".
		listener.onTimeChanged(DateUtils.formatElapsedTime(currentCount++));
	}

	public void resetCurrentCount(final int count) {
		// The next run shows this count.
		currentCount = count;
	}
}
