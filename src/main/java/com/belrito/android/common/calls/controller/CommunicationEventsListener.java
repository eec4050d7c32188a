package com.belrito.android.common.calls.controller;

/**
 * The communication screen, told of changes of the calls it shows.
 */
public interface CommunicationEventsListener {

	void onCallsUpdated();

	/**
	 * When a call is removed, this comes after onCallsUpdated.
	 */
	void onCallEnded();

	void onAudioSourceUpdated();

	void onCallSecurityPresent(boolean hasCallSecurity);

	void showBlockingSpinner(int resId);

	void hideBlockingSpinner();

	void updateCallControlVisibility();
}
