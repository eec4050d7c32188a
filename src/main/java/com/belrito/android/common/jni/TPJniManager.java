package com.belrito.android.common.jni;

/**
 * The wrapper of the native SIP stack: registration with the SIP server and the SIP calls. The
 * stack runs on its own threads; what it reports comes back through the registered
 * {@link SipConnectionJniCallbacks} and {@link SipCallJniCallbacks}, on the stack's thread.
 */
public class TPJniManager {

	/**
	 * Sets the stack up with the configuration document (its SIP account: sipUserName,
	 * sipPassword, sipDomain), the user agent, a folder for its files and whether calls may also
	 * reach the user by push.
	 */
	public native void init(String configXml, String userAgent, String filesDirPath, boolean pushEnabled);

	/** A newer configuration document, for the next registration. */
	public native void updateConfig(String configXml);

	/**
	 * Starts the registration with the SIP server.
	 * @return false when the stack is not set up; the result comes through the connection callbacks
	 */
	public native boolean connectSip();

	/**
	 * Ends the registration started by connectSip.
	 */
	public native void disconnectSip();

	/** True while registered with the SIP server. */
	public native boolean isConnected();

	/** Ends the calls and the registration and frees the stack; init sets it up again. */
	public native void unload();

	/**
	 * The network came back.
	 * @param type 0 Wi-Fi, 1 mobile, 2 other
	 * @param networkId tells one network from another
	 */
	public native void internetAvailable(int type, String networkId);

	/**
	 * The network is gone. internetAvailable announces the next one, with its type and id.
	 */
	public native void internetUnavailable();

	/** The access network and location, for the P-Access-Network-Info header of the next requests. */
	public native void setPaniHeaderInfo(String header);

	/**
	 * Both callback sets are called on the stack's thread, so UI work must be handed to the main
	 * thread.
	 */
	public native void registerConnectionCallbacks(SipConnectionJniCallbacks callbacks);

	public native void registerCallCallbacks(SipCallJniCallbacks callbacks);

	/**
	 * Sends the INVITE and blocks until the far end takes it up.
	 * @return false when the call could not be set up
	 */
	public native boolean startOutgoingAudioCall(int callId, String remoteUri);

	/**
	 * As the audio call: it blocks, so call it off the main thread. The given callId stays the
	 * call's id.
	 */
	public native boolean startOutgoingVideoCall(int callId, String remoteUri);

	/** The next outgoing call goes to the server's echo service (a test call). */
	public native void nextCallIsEcho();

	/**
	 * callId is the id that onIncomingCall reported.
	 */
	public native boolean answerCall(int callId);

	/** Hangs up, or declines a call that has not been answered. */
	public native boolean endCall(int callId);

	public native boolean holdCall(int callId);

	public native boolean resumeCall(int callId);

	/** Mutes or unmutes the microphone in the call. */
	public native boolean muteCall(int callId, boolean mute);

	/**
	 * digits may hold several tones in one string.
	 */
	public native boolean sendDtmf(int callId, String digits);

	/** Blind transfer of the call's far end to the URI. */
	public native boolean transferCall(int callId, String targetUri);

	/** Transfer after talking first: connects the far ends of the two calls. */
	public native boolean transferToCall(int callId, int targetCallId);

	/** Joins the far end of the second call into a conference with the first. */
	public native boolean startConference(int callId, int joinedCallId);

	static {
		// Loads the native library when the class is first used, before any native method runs.
		// Without it, every native call throws UnsatisfiedLinkError.
		System.loadLibrary("TPJni");
	}
}
