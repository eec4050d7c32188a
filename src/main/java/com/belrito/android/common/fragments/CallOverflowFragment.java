/*
 * Builds the menu when its view is created: CallFunctionManager recomputes the functions of the
 * current call (tablet, video or voice), the visible maps are merged into one TreeMap, and each
 * function number becomes a list item named from R.array.call_functions. A tapped item hands its
 * function number to the listener.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.module.CallFunctionManager;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The overflow menu of the call controls: the functions that CallFunctionManager leaves visible
 * for the current call and that the controls' buttons (mute, hold, speaker) don't hold; on a
 * tablet's call page, the tablet call control's overflow functions.
 */
public class CallOverflowFragment extends ListFragment {

	/**
	 * Chooses the tablet function set and also keeps functions 0 to 2, which elsewhere are left to
	 * the control buttons.
	 */
	private final boolean tabletOnCallPage;

	private CallFunctionEventListener listener;

	public CallOverflowFragment(boolean tabletOnCallPage) {
		this.tabletOnCallPage = tabletOnCallPage;
	}

	public void setCallFunctionListener(CallFunctionEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		CallControllerBusinessLogic calls = ClientCommonApplication.getInstance().getCallControllerBusinessLogic();
		Call call = calls.getCurrentCall();
		CallFunctionManager functions = CallFunctionManager.getInstance();
		// Keeps its entries in key order, and a later putAll replaces an entry with the same key;
		// the values are function numbers.
		TreeMap<Integer, Integer> shown = new TreeMap<Integer, Integer>();
		// Without a current call no function is added and the list stays empty.
		if (call != null && tabletOnCallPage) {
			functions.updateTabletCallControlFunctions(call, calls.getBackgroundCall() != null);
			shown.putAll(functions.getVisibleCallControlOverflowFunctions());
		} else if (call != null && call.isVideo()) {
			functions.updateVideoFunctions(call, calls.getBackgroundCall() != null);
			shown.putAll(functions.getVisibleVideoFunctions());
			shown.putAll(functions.getVisibleVideoOverflowFunctions());
		} else if (call != null) {
			functions.updateVoiceFunctions(call, calls.getBackgroundCall() != null);
			shown.putAll(functions.getVisibleVoiceFunctions());
			shown.putAll(functions.getVisibleVoiceOverflowFunctions());
		}
		String[] names = getResources().getStringArray(R.array.call_functions);
		List<DialogListItem> items = new ArrayList<DialogListItem>();
		for (int function : shown.values()) {
			// E.g. off the tablet page, values 0, 4 and 9 leave two items, keypad and transfer.
			if (tabletOnCallPage || function > 2) {
				// The names are indexed by function number, so the array needs an entry for each
				// number that can show.
				items.add(new DialogListItem(names[function], function, true));
			}
		}
		final OverflowListAdapter adapter = new OverflowListAdapter(getActivity(), items);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A tap is ignored while no listener is set.
				if (listener != null) {
					listener.onCallFunctionSelected(adapter.getItem(position).getCommand());
				}
			}
		});
	}
}
