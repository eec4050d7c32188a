package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The SIP calls as the call screens see them: the current call and the one in the background, and
 * the audio of the calls (an AudioController while there are calls). The SipCallManager hands it
 * each change; it tells the call screen (ActiveCallsUpdateListener) and the communication screen
 * (CommunicationEventsListener). Those listeners are called on the thread of the change, the SIP
 * stack's or a worker's.
 */
public class CallControllerBusinessLogic implements BluetoothEventsListener, AudioController.SpeakerphoneListener {

	private static final String TAG = Log.getTagClient(CallControllerBusinessLogic.class);

	private final Context context;

	/**
	 * currentCall and backgroundCall change only in the synchronized onCall methods. volatile lets
	 * the getters read them without the lock.
	 */
	private volatile Call currentCall;

	private volatile Call backgroundCall;

	/**
	 * Created with the first added call and released once currentCall becomes null.
	 */
	private volatile AudioController audioController;

	private volatile ActiveCallsUpdateListener activeCallsUpdateListener;

	private volatile CommunicationEventsListener communicationEventsListener;

	public CallControllerBusinessLogic(final Context context) {
		this.context = context;
	}

	private SipCallManager sipCallManager() {
		return ClientCommonApplication.getInstance().getSipCallManager();
	}

	public Call getCurrentCall() {
		return currentCall;
	}

	public Call getBackgroundCall() {
		return backgroundCall;
	}

	public Call getCall(final int callId) {
		return sipCallManager().getCall(callId);
	}

	/**
	 * True while a SIP call is set up, ringing or in progress.
	 */
	public boolean isCurrentlyCalling() {
		return currentCall != null;
	}

	public boolean getSpeakerOn() {
		// Read once into a local, because the field can be set to null between the check and the
		// use. The audio methods below do the same.
		final AudioController audio = audioController;
		return audio != null && audio.getSpeakerOn();
	}

	/**
	 * Video can be added to an answered audio call with one far end, when video is licensed.
	 */
	public boolean canAddVideo() {
		final Call call = currentCall;
		return call != null && call.isAccepted() && !call.isTerminated() && !call.isVideo() && !call.isConference()
				&& LicenseManager.getInstance().isVideoLicensed();
	}

	public boolean isBluetoothDeviceAvailable() {
		final AudioController audio = audioController;
		return audio != null && audio.isBluetoothDeviceAvailable();
	}

	/**
	 * @return the chat with the call's far end (a chat whose address is the number or SIP address
	 *         of one of the call's far ends), or null
	 */
	public ChatBean getChatBeanForCall(final Call call) {
		if (call == null) {
			return null;
		}
		// The first far end that has a chat wins. A conference may have several far ends.
		for (ContactInfo remote : call.getRemoteContactInfosList()) {
			final ChatBean chat = MockMSRPChatManager.getInstance().findChatByXmppUri(remote.getNumber());
			if (chat != null) {
				return chat;
			}
		}
		return null;
	}

	public boolean hasTransferTalkFirstCalls() {
		return sipCallManager().hasTransferTalkFirstCalls();
	}

	public void audioThroughSpeaker() {
		final AudioController audio = audioController;
		if (audio != null) {
			audio.audioThroughSpeaker();
		}
	}

	public void audioThroughHandset() {
		final AudioController audio = audioController;
		if (audio != null) {
			audio.audioThroughHandset();
		}
	}

	public void audioThroughBluetooth() {
		final AudioController audio = audioController;
		if (audio != null) {
			audio.audioThroughBluetooth();
		}
	}

	public void setActiveCallsUpdateListener(final ActiveCallsUpdateListener listener) {
		activeCallsUpdateListener = listener;
	}

	public void removeActiveCallsUpdateListener(final ActiveCallsUpdateListener listener) {
		// Clears only if this listener is still the one set, so a screen going away can't clear
		// the listener of the screen that replaced it.
		if (activeCallsUpdateListener == listener) {
			activeCallsUpdateListener = null;
		}
	}

	public void setCommunicationEventsListener(final CommunicationEventsListener listener) {
		communicationEventsListener = listener;
	}

	public void removeCommunicationEventsListener(final CommunicationEventsListener listener) {
		if (communicationEventsListener == listener) {
			communicationEventsListener = null;
		}
	}

	/**
	 * A call placed becomes the current one, and the one before goes to the background; a call
	 * that arrives during another waits in the background. The first call gets the audio
	 * controller. Without a communication screen, the call screen is opened.
	 */
	public synchronized void onCallAdded(final Call call) {
		// The controller also hears of speakerphone and Bluetooth changes through this object, and
		// it registers the headset plug receiver.
		if (audioController == null) {
			final ClientCommonApplication app = ClientCommonApplication.getInstance();
			audioController = new AudioController(context, app.getSipCallManager(), app.getTPJniManager(),
					(AudioManager) context.getSystemService(Context.AUDIO_SERVICE), this);
			audioController.setBluetoothListener(this);
			audioController.registerHeadsetPlugReceiver();
		}
		// When there are two calls already, the old background call is dropped from these fields.
		// An outgoing call pushes the current one back; an incoming call takes the background
		// place.
		if (currentCall == null) {
			currentCall = call;
		} else if (call.isOutgoing()) {
			backgroundCall = currentCall;
			currentCall = call;
		} else {
			backgroundCall = call;
		}
		notifyCallInfoUpdated(call);
		notifyCallsChanged();
		// Checked after the notices. An open communication screen shows the call itself.
		if (communicationEventsListener == null) {
			// No call screen is open: the launcher opens it for the call, as the call in progress
			// notification does.
			final Intent intent = IntentUtils.createSingleTopActivityIntent(context, LauncherActivity.class);
			intent.setAction("action_voice_call");
			intent.putExtra("EXTRA_CALL_ID", call.getId());
			// NEW_TASK is needed because context need not be an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * The current call is the one in progress: when the background call is answered or resumed
	 * while the current one is held, the two swap.
	 */
	public synchronized void onCallUpdated(final Call call) {
		final Call current = currentCall;
		final Call background = backgroundCall;
		// Tested on every call update, not only updates of the given call.
		if (background != null && current != null && current.isOnHold() && background.isAccepted() && !background.isOnHold()) {
			currentCall = background;
			backgroundCall = current;
		}
		notifyCallInfoUpdated(call);
		final CommunicationEventsListener listener = communicationEventsListener;
		if (listener != null) {
			// The call screen already heard of this call through onCallInfoUpdated. Here only the
			// communication screen hears of it.
			listener.onCallsUpdated();
		}
	}

	/**
	 * The call's audio starts; the call screen shows the dial pad for a feature access code.
	 */
	public synchronized void onCallAnswered(final Call call) {
		final AudioController audio = audioController;
		if (audio != null) {
			// Audio focus is taken once a call is answered, not while it rings.
			audio.requestAudioFocus();
			if (call.isVideo()) {
				audio.tuneAudioForVideoCall();
			}
		}
		// onCallUpdated is also synchronized. The lock is re-entrant, so this nested call doesn't
		// block.
		onCallUpdated(call);
		final ActiveCallsUpdateListener listener = activeCallsUpdateListener;
		// For a call that isFAC, the dial pad is shown after the update.
		if (call.isFAC() && listener != null) {
			listener.showDialpadTab();
		}
	}

	/**
	 * The call ended (it was in the given state before); the background call, if any, becomes the
	 * current one. With the last call the audio controller is released.
	 */
	public synchronized void onCallRemoved(final Call call, final int previousState) {
		// The background call moves up. With no background call, currentCall becomes null.
		if (call == currentCall) {
			currentCall = backgroundCall;
			backgroundCall = null;
		} else if (call == backgroundCall) {
			backgroundCall = null;
		}
		// No call is left, so the controller is released and dropped, and the next call builds a
		// new one.
		if (currentCall == null && audioController != null) {
			audioController.release();
			audioController = null;
		}
		notifyCallInfoUpdated(call);
		final ActiveCallsUpdateListener listener = activeCallsUpdateListener;
		if (listener != null) {
			// Only previous states 2 and 4 give a notice; any other state gives none.
			if (previousState == 2) {
				listener.onIncomingCallTerminated();
			} else if (previousState == 4) {
				listener.onWaitingCallTerminated();
			}
		}
		notifyCallsChanged();
		final CommunicationEventsListener communication = communicationEventsListener;
		if (communication != null) {
			communication.onCallEnded();
		}
	}

	private void notifyCallInfoUpdated(final Call call) {
		final ActiveCallsUpdateListener listener = activeCallsUpdateListener;
		if (listener != null) {
			listener.onCallInfoUpdated(call);
		}
	}

	private void notifyCallsChanged() {
		final ActiveCallsUpdateListener listener = activeCallsUpdateListener;
		if (listener != null) {
			listener.updateCurrentCalls();
		}
		final CommunicationEventsListener communication = communicationEventsListener;
		if (communication != null) {
			communication.onCallsUpdated();
		}
	}

	private void notifyAudioSourceUpdated() {
		final CommunicationEventsListener communication = communicationEventsListener;
		// Audio events that come after the last call are not passed on.
		if (communication != null && currentCall != null) {
			communication.onAudioSourceUpdated();
		}
	}

	@Override
	public void onSpeakerPhoneSwitched(boolean speakerPhone) {
		Log.d(TAG, "onSpeakerPhoneSwitched " + speakerPhone);
		notifyAudioSourceUpdated();
	}

	@Override
	public void onBluetoothHeadsetConnected() {
		notifyAudioSourceUpdated();
	}

	@Override
	public void onBluetoothHeadsetDisconnected() {
		notifyAudioSourceUpdated();
	}

	@Override
	public void onAudioStateChanged(int systemState) {
		notifyAudioSourceUpdated();
	}

	/**
	 * The headset's call button answers a call that rings; a long press declines it.
	 */
	@Override
	public void onBluetoothCallButtonPressed() {
		final ActiveCallsUpdateListener listener = activeCallsUpdateListener;
		final Call call = currentCall;
		// Only an incoming call that is not yet answered reacts. During an answered or outgoing
		// call the button does nothing.
		if (listener != null && call != null && !call.isOutgoing() && !call.isAccepted()) {
			listener.onAnswerCallViaBluetooth();
		}
	}

	@Override
	public void onBluetoothCallButtonLongPressed() {
		final ActiveCallsUpdateListener listener = activeCallsUpdateListener;
		final Call call = currentCall;
		if (listener != null && call != null && !call.isOutgoing() && !call.isAccepted()) {
			listener.onDeclineCallViaBluetooth();
		}
	}
}
