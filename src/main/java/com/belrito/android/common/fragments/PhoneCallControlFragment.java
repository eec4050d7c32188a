/*
 * Drives the on-screen controls for a voice call. It inflates its own layout into the base class's
 * control_container and copies call state from the fragment arguments onto a PhoneCallControlGrid.
 * Mute uses grid index 0, hold index 1 and speaker index 2. It also shows the current background
 * call as a tappable row that reports swap events to the listener. onViewCreated must run before
 * update or any toggle or enable method, because those use callControlGrid and btn_swap_camera,
 * which are only looked up there.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.view.BackgroundCall;
import com.belrito.android.common.view.PhoneCallControlGrid;
import com.xo.worktime.R;

import java.util.HashMap;

public class PhoneCallControlFragment extends CallControlBase implements View.OnClickListener {

    private PhoneCallControlGrid callControlGrid;
    private RelativeLayout btn_swap_camera;
    private ImageView call_quality;
    private TextView callClock;
    /**
     * Views keyed by call id. Only updateBackgroundCall puts entries, and it clears the map first,
     * so the map holds at most one entry.
     */
    private HashMap<Integer, BackgroundCall> backgroundCallsHashMap = new HashMap<>();

    /**
     * Last speaker state pushed through updateAudioSourceUI. update reapplies it, so the defaults
     * here apply until that method is first called.
     */
    private int speakerIcon = R.drawable.call_btn_speaker;
    private boolean isSpeakerToggle = true;
    private boolean isSpeakerEnabled = true;

    @Override
    public void enableSpeaker(boolean enabled) {
        callControlGrid.setButtonEnabled(2, enabled);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void updateAudioSourceUI(int speakerIcon, boolean speakerToggle, boolean speakerEnabled) {
        // Cached so that a later update() reapplies this icon, toggle and enabled state instead of
        // the defaults.
        this.speakerIcon = speakerIcon;
        isSpeakerToggle = speakerToggle;
        this.isSpeakerEnabled = speakerEnabled;

        callControlGrid.setButtonIcon(2, speakerIcon);
        callControlGrid.setButtonToggle(2, speakerToggle);
        callControlGrid.setButtonEnabled(2, speakerEnabled);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final LayoutInflater inflater = getLayoutInflater(savedInstanceState);
        // Any earlier content is cleared before the layout is added, so recreating the view
        // replaces the controls rather than stacking a second copy.
        final View layout = inflater.inflate(R.layout.phone_call_control_fragment, null, false);
        control_container.removeAllViews();
        control_container.addView(layout);

        // Must be assigned before update() is called at the end of this method, since update
        // dereferences it.
        callControlGrid = (PhoneCallControlGrid) view.findViewById(R.id.callControlGrid);
        callControlGrid.setOnClickListener(this);

        btn_swap_camera = (RelativeLayout) view.findViewById(R.id.btn_swap_camera);
        // hasMoreThanOneCamera comes from the base class, so the swap button is hidden on
        // single-camera devices.
        btn_swap_camera.setVisibility(hasMoreThanOneCamera ? View.VISIBLE : View.GONE);
        btn_swap_camera.setOnClickListener(this);

        callClock = (TextView) view.findViewById(R.id.call_clock);
        // Restores the clock and quality values held in base-class fields, so a recreated view
        // shows the current values at once.
        callClock.setText(lastKnownTime);
        call_quality = (ImageView) view.findViewById(R.id.call_quality);
        onCallQualityChanged(lastCallQuality);

        update();
    }

    @Override
    public void onDestroyView() {
        // BackgroundCall views live in the map across view recreation. Detaching them here lets
        // updateBackgroundCalls add them to the new layout, because Android refuses to add a view
        // that still has a parent.
        LinearLayout lay = (LinearLayout) getView().findViewById(R.id.waiting_calls_layout);
        lay.removeAllViews();
        super.onDestroyView();
    }

    @Override
    protected void updateSwapCameraVisibility() {
    }

    @Override
    public void onClick(View view) {
        // Only the swap-camera button is handled here, and it also restarts the hide timer. Every
        // other click goes to the base class.
        if (view == btn_swap_camera) {
            startHideTimer();
            if (mCallControlEventListener != null) {
                mCallControlEventListener.onCallControlEvent(EVENT_SWAP_CAMERA);
            }
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void rebuildGrid() {
    }

    @Override
    public void update() {
        final Bundle call_state = getArguments();

        if (call_state != null) {
            // Bundle.getBoolean returns false for a missing key, so absent keys read as unmuted,
            // speaker off, not on hold and not a test call.
            final boolean isMuted = call_state.getBoolean("isMuted");
            toggleMute(isMuted);

            final boolean isSpeakerOn = call_state.getBoolean("isSpeakerOn");
            toggleSpeaker(isSpeakerOn);

            final boolean hasTransferTalkFirst = call_state.getBoolean("hasTransferTalkFirst");

            final boolean isTestCall = call_state.getBoolean("isTestCall");


            // The speaker's enabled state set here is overwritten below by
            // enableSpeaker(!isOnHold).
            callControlGrid.setButtonIcon(2, speakerIcon);
            callControlGrid.setButtonToggle(2, isSpeakerToggle);
            callControlGrid.setButtonEnabled(2, isSpeakerEnabled);
            callControlGrid.setTransferTalkFirst(hasTransferTalkFirst);

            final boolean isOnHold = call_state.getBoolean("isOnHold");
            toggleHold(isOnHold);

            //Enable Mute when not on hold.
            enableMute(!isOnHold);
            //Enable Speaker when not on hold.
            enableSpeaker(!isOnHold);
            //Enable Swap Camera when not on hold.
            enableSwapCamera(!isOnHold);

            // For a test call hold is always disabled and transfer-talk-first is left as it was.
            // Otherwise, with isOnHold=false and isRemoteHold=true, hold is disabled and TTF is
            // disabled.
            if (!isTestCall) {
                final boolean isRemoteHold = call_state.getBoolean("isRemoteHold");
                //Enable Hold call depends on call state
                enableHold(!isRemoteHold);

                //Enable TTF when not Remote-held or on-hold
                final boolean enableTtf = !isOnHold && !isRemoteHold;
                callControlGrid.enableTransferTalkFirst(enableTtf);
            } else {
                enableHold(false);
            }
        }
        updateBackgroundCalls();
    }

    @Override
    public void toggleHold(boolean isOnHold) {
        callControlGrid.setButtonSelected(1, isOnHold);
    }

    @Override
    public void enableHold(boolean enabled) {
        callControlGrid.setButtonEnabled(1, enabled);
    }

    @Override
    public void toggleMute(boolean isMuted) {
        callControlGrid.setButtonSelected(0, isMuted);
    }

    @Override
    public void enableMute(boolean enabled) {
        callControlGrid.setButtonEnabled(0, enabled);
    }

    @Override
    public void toggleSpeaker(boolean isSpeakerOn) {
        callControlGrid.setButtonSelected(2, isSpeakerOn);
    }

    @Override
    protected void enableVideo(boolean enabled) {
    }

    @Override
    protected void enableVoiceOnly(boolean enabled) {
    }

    @Override
    public void enableOverflow(boolean enabled) {
        // Grid index 13 is used for the overflow button.
        callControlGrid.setButtonEnabled(13, enabled);
    }

    @Override
    public void enableSwapCamera(boolean enabled) {
        setButtonEnabled(btn_swap_camera, enabled);
    }

    @Override
    public void updateToolbar() {
    }

    @Override
    public void enableCompleteTransfer(boolean enabled) {
        // Completing a transfer reuses the grid's transfer-talk-first control.
        callControlGrid.enableTransferTalkFirst(enabled);
    }

    private void updateBackgroundCalls() {
        // Does nothing before the view exists. The map keeps its entry, and the next update() call
        // shows it.
        if ((getView() != null)) {
            LinearLayout lay = (LinearLayout) getView().findViewById(R.id.waiting_calls_layout);
            lay.removeAllViews();

            // The row is made visible only when an entry exists. Nothing here hides it again when
            // the map is empty.
            for(int callIDKey : backgroundCallsHashMap.keySet()) {
                BackgroundCall backgroundCall = backgroundCallsHashMap.get(callIDKey);
                lay = (LinearLayout) getView().findViewById(R.id.waiting_calls_layout);
                lay.addView(backgroundCall);
                lay.setVisibility(View.VISIBLE);
            }
        }

    }

    public void updateBackgroundCall(Call call) {
        // A null call empties the map, so no background call is shown. Each call builds a fresh
        // view, even for the same id.
        backgroundCallsHashMap.clear();
        if(call != null) {
            BackgroundCall backgroundCall = createBackgroundView(call.getId());
            backgroundCall.setCurrentNameAndNumber(call.getDisplayName(), call.getDisplayNumber());
            backgroundCallsHashMap.put(call.getId(), backgroundCall);
        }

        updateBackgroundCalls();
    }

    private BackgroundCall createBackgroundView(int callId) {
        BackgroundCall backgroundCall = new BackgroundCall(getActivity());
        // The call id rides in the tag because the click handler passes only the tapped view to
        // onCallControlSwapEvent.
        backgroundCall.setTag(callId);
        backgroundCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallControlEventListener != null) {
                    mCallControlEventListener.onCallControlSwapEvent(view);
                }
            }
        });

        return backgroundCall;
    }

    protected void updateCallQuality(int imageId, int visibility) {
        // An imageId of -1 keeps the current image and changes only the visibility.
        if(imageId != -1) {
            call_quality.setImageResource(imageId);
        }
        call_quality.setVisibility(visibility);
    }

    protected void updateCallClock() {
        // Null before onViewCreated. The time stays in lastKnownTime and is applied when the view
        // is created.
        if(callClock != null) {
            callClock.setText(lastKnownTime);
        }
    }
}
