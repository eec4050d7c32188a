/*
 * Shows a list of audio outputs for the current call (speaker, handset and Bluetooth) and reports
 * the picked one as a SOURCE_ code. The three options appear only if the call controller reports a
 * current call when the view is created; otherwise the list is empty. A click goes to the listener
 * given to newInstance. When no listener was set, it goes to the call fragment of the parent,
 * which must then be a CommunicationFragment.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.belrito.android.common.calls.Call;
import com.welmelin.android.common.util.ContextUtils;
import com.xo.worktime.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

public class AudioSourcesFragment extends ListFragment{

	/**
	 * Source codes passed to onAudioSourceSelected, one per list option, in the same order as the
	 * rows.
	 */
	public static final int SOURCE_SPEAKER = 0;

	public static final int SOURCE_HANDSET = 1;

	public static final int SOURCE_BLUETOOTH = 2;

	/**
	 * Null in an instance the system recreates, which makes a click fall back to the parent's call
	 * fragment.
	 */
	private OnAudioSourceSelectedEventListener listener = null;

	/**
	 * The listener is set only through this factory method; a fragment that the system recreates
	 * has none, and reports to the call page of the communication screen that holds it.
	 */
	public static AudioSourcesFragment newInstance(OnAudioSourceSelectedEventListener audioSourceSelectedEventListener) {
		AudioSourcesFragment fragment = new AudioSourcesFragment();
		fragment.setAudioSourceSelectedEventListener(audioSourceSelectedEventListener);
		return fragment;
	}

	/**
	 * Private, so newInstance is the only place a listener can be supplied.
	 */
	private void setAudioSourceSelectedEventListener(OnAudioSourceSelectedEventListener audioSourceSelectedEventListener){
		listener = audioSourceSelectedEventListener;
	}

	/**
	 * Receives one of SOURCE_SPEAKER, SOURCE_HANDSET or SOURCE_BLUETOOTH as the chosen source.
	 */
	public interface OnAudioSourceSelectedEventListener {
		public void onAudioSourceSelected(int source);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		int padding = ContextUtils.translateDimensionToPixels(activity, R.dimen.offsetSmall);
		getListView().setPadding(padding, 0, padding, 0);
		List<DialogListItem> options = new ArrayList<>();
		// The options depend on the call at view creation; the list is not rebuilt if a call
		// starts or ends afterwards.
		Call currentCall = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCurrentCall();
		if (currentCall != null) {
			options.add(new DialogListItem(getString(R.string.btn_call_phone_speaker_value),
				AudioSourcesFragment.SOURCE_SPEAKER, true));
			options.add(new DialogListItem(getString(R.string.btn_call_handset),
                AudioSourcesFragment.SOURCE_HANDSET, true));
			options.add(new DialogListItem(getString(R.string.btn_call_bluetooth),
				AudioSourcesFragment.SOURCE_BLUETOOTH, true));
		}

		final OverflowListAdapter adapter = new OverflowListAdapter(activity, options);
		getListView().setDivider(ContextCompat.getDrawable(getContext(), R.color.overflow_divider_color));
		getListView().setDividerHeight(1);
		getListView().setCacheColorHint(ContextCompat.getColor(getContext(), android.R.color.transparent));
		getListView().setSelector(android.R.color.transparent);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position maps to the options order, e.g. the third row gives
				// SOURCE_BLUETOOTH (2).
				int commandId = adapter.getItem(position).getCommand();
				// The fallback requires the parent fragment to be a CommunicationFragment whose
				// getCallFragment returns a listener, otherwise the cast or the callback throws.
				OnAudioSourceSelectedEventListener selected = listener != null ? listener
						: ((CommunicationFragment) getParentFragment()).getCallFragment();
				selected.onAudioSourceSelected(commandId);
			}
		});

		adapter.notifyDataSetChanged();
		super.onViewCreated(view, savedInstanceState);
	}
}
