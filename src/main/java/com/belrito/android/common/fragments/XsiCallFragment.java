/*
 * Inflates the call page, wires its six buttons to onClick, and registers itself as the manager's
 * UI listener for the lifetime of its view. Every manager callback is applied through
 * runOnUiThreadIfAttached. Hold changes and the end of a waiting call both redraw through
 * onCallsUpdated, which reads the manager's calls again. Buttons either call the manager directly
 * or open a number dialog, for a new call or for a direct transfer.
 */
package com.belrito.android.common.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The call page of a cellular call under XSI call control: the current call's name, address,
 * state and clock, the call in the background, and XsiCallManager's actions (hold and resume, a
 * new call, swap, merge, transfer, end), as its UI listener.
 */
public class XsiCallFragment extends BaseFragment implements XsiCallEventsListener, View.OnClickListener {

	/**
	 * Read when the fragment is constructed, so the application instance must already exist.
	 */
	private final XsiCallManager xsiCallManager = ClientCommonApplication.getInstance().getXsiCallManager();

	private TextView name;

	private TextView address;

	private TextView state;

	private TextView clock;

	private TextView backgroundStrip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.xsi_call_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		name = (TextView) view.findViewById(R.id.call_name);
		address = (TextView) view.findViewById(R.id.call_number);
		state = (TextView) view.findViewById(R.id.call_state);
		clock = (TextView) view.findViewById(R.id.call_clock);
		backgroundStrip = (TextView) view.findViewById(R.id.xsi_background_call);
		int[] buttons = { R.id.xsi_hold, R.id.xsi_new_call, R.id.xsi_swap, R.id.xsi_merge, R.id.xsi_transfer, R.id.btn_end };
		for (int id : buttons) {
			view.findViewById(id).setOnClickListener(this);
		}
		// Registers first and then draws, so the state from before registration is shown and later
		// changes still arrive.
		xsiCallManager.setUIListener(this);
		onCallsUpdated(xsiCallManager.getCurrentCall(), xsiCallManager.getBackgroundCall());
	}

	@Override
	public void onDestroyView() {
		// Unregisters before the views go away, so the manager stops reporting to views this
		// fragment no longer shows.
		xsiCallManager.removeUIListener();
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.xsi_hold) {
			xsiCallManager.toggleHold();
		} else if (id == R.id.xsi_swap) {
			xsiCallManager.swap();
		} else if (id == R.id.xsi_merge) {
			xsiCallManager.merge();
		} else if (id == R.id.btn_end) {
			xsiCallManager.endCall();
		} else if (id == R.id.xsi_transfer && xsiCallManager.hasBackgroundCall()) {
			xsiCallManager.startTransferToBackgroundCall();
		} else {
			// For example, xsi_transfer with no background call gives newCall false, so the dialog
			// is titled for transfer and calls startDirectTransfer.
			final boolean newCall = id == R.id.xsi_new_call;
			final EditText field = new EditText(getActivity());
			new AlertDialog.Builder(getActivity()).setTitle(newCall ? R.string.call_function_add_call : R.string.call_function_transfer)
					.setView(field).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// An empty field just closes the dialog; the text is not trimmed, so
							// spaces alone do go through.
							if (TextUtils.isEmpty(field.getText())) {
								return;
							}
							if (newCall) {
								xsiCallManager.startNewCall(field.getText().toString());
							} else {
								xsiCallManager.startDirectTransfer(field.getText().toString());
							}
						}
					}).setNegativeButton(R.string.cancel, null).show();
		}
	}

	@Override
	public void onTimeChanged(final String clockTime) {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				clock.setText(clockTime);
			}
		});
	}

	@Override
	public void onHoldStateChanged(XsiCall call) {
		onCallsUpdated(xsiCallManager.getCurrentCall(), xsiCallManager.getBackgroundCall());
	}

	/**
	 * Shows the calls as the manager holds them when the UI thread gets to it: the manager tells
	 * of changes from several threads, so an older change may arrive after a newer one.
	 */
	@Override
	public void onCallsUpdated(XsiCall currentCall, XsiCall backgroundCall) {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				// The parameters are ignored in favour of the manager's current calls.
				XsiCall current = xsiCallManager.getCurrentCall();
				XsiCall background = xsiCallManager.getBackgroundCall();
				// With no view or no current call, the texts shown last stay on screen.
				if (getView() == null || current == null) {
					return;
				}
				name.setText(current.getName());
				address.setText(current.getAddress());
				state.setText(current.isHeld() ? R.string.call_state_held : R.string.call_state_active);
				getView().findViewById(R.id.xsi_hold).setSelected(current.isHeld());
				// The strip is hidden without a background call and filled in with its name and
				// address otherwise.
				backgroundStrip.setVisibility(background == null ? View.GONE : View.VISIBLE);
				if (background != null) {
					backgroundStrip.setText(getString(R.string.background_call, background.getName(), background.getAddress()));
				}
				// Swap and merge need a second call, so they are enabled only when a background
				// call exists.
				getView().findViewById(R.id.xsi_swap).setEnabled(background != null);
				getView().findViewById(R.id.xsi_merge).setEnabled(background != null);
			}
		});
	}

	@Override
	public void onWaitingCallTerminated() {
		onCallsUpdated(xsiCallManager.getCurrentCall(), xsiCallManager.getBackgroundCall());
	}

	@Override
	protected View getFocusPool() {
		return null;
	}

	@Override
	public void updateToolbar() {
		// The activity is null once the fragment is detached.
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}
}
