package com.belrito.android.common.sip;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.belrito.android.common.bluetooth.BluetoothManager;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.jni.SipCallJniCallbacks;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.push.CallStatusChangePushNotification;
import com.belrito.android.common.push.NewCallPushNotification;
import com.belrito.android.common.push.VMPushNotification;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The SIP calls: places them through the SIP stack (TPJniManager), follows what the stack reports
 * of each, and hands every change to the CallControllerBusinessLogic. Holds the Bluetooth manager
 * while there are calls.
 */
public class SipCallManager implements SipCallJniCallbacks, OnCallInviteFinishedListener {

	private static final String TAG = Log.getTagClient(SipCallManager.class);

	/** A call and one more: waiting, or on hold in the background. */
	private static final int MAX_NUMBER_OF_CALLS = 2;

	private final ClientCommonApplication app;

	/**
	 * The calls by id. Its size caps the calls, and the first call added to an empty map starts
	 * the Bluetooth manager.
	 */
	private final ConcurrentHashMap<Integer, Call> calls = new ConcurrentHashMap<Integer, Call>();

	/** Incoming calls the user declined: they end unanswered but are not missed. */
	private final Set<Integer> declinedCalls = ConcurrentHashMap.newKeySet();

	/** The calls that pick up pushed calls, by the pushed call's id. */
	private final ConcurrentHashMap<String, Integer> pushCalls = new ConcurrentHashMap<String, Integer>();

	/**
	 * Ids given out here start at 1, so the -1 of holdActiveCalls never matches one of them.
	 */
	private final AtomicInteger nextCallId = new AtomicInteger(1);

	private volatile BluetoothManager bluetoothManager;

	private BroadcastReceiver bluetoothReceiver;

	public SipCallManager(final ClientCommonApplication app) {
		this.app = app;
		// From here on, the stack's call reports come to the SipCallJniCallbacks methods below.
		app.getTPJniManager().registerCallCallbacks(this);
	}

	private CallControllerBusinessLogic callController() {
		return app.getCallControllerBusinessLogic();
	}

	private TPJniManager jni() {
		return app.getTPJniManager();
	}

	public Call getCall(final int callId) {
		return calls.get(callId);
	}

	/**
	 * Places a call to the SIP URI; a call in progress is put on hold first.
	 */
	public void onOutgoingCall(boolean isVideo, String uri, boolean isFAC, ArrayList<String> waitingDtmf, boolean isTestCall, String originalNumber) {
		startCall(isVideo, uri, Call.NO_TRANSFER_ID, isFAC, waitingDtmf, isTestCall, originalNumber);
	}

	/**
	 * Transfer after talking first: holds the call and calls the number the call is to be
	 * transferred to; completeTransfer then connects the two far ends.
	 */
	public void startTransferTalkFirst(final int callId, final String number) {
		startCall(false, ContactUtils.createSipUriWithDefaultDomain(app, number), callId, false, null, false, number);
	}

	public void completeTransfer(final int transferTalkFirstCallId) {
		final Call call = calls.get(transferTalkFirstCallId);
		if (call != null && call.isTransferTalkFirst()) {
			jni().transferToCall(call.getTransferTalkFirstId(), transferTalkFirstCallId);
		}
	}

	/**
	 * A call came by push: it is picked up by calling the server's pick-up code with the call's
	 * appearance.
	 */
	public void onIncomingPushCall(final NewCallPushNotification notification) {
		Log.d(TAG, "onIncomingPushCall " + notification.getCallId());
		// The pick-up is placed like any outgoing call, so a call in progress goes on hold first.
		final int callId = startCall(false, notification.getCallingURI(), Call.NO_TRANSFER_ID, true, null, false, notification.getCallingNumber());
		if (notification.getCallId() != null) {
			// Without the pushed call's id, no later status push can end this pick-up.
			pushCalls.put(notification.getCallId(), callId);
		}
	}

	/**
	 * A pushed call was answered elsewhere or released before it was picked up: its pick-up call
	 * ends. Other states change nothing.
	 */
	public void onPNCallStatusChange(final CallStatusChangePushNotification notification) {
		Log.d(TAG, "onPNCallStatusChange " + notification.getCallId() + " " + notification.getStatus());
		// An alerting call is still ringing, so its pick-up stays.
		if (notification.getCallId() == null || "alerting".equals(notification.getStatus())) {
			return;
		}
		// The entry is removed for every final status, so a second status for the same call does
		// nothing.
		final Integer callId = pushCalls.remove(notification.getCallId());
		final Call call = callId == null ? null : calls.get(callId);
		// A pick-up that was already answered stays on.
		if (call != null && !call.isAccepted()) {
			jni().endCall(callId);
		}
	}

	/** Message waiting: the voice mail notification shows the new messages. */
	public void onMWI(final VMPushNotification notification) {
		if (notification.getNewMessages() > 0) {
			app.getAppNotificationManager().showVoicemailNotification(notification.getNewMessages());
		} else {
			app.getAppNotificationManager().cancelVoicemailNotification();
		}
	}

	private int startCall(boolean isVideo, String uri, int transferTalkFirstId, boolean isFAC, ArrayList<String> waitingDtmf, boolean isTestCall, String originalNumber) {
		// -1 matches no call, so every answered call that is not on hold is held before the new
		// one.
		holdActiveCalls(-1);
		// The first call gets 1 and the next gets 2, even when two are placed at once.
		final int callId = nextCallId.getAndIncrement();
		final Call call = new Call(callId, contact(null, uri), 1, isVideo,
				transferTalkFirstId, isFAC, "", waitingDtmf, isTestCall, originalNumber);
		// The call is in the map before the INVITE starts, so the stack's reports for its id find
		// it.
		addCall(call);
		// The INVITE runs on its own thread, and its outcome comes back to onInviteSuccessful or
		// onInviteFail.
		new InviteThread(callId, uri, isVideo, this).start();
		return callId;
	}

	private static ContactInfo contact(final String displayName, final String uri) {
		return new ContactInfo(displayName, SipSimpleUtils.partialStripSipUri(uri), null, null, null, null, null, null);
	}

	private void addCall(final Call call) {
		call.updateDisplayInformation();
		// Only the first call starts the Bluetooth manager, before it is put in the map.
		if (calls.isEmpty()) {
			startBluetooth();
		}
		calls.put(call.getId(), call);
		callController().onCallAdded(call);
	}

	@Override
	public void onInviteSuccessful(int callId) {
		Log.d(TAG, "onInviteSuccessful " + callId);
	}

	@Override
	public void onInviteFail(int callId) {
		Log.d(TAG, "onInviteFail " + callId);
		// A failed INVITE ends the call as a normal end. Being outgoing, it is never counted as
		// missed.
		onCallEnded(callId, END_REASON_NORMAL);
	}

	@Override
	public void onIncomingCall(int callId, String remoteUri, String displayName, boolean isVideo) {
		Log.d(TAG, "onIncomingCall " + callId + " " + remoteUri);
		// With two calls already on, a new incoming one is ended at once and is never added or
		// shown.
		if (hasReachedMaxNumberOfCalls()) {
			jni().endCall(callId);
			return;
		}
		// A call that arrives while another is on is a waiting call (4), else an incoming one (2).
		addCall(new Call(callId, contact(displayName, remoteUri),
				calls.isEmpty() ? 2 : 4, isVideo, ""));
	}

	@Override
	public void onCallEarlyMedia(int callId) {
		final Call call = calls.get(callId);
		if (call != null) {
			call.startEarlyMedia();
			callController().onCallUpdated(call);
		}
	}

	/**
	 * The DTMF digits dialled after the number are sent once the far end answers.
	 */
	@Override
	public void onCallAnswered(int callId, String paiName, String paiNumber) {
		final Call call = calls.get(callId);
		if (call == null) {
			return;
		}
		call.setPaiName(paiName);
		call.setPaiNumber(paiNumber);
		call.updateDisplayInformation();
		call.startCall();
		app.getAppNotificationManager().showCallingNotification(callId, call.getDisplayName());
		// The digits go out one sendDtmf per entry, in the order they were dialled, before the
		// controller is told.
		if (call.hasWaitingDTMFs()) {
			for (String digits : call.getWaitingDTMFs()) {
				jni().sendDtmf(callId, digits);
			}
		}
		callController().onCallAnswered(call);
	}

	@Override
	public void onCallHeld(int callId) {
		final Call call = calls.get(callId);
		if (call != null) {
			call.holdCall();
			callController().onCallUpdated(call);
		}
	}

	@Override
	public void onCallResumed(int callId) {
		final Call call = calls.get(callId);
		if (call != null) {
			call.resumeCall();
			callController().onCallUpdated(call);
		}
	}

	@Override
	public void onCallTransferred(int callId) {
		final Call call = calls.get(callId);
		if (call != null) {
			call.transferCompleted();
			callController().onCallUpdated(call);
		}
	}

	/**
	 * The joined call's far end becomes a participant of the conference, and that call ends.
	 */
	@Override
	public void onConferenceStarted(int callId, int joinedCallId) {
		final Call conference = calls.get(callId);
		final Call joined = calls.remove(joinedCallId);
		if (conference == null || joined == null) {
			return;
		}
		if (!conference.isConference()) {
			conference.startConference();
		}
		// Only the first far end of the joined call is taken into the conference.
		conference.addRemoteContactInfo(joined.getRemoteContactInfosList().get(0));
		// The state is read before terminateCall, and the controller gets that earlier state.
		final int joinedState = joined.getState();
		joined.terminateCall();
		callController().onCallRemoved(joined, joinedState);
		callController().onCallUpdated(conference);
	}

	/**
	 * An incoming call that ends before it was answered, and that the user did not decline, is a
	 * missed call.
	 */
	@Override
	public void onCallEnded(int callId, int reason) {
		final Call call = calls.remove(callId);
		// The declined mark is removed even when the call is unknown, so an id never stays marked
		// once its end is reported.
		final boolean declined = declinedCalls.remove(callId);
		if (call == null) {
			return;
		}
		Log.d(TAG, "onCallEnded " + callId + " reason " + reason);
		final int state = call.getState();
		// Missed means incoming, never answered, not declined here, and not completed elsewhere.
		final boolean missed = !call.isOutgoing() && !call.isAccepted() && !declined
				&& reason != END_REASON_COMPLETED_ELSEWHERE;
		if (reason == END_REASON_COMPLETED_ELSEWHERE) {
			call.completeElsewhere();
		} else {
			call.terminateCall();
		}
		callController().onCallRemoved(call, state);
		// The calling notification goes away only with the last call.
		if (calls.isEmpty()) {
			app.getAppNotificationManager().cancelCallingNotification();
		}
		if (missed) {
			app.getAppNotificationManager().showMissedCallsNotification(call.getDisplayName());
		}
	}

	/**
	 * Answers the call; a call in progress is put on hold first.
	 */
	public void answerCall(final int callId) {
		// Every other answered call that is not on hold is held before this one is answered.
		holdActiveCalls(callId);
		jni().answerCall(callId);
	}

	/**
	 * Hangs up, or declines a call that rings.
	 */
	public void endCall(final int callId) {
		final Call call = calls.get(callId);
		// Only a ringing incoming call is marked as declined, so its end is not shown as missed.
		if (call != null && !call.isOutgoing() && !call.isAccepted()) {
			declinedCalls.add(callId);
		}
		jni().endCall(callId);
	}

	public void holdCall(final int callId) {
		jni().holdCall(callId);
	}

	/**
	 * Resumes the call; a call in progress is put on hold first, so the two swap.
	 */
	public void resumeCall(final int callId) {
		holdActiveCalls(callId);
		jni().resumeCall(callId);
	}

	public void muteCall(final int callId, final boolean mute) {
		final Call call = calls.get(callId);
		// The call's own mute state changes only when the stack reports that the mute worked.
		if (call != null && jni().muteCall(callId, mute)) {
			if (mute) {
				call.muteCall();
			} else {
				call.unmuteCall();
			}
			callController().onCallUpdated(call);
		}
	}

	public void sendDtmf(final int callId, final String digits) {
		jni().sendDtmf(callId, digits);
	}

	public void transferCall(final int callId, final String number) {
		jni().transferCall(callId, ContactUtils.createSipUriWithDefaultDomain(app, number));
	}

	public void startConference(final int callId, final int joinedCallId) {
		jni().startConference(callId, joinedCallId);
	}

	private void holdActiveCalls(final int exceptCallId) {
		for (Call call : calls.values()) {
			if (call.getId() != exceptCallId && call.isAccepted() && !call.isOnHold()) {
				holdCall(call.getId());
			}
		}
	}

	/**
	 * The stack dropped its calls with its registration: they all end.
	 */
	public void onSipConnectionLost() {
		// onCallEnded removes each call while this loop runs. A ConcurrentHashMap key set allows
		// that without error.
		for (Integer callId : calls.keySet()) {
			onCallEnded(callId, END_REASON_NORMAL);
		}
	}

	public boolean hasReachedMaxNumberOfCalls() {
		// Every call in the map counts, whether ringing, held or active, so two calls reach the
		// limit.
		return calls.size() >= MAX_NUMBER_OF_CALLS;
	}

	/**
	 * A call to the test call number, when the configuration enables test calls.
	 */
	public boolean isTestCall(final String number) {
		final UCConfiguration configuration = app.getUCConfiguration();
		// number must not be null.
		return configuration.isTestCallsEnabled() && number.equals(configuration.getTestCallNumber());
	}

	public boolean hasBackgroundCalls() {
		return callController().getBackgroundCall() != null;
	}

	public boolean hasBackgroundConference() {
		final Call background = callController().getBackgroundCall();
		return background != null && background.isConference();
	}

	public boolean hasTransferTalkFirstCalls() {
		for (Call call : calls.values()) {
			if (call.isTransferTalkFirst()) {
				return true;
			}
		}
		return false;
	}

	public boolean isVideoCall() {
		final Call current = callController().getCurrentCall();
		return current != null && current.isVideo();
	}

	public BluetoothManager getBluetoothManager() {
		return bluetoothManager;
	}

	/**
	 * A Bluetooth manager for the calls, fed with the headset's connection and the SCO audio
	 * state that the system broadcasts.
	 */
	private synchronized void startBluetooth() {
		bluetoothManager = new BluetoothManager(app, (AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		bluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The field is read once, so the whole broadcast is handled by one manager.
				final BluetoothManager manager = bluetoothManager;
				if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
					manager.onAudioStateChanged(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1));
				} else if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED) {
					manager.onBluetoothHeadsetConnected();
				} else if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_DISCONNECTED) {
					manager.onBluetoothHeadsetDisconnected();
				}
			}
		};
		final IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		app.registerReceiver(bluetoothReceiver, filter);
	}

	/**
	 * Releases the Bluetooth manager of the calls (the audio controller does, when the last call
	 * ends). It stays reachable, released, for the audio routing still under way.
	 */
	public synchronized void resetBluetooth() {
		// The receiver marks a started manager, so a second reset does nothing.
		if (bluetoothReceiver != null) {
			app.unregisterReceiver(bluetoothReceiver);
			bluetoothReceiver = null;
			bluetoothManager.releaseManager();
		}
	}
}
