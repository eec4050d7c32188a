package com.belrito.android.common.sip;

/**
 * Told whether an outgoing call's INVITE was taken up.
 */
public interface OnCallInviteFinishedListener {

	void onInviteSuccessful(int callId);

	/**
	 * callId is the id this client gave the call when it placed it.
	 */
	void onInviteFail(int callId);
}
