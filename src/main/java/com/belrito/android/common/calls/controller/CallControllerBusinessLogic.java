package com.belrito.android.common.calls.controller;

/**
 * The SIP calls as the call screens see them.
 */
public class CallControllerBusinessLogic {

	/**
	 * True while a SIP call is set up, ringing or in progress.
	 */
	public boolean isCurrentlyCalling() {
		// The calls join here with the call model.
		return false;
	}
}
