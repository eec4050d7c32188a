package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The in-call controls over the communication screen's pages: their buttons (by slot: 0 mute,
 * 1 hold, 2 speaker, 13 overflow, 14 complete a transfer) go to the call function listener or the
 * call control listener; the controls hide after a while when they have a hide timer; the call's
 * clock and quality show. The call's state comes in the arguments that CommunicationFragment
 * writes; subclasses lay out the buttons in {@link #control_container}.
 */
public abstract class CallControlBase extends BaseFragment implements View.OnClickListener {

	/** Events for the call control listener; 1 is the camera swap. */
	public static final int EVENT_SWAP_CAMERA = 1;
	/**
	 * The listeners switch on these values, so the three must stay distinct.
	 */
	public static final int EVENT_OVERFLOW = 2;
	public static final int EVENT_COMPLETE_TRANSFER = 4;

	/**
	 * Milliseconds: the controls hide 5 s after the timer starts or the last click.
	 */
	private static final long HIDE_DELAY = 5000;

	/** Told of the events of the call controls. */
	public interface OnCallControlEventListener {

		void onCallControlEvent(int event);

		/** A background call was tapped: its call id is the view's tag. */
		void onCallControlSwapEvent(View view);
	}

	protected ViewGroup control_container;

	protected boolean hasMoreThanOneCamera;

	protected boolean canAddVideo;

	protected boolean hasCallSecurity;

	protected boolean showSwapCamera;

	/**
	 * Empty until the first tick finds a current call with a start time.
	 */
	protected CharSequence lastKnownTime = "";

	protected int lastCallQuality;

	protected OnCallControlEventListener mCallControlEventListener;

	private CallFunctionEventListener callFunctionEventListener;

	private boolean hasHideTimer;

	/**
	 * Bound to the main looper, so hide and tick touch views on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable hide = new Runnable() {
		@Override
		public void run() {
			// A hide may fire after the fragment has left its parent, so this check is needed. It
			// does nothing unless the parent implements CommunicationEventsListener.
			if (isAdded() && !isDetached() && getParentFragment() instanceof CommunicationEventsListener) {
				((CommunicationEventsListener) getParentFragment()).updateCallControlVisibility();
			}
		}
	};

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			Call call = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCurrentCall();
			if (call != null && call.getStartTime() != null) {
				// The time is in whole elapsed seconds, e.g. 3725 s shows as "1:02:05".
				lastKnownTime = DateUtils.formatElapsedTime((System.currentTimeMillis() - call.getStartTime().getTime()) / 1000);
				updateCallClock();
			}
			// The tick reposts every second whether or not there is a call, until onStop removes
			// it. With no call, the clock keeps its last text.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set before creation. A missing key reads as false.
		Bundle args = getArguments();
		hasMoreThanOneCamera = args.getBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA");
		canAddVideo = args.getBoolean("EXTRA_CAN_ADD_VIDEO");
		hasCallSecurity = args.getBoolean("EXTRA_HAS_CALL_SECURITY");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.call_control_base, container, false);
		control_container = (ViewGroup) view.findViewById(R.id.control_container);
		return view;
	}

	/** The speaker button opens the audio sources while a Bluetooth headset is there. */
	@Override
	public void onStart() {
		super.onStart();
		CallControllerBusinessLogic calls = ClientCommonApplication.getInstance().getCallControllerBusinessLogic();
		boolean bluetooth = calls.isBluetoothDeviceAvailable();
		// With a Bluetooth device the button opens the audio sources and is no toggle; without one
		// it toggles the speaker.
		updateAudioSourceUI(bluetooth ? R.drawable.call_btn_audio_sources : R.drawable.call_btn_speaker, !bluetooth, true);
		enableOverflow(true);
		enableVideo(canAddVideo);
		handler.post(tick);
		startHideTimer();
	}

	@Override
	public void onStop() {
		// Both runnables are removed so that neither runs against a stopped fragment.
		handler.removeCallbacks(tick);
		handler.removeCallbacks(hide);
		super.onStop();
	}

	public void setHasHideTimer(boolean hasHideTimer) {
		this.hasHideTimer = hasHideTimer;
		// Turning the timer off also cancels a hide already pending.
		handler.removeCallbacks(hide);
		startHideTimer();
	}

	/** With a hide timer, the controls hide after a while; each use starts the while again. */
	protected void startHideTimer() {
		handler.removeCallbacks(hide);
		if (hasHideTimer && isResumed()) {
			handler.postDelayed(hide, HIDE_DELAY);
		}
	}

	public void setShowSwapCamera(boolean showSwapCamera) {
		this.showSwapCamera = showSwapCamera;
		updateSwapCameraVisibility();
	}

	public void setCallFunctionEventListener(CallFunctionEventListener listener) {
		callFunctionEventListener = listener;
	}

	public void setCallControlEventListener(OnCallControlEventListener listener) {
		mCallControlEventListener = listener;
	}

	@Override
	public void onClick(View view) {
		startHideTimer();
		// Views without an Integer tag are ignored, but the click still restarts the hide timer.
		if (!(view.getTag() instanceof Integer)) {
			return;
		}
		int slot = (Integer) view.getTag();
		// Slots 13 and 14 become call control events. Every other slot, e.g. 0 mute, 1 hold, 2
		// speaker, goes to the call function listener as is.
		if (slot == 13 || slot == 14) {
			if (mCallControlEventListener != null) {
				mCallControlEventListener.onCallControlEvent(slot == 13 ? EVENT_OVERFLOW : EVENT_COMPLETE_TRANSFER);
			}
		} else if (callFunctionEventListener != null) {
			callFunctionEventListener.onCallFunctionSelected(slot);
		}
	}

	/** Shows the call's quality: 0 none, else its level. */
	protected void onCallQualityChanged(int quality) {
		lastCallQuality = quality;
		// A quality of 0 or below hides the indicator.
		updateCallQuality(-1, quality > 0 ? View.VISIBLE : View.GONE);
	}

	protected void setButtonEnabled(View button, boolean enabled) {
		button.setEnabled(enabled);
		// Disabled buttons show at 40% opacity.
		button.setAlpha(enabled ? 1f : 0.4f);
	}

	@Override
	protected View getFocusPool() {
		return null;
	}

	public abstract void enableSpeaker(boolean enabled);

	public abstract void updateAudioSourceUI(int speakerIcon, boolean speakerToggle, boolean speakerEnabled);

	protected abstract void updateSwapCameraVisibility();

	public abstract void rebuildGrid();

	public abstract void update();

	public abstract void toggleHold(boolean isOnHold);

	public abstract void enableHold(boolean enabled);

	public abstract void toggleMute(boolean isMuted);

	public abstract void enableMute(boolean enabled);

	public abstract void toggleSpeaker(boolean isSpeakerOn);

	protected abstract void enableVideo(boolean enabled);

	protected abstract void enableVoiceOnly(boolean enabled);

	public abstract void enableOverflow(boolean enabled);

	public abstract void enableSwapCamera(boolean enabled);

	public abstract void enableCompleteTransfer(boolean enabled);

	protected abstract void updateCallQuality(int imageId, int visibility);

	protected abstract void updateCallClock();
}
