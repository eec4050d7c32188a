/*
 * After the base class builds its view, replaces the control container's content with the tablet
 * layout and keeps the button grid and the clock. It then applies the call state held in the
 * fragment's arguments. Each state method maps to a fixed grid index (0 mute, 1 hold, 2 speaker,
 * 13 overflow), and the video, camera, quality and toolbar hooks do nothing here. grid must be
 * assigned before update() runs, because every state method dereferences it.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.view.PhoneCallControlGrid;
import com.xo.worktime.R;

/**
 * The tablet's call controls, shown beside the chat during a call: the same buttons as the
 * phone's (mute, hold, speaker, overflow) and the call's clock, with no background call strip.
 */
public class TabletCallControlFragment extends CallControlBase {

	private PhoneCallControlGrid grid;

	private TextView callClock;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Drops whatever the base class put in the container, so that only the tablet controls are
		// shown.
		control_container.removeAllViews();
		control_container.addView(getLayoutInflater(savedInstanceState).inflate(R.layout.tablet_call_control_fragment, null, false));
		grid = (PhoneCallControlGrid) view.findViewById(R.id.callControlGrid);
		grid.setOnClickListener(this);
		callClock = (TextView) view.findViewById(R.id.call_clock);
		// Shows the last time the base class knew, so the clock is not blank until the next tick.
		callClock.setText(lastKnownTime);
		update();
	}

	@Override
	public void update() {
		// A missing key reads as false, so absent flags leave the buttons unselected and enabled.
		Bundle state = getArguments();
		boolean isOnHold = state.getBoolean("isOnHold");
		toggleMute(state.getBoolean("isMuted"));
		toggleSpeaker(state.getBoolean("isSpeakerOn"));
		toggleHold(isOnHold);
		// Mute and speaker are disabled while on hold. For example, isOnHold true with isTestCall
		// and isRemoteHold false selects hold, disables mute and speaker, and leaves hold enabled
		// so the user can resume.
		enableMute(!isOnHold);
		enableSpeaker(!isOnHold);
		// Hold is disabled for a test call and for a call the far end put on hold.
		enableHold(!state.getBoolean("isTestCall") && !state.getBoolean("isRemoteHold"));
		grid.setTransferTalkFirst(state.getBoolean("hasTransferTalkFirst"));
	}

	@Override
	public void rebuildGrid() {
	}

	@Override
	public void enableSpeaker(boolean enabled) {
		// Index 2 is the speaker button, the same index that updateAudioSourceUI and toggleSpeaker
		// use.
		grid.setButtonEnabled(2, enabled);
	}

	/**
	 * Icon, toggle and enabled state of the speaker button are all set together from the audio
	 * route.
	 */
	@Override
	public void updateAudioSourceUI(int speakerIcon, boolean speakerToggle, boolean speakerEnabled) {
		grid.setButtonIcon(2, speakerIcon);
		grid.setButtonToggle(2, speakerToggle);
		grid.setButtonEnabled(2, speakerEnabled);
	}

	@Override
	protected void updateSwapCameraVisibility() {
	}

	@Override
	public void toggleHold(boolean isOnHold) {
		grid.setButtonSelected(1, isOnHold);
	}

	@Override
	public void enableHold(boolean enabled) {
		grid.setButtonEnabled(1, enabled);
	}

	@Override
	public void toggleMute(boolean isMuted) {
		grid.setButtonSelected(0, isMuted);
	}

	@Override
	public void enableMute(boolean enabled) {
		grid.setButtonEnabled(0, enabled);
	}

	@Override
	public void toggleSpeaker(boolean isSpeakerOn) {
		grid.setButtonSelected(2, isSpeakerOn);
	}

	@Override
	protected void enableVideo(boolean enabled) {
	}

	@Override
	protected void enableVoiceOnly(boolean enabled) {
	}

	@Override
	public void enableOverflow(boolean enabled) {
		// Index 13 is the overflow button in the grid.
		grid.setButtonEnabled(13, enabled);
	}

	@Override
	public void enableSwapCamera(boolean enabled) {
	}

	@Override
	public void enableCompleteTransfer(boolean enabled) {
		grid.enableTransferTalkFirst(enabled);
	}

	@Override
	protected void updateCallQuality(int imageId, int visibility) {
	}

	@Override
	protected void updateCallClock() {
		// The clock can tick before onViewCreated runs; onViewCreated then shows lastKnownTime
		// itself.
		if (callClock != null) {
			callClock.setText(lastKnownTime);
		}
	}

	@Override
	public void updateToolbar() {
	}
}
