package com.belrito.android.common.jni;

/**
 * Told by the SIP stack how its calls go. The stack numbers the calls it receives itself; an
 * outgoing call keeps the id it was started with.
 */
public interface SipCallJniCallbacks {

	/** An end reason: the call ended normally (hung up, declined, cancelled, failed). */
	int END_REASON_NORMAL = 0;

	/** An end reason: an incoming call was answered on another device of the user. */
	int END_REASON_COMPLETED_ELSEWHERE = 1;

	/**
	 * callId is the stack's own number for the incoming call. Later callbacks about this call
	 * carry the same id.
	 */
	void onIncomingCall(int callId, String remoteUri, String displayName, boolean isVideo);

	/** The far end rings (ringback arrives as early media). */
	void onCallEarlyMedia(int callId);

	/** The far end answered; its asserted identity (P-Asserted-Identity) as name and number. */
	void onCallAnswered(int callId, String paiName, String paiNumber);

	void onCallHeld(int callId);

	void onCallResumed(int callId);

	void onCallTransferred(int callId);

	/** The far end of the joined call is now a participant of the conference of callId. */
	void onConferenceStarted(int callId, int joinedCallId);

	/**
	 * reason is one of the END_REASON_* values.
	 */
	void onCallEnded(int callId, int reason);
}
