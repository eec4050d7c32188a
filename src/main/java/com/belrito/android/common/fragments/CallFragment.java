/*
 * Shows the current call from CallControllerBusinessLogic and turns button taps, Bluetooth events,
 * overlay events and dialog input into SipCallManager requests on that call's id. In onResume it
 * registers for call updates and starts a one-second tick on the main looper, and onPause undoes
 * both, so the page redraws only while it is resumed. Each redraw shows the call's name, number,
 * state and buttons, asks the parent for the call controls once the call is answered, and merges a
 * pending conference call. Overlays are requested from the parent fragment through control(what,
 * action).
 */
package com.belrito.android.common.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The call page of the communication screen: the current SIP call's name, number, state and clock,
 * answer and decline while it rings, end while it is on. The call controls, the audio sources and
 * the overflow menu, which the communication screen shows for it, act on the call through it:
 * functions of CallFunctionManager, the audio routes of AudioController, swapping the call in the
 * background.
 */
public class CallFragment extends BaseFragment implements ActiveCallsUpdateListener, CallFunctionEventListener,
		CallControlBase.OnCallControlEventListener, AudioSourcesFragment.OnAudioSourceSelectedEventListener {

	/**
	 * Asks the communication screen to show or hide its overlays: what 1 call control, 4 audio
	 * sources, 8 overflow menu; action 1 show, 4 remove, 16 detach.
	 */
	public interface CallControlManagementEventListener {

		void onCallControlManagementEvent(int what, int action, Fragment sender);
	}

	/** A number typed in a dialog. */
	private interface NumberAction {

		void run(String number);
	}

	/**
	 * Shared call state: every method reads the current and background call from here instead of
	 * keeping its own copy.
	 */
	private final CallControllerBusinessLogic calls = ClientCommonApplication.getInstance().getCallControllerBusinessLogic();

	private final SipCallManager sipCallManager = ClientCommonApplication.getInstance().getSipCallManager();

	/**
	 * Bound to the main looper, so the tick and its view writes run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private TextView name;

	private TextView number;

	private TextView state;

	private TextView clock;

	private View answer;

	private View decline;

	private View end;

	/**
	 * The speaker state for which the call controls were last requested, so the tick asks for them
	 * again only when the speaker flips.
	 */
	private boolean speakerShown;

	/** The call that a call added for a conference joins once it is answered, or -1. */
	private int conferenceCallId = -1;

	/** Each second: the clock, and the call controls follow the speaker. */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			Call call = calls.getCurrentCall();
			showClock(call);
			// Only an answered call follows the speaker; e.g. the speaker is turned on elsewhere,
			// so getSpeakerOn() is true and speakerShown false: the value is stored and the
			// controls are requested once, and the next ticks see equal values and do nothing.
			if (call != null && call.isAccepted() && calls.getSpeakerOn() != speakerShown) {
				speakerShown = calls.getSpeakerOn();
				control(1, 1);
			}
			// Reschedules itself each time; removeCallbacks in onPause ends the chain, and
			// onResume starts it again.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.call_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		name = (TextView) view.findViewById(R.id.call_name);
		number = (TextView) view.findViewById(R.id.call_number);
		state = (TextView) view.findViewById(R.id.call_state);
		clock = (TextView) view.findViewById(R.id.call_clock);
		answer = view.findViewById(R.id.btn_answer);
		decline = view.findViewById(R.id.btn_decline);
		end = view.findViewById(R.id.btn_end);
		answer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer();
			}
		});
		View.OnClickListener hangUp = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hangUp();
			}
		};
		decline.setOnClickListener(hangUp);
		end.setOnClickListener(hangUp);
		// A tap on the bare page brings the call controls back (what 1, action 1).
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				control(1, 1);
			}
		});
	}

	/**
	 * Seconds since the start time; e.g. a call started 125000 ms ago gives 125 s, which
	 * formatElapsedTime shows as 02:05. Without a start time the clock keeps its text.
	 */
	private void showClock(Call call) {
		if (call != null && call.getStartTime() != null) {
			clock.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - call.getStartTime().getTime()) / 1000));
		}
	}

	/** The overlays of the call go with its page. */
	@Override
	public void onDestroyView() {
		// Both overlays are removed with action 4: the overflow menu first, then the audio
		// sources.
		control(8, 4);
		control(4, 4);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Updates are received only between onResume and onPause.
		calls.setActiveCallsUpdateListener(this);
		handler.post(tick);
		// Redraws at once, because the updates sent while paused were not received.
		update();
	}

	@Override
	public void onPause() {
		handler.removeCallbacks(tick);
		calls.removeActiveCallsUpdateListener(this);
		super.onPause();
	}

	/**
	 * Does nothing when the parent fragment is not a CallControlManagementEventListener; the what
	 * and action numbers are those of that interface.
	 */
	private void control(int what, int action) {
		if (getParentFragment() instanceof CallControlManagementEventListener) {
			((CallControlManagementEventListener) getParentFragment()).onCallControlManagementEvent(what, action, this);
		}
	}

	/** Shows the current call; an answered call gets the call controls. */
	private void update() {
		// The redraw runs through runOnUiThreadIfAttached, and the view check inside covers a view
		// that is already gone by the time it runs.
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				Call call = calls.getCurrentCall();
				if (call == null || getView() == null) {
					return;
				}
				name.setText(call.getDisplayName());
				number.setText(call.getDisplayNumber());
				state.setText(stateText(call));
				showClock(call);
				// Only an incoming call not yet answered counts as ringing: it shows answer and
				// decline; an outgoing call, even one still calling, shows only end.
				boolean ringing = !call.isOutgoing() && !call.isAccepted();
				answer.setVisibility(ringing ? View.VISIBLE : View.GONE);
				decline.setVisibility(ringing ? View.VISIBLE : View.GONE);
				end.setVisibility(ringing ? View.GONE : View.VISIBLE);
				// Called on each update, so an answered call keeps asking for its controls.
				if (call.isAccepted()) {
					control(1, 1);
				}
				Call background = calls.getBackgroundCall();
				// The call saved for a conference is merged once the new call is answered and the
				// saved call has moved to the background; if the saved call no longer exists, the
				// pending merge is dropped.
				if (conferenceCallId != -1 && call.isAccepted() && background != null && background.getId() == conferenceCallId) {
					sipCallManager.startConference(call.getId(), conferenceCallId);
					conferenceCallId = -1;
				} else if (calls.getCall(conferenceCallId) == null) {
					conferenceCallId = -1;
				}
			}
		});
	}

	/**
	 * Maps the call's state number to its text: 1 and 512 calling, 2 and 4 incoming, 16 held, 32
	 * held by the other side, 8 active; any other number reads as ended.
	 */
	private int stateText(Call call) {
		switch (call.getState()) {
			case 1:
			case 512:
				return R.string.call_state_calling;
			case 2:
			case 4:
				return R.string.call_state_incoming;
			case 16:
				return R.string.call_state_held;
			case 32:
				return R.string.call_state_remote_held;
			case 8:
				return R.string.call_state_active;
			default:
				return R.string.call_state_ended;
		}
	}

	/**
	 * Each call controller callback just redraws from the current call; the call passed in is not
	 * used.
	 */
	@Override
	public void onCallInfoUpdated(Call call) {
		update();
	}

	@Override
	public void onIncomingCallTerminated() {
		update();
	}

	@Override
	public void onWaitingCallTerminated() {
		update();
	}

	@Override
	public void updateCurrentCalls() {
		update();
	}

	/**
	 * Does nothing without a current call.
	 */
	private void answer() {
		Call call = calls.getCurrentCall();
		if (call != null) {
			sipCallManager.answerCall(call.getId());
		}
	}

	/** Hangs up the current call, or declines it while it rings. */
	private void hangUp() {
		Call call = calls.getCurrentCall();
		if (call != null) {
			sipCallManager.endCall(call.getId());
		}
	}

	/**
	 * The headset's answer and decline take the same path as the page's buttons.
	 */
	@Override
	public void onAnswerCallViaBluetooth() {
		answer();
	}

	@Override
	public void onDeclineCallViaBluetooth() {
		hangUp();
	}

	@Override
	public void showDialpadTab() {
		// The dialpad is the keypad dialog, function 4.
		onCallFunctionSelected(4);
	}

	/**
	 * Runs a function of the call controls or the overflow: 0 mute, 1 hold, 2 speaker (the audio
	 * sources while a Bluetooth headset is there), 4 keypad, 5 add call, 6 swap, 7 merge, 8 the
	 * conference's participants, 9 transfer, 10 a call that joins this one in a conference.
	 */
	@Override
	public void onCallFunctionSelected(int function) {
		final Call call = calls.getCurrentCall();
		// Without a current call no function runs and the overflow menu stays.
		if (call == null) {
			return;
		}
		// The overflow menu closes before any function runs, even a number that matches no case.
		control(8, 4);
		final Call background = calls.getBackgroundCall();
		switch (function) {
			case 0:
				sipCallManager.muteCall(call.getId(), !call.isMuted());
				break;
			case 1:
				if (call.isOnHold()) {
					sipCallManager.resumeCall(call.getId());
				} else {
					sipCallManager.holdCall(call.getId());
				}
				break;
			case 2:
				// With a Bluetooth headset the route is chosen in the audio sources overlay, which
				// onAudioSourceSelected applies; otherwise the speaker toggles.
				if (calls.isBluetoothDeviceAvailable()) {
					control(4, 1);
				} else if (calls.getSpeakerOn()) {
					calls.audioThroughHandset();
				} else {
					calls.audioThroughSpeaker();
				}
				break;
			case 4:
				askNumber(R.string.call_function_keypad, new NumberAction() {
					@Override
					public void run(String digits) {
						// The typed text goes to the call as one DTMF string.
						sipCallManager.sendDtmf(call.getId(), digits);
					}
				});
				break;
			case 5:
				askNumber(R.string.call_function_add_call, new NumberAction() {
					@Override
					public void run(String number) {
						// Dials a new voice call with the configured outgoing option; the current
						// call is left as it is here.
						new CallHelper(getActivity()).makeVoiceCall(number, CallSettings.getInstance().getOutgoingCallOption());
					}
				});
				break;
			case 6:
				if (background != null) {
					swapTo(background);
				}
				break;
			case 7:
				if (background != null) {
					sipCallManager.startConference(call.getId(), background.getId());
				}
				break;
			case 8:
				// Each participant shows by display name, or by number when the name is empty.
				String[] participants = new String[call.getRemoteContactInfosList().size()];
				for (int i = 0; i < participants.length; i++) {
					ContactInfo participant = call.getRemoteContactInfosList().get(i);
					participants[i] = TextUtils.isEmpty(participant.getDisplayName()) ? participant.getNumber() : participant.getDisplayName();
				}
				// The list items have no click action; only OK closes the dialog.
				new AlertDialog.Builder(getActivity()).setTitle(R.string.call_function_participants).setItems(participants, null)
						.setPositiveButton(R.string.ok, null).show();
				break;
			case 10:
				askNumber(R.string.call_function_conference, new NumberAction() {
					@Override
					public void run(String number) {
						// The id is saved only after a number is confirmed, just before dialing,
						// so update() can merge the new call into this one once it is answered.
						conferenceCallId = call.getId();
						new CallHelper(getActivity()).makeVoiceCall(number, CallSettings.getInstance().getOutgoingCallOption());
					}
				});
				break;
			case 9:
				askNumber(R.string.call_function_transfer, new NumberAction() {
					@Override
					public void run(String number) {
						sipCallManager.transferCall(call.getId(), number);
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * The action runs only on OK with a non-empty field, and gets the text as typed, untrimmed;
	 * cancel and an empty field do nothing.
	 */
	private void askNumber(int title, final NumberAction action) {
		final EditText field = new EditText(getActivity());
		new AlertDialog.Builder(getActivity()).setTitle(title).setView(field)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!TextUtils.isEmpty(field.getText())) {
							action.run(field.getText().toString());
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** The call in the background comes in: answered while it waits, else resumed (the other is held). */
	private void swapTo(Call background) {
		if (background.isAccepted()) {
			sipCallManager.resumeCall(background.getId());
		} else {
			sipCallManager.answerCall(background.getId());
		}
	}

	@Override
	public void onCallControlEvent(int event) {
		Call call = calls.getCurrentCall();
		// The overflow button opens the overflow menu (what 8, action 1); completing a transfer
		// needs a current call.
		if (event == CallControlBase.EVENT_OVERFLOW) {
			control(8, 1);
		} else if (event == CallControlBase.EVENT_COMPLETE_TRANSFER && call != null) {
			sipCallManager.completeTransfer(call.getId());
		}
	}

	@Override
	public void onCallControlSwapEvent(View view) {
		// The swap button's tag is expected to hold the Integer id of its call; a call that is
		// already gone is not swapped.
		Call background = calls.getCall((Integer) view.getTag());
		if (background != null) {
			swapTo(background);
		}
	}

	@Override
	public void onAudioSourceSelected(int source) {
		// Any source other than speaker or handset goes to Bluetooth; the audio sources overlay
		// closes after each choice.
		if (source == AudioSourcesFragment.SOURCE_SPEAKER) {
			calls.audioThroughSpeaker();
		} else if (source == AudioSourcesFragment.SOURCE_HANDSET) {
			calls.audioThroughHandset();
		} else {
			calls.audioThroughBluetooth();
		}
		control(4, 4);
	}

	@Override
	protected View getFocusPool() {
		// This page has no focus pool.
		return null;
	}

	@Override
	public void updateToolbar() {
		// Refreshes the options menu only while attached to an activity.
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}
}
