/*
 * Builds an overflow list of add-contact actions and forwards the tapped action's command code to
 * a listener. onViewCreated adds the options only when XMPP is enabled in the application, so
 * otherwise the list is empty. Each item carries one of the REQUEST_CODE constants as its command.
 * The host must call setEventListener to receive clicks; taps made while no listener is set are
 * dropped.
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
import com.belrito.android.common.listener.OnAddContactOverflowEventListener;
import com.welmelin.android.common.util.ContextUtils;
import com.xo.worktime.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The fragment add contact overflow item.
 */
public class AddContactOverflowFragment extends ListFragment {

	/**
	 * Command codes passed to the listener; each option built in onViewCreated carries one of
	 * these four values.
	 */
	public static final int REQUEST_CODE_ADD_BUDDY = 0;

	public static final int REQUEST_CODE_ADD_CONFERENCE = 1;

	public static final int REQUEST_CODE_ADD_LOCAL_CONTACT = 2;

	public static final int REQUEST_CODE_ADD_GROUP = 3;

	/**
	 * Stays null until setEventListener is called; item clicks are ignored while it is null.
	 */
	private OnAddContactOverflowEventListener mEventListener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public  void onViewCreated(View view, Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		// offsetSmall converted to pixels is applied as left and right padding only, with no top
		// or bottom padding.
		int padding = ContextUtils.translateDimensionToPixels(activity,
			R.dimen.offsetSmall);
		getListView().setPadding(padding, 0, padding, 0);
		List<DialogListItem> options = new ArrayList<>();

		// Without XMPP no option is added, so the adapter receives an empty list and no row is
		// shown.
		if (ClientCommonApplication.getInstance().isXmppEnabled()) {
			options.add(new DialogListItem(getString(R.string.add_contact), REQUEST_CODE_ADD_BUDDY, true));
			options.add(new DialogListItem(getString(R.string.contact_add_conf), REQUEST_CODE_ADD_CONFERENCE, true));
			options.add(new DialogListItem(getString(R.string.contact_add_local), REQUEST_CODE_ADD_LOCAL_CONTACT, true));
			options.add(new DialogListItem(getString(R.string.contact_add_group), REQUEST_CODE_ADD_GROUP, true));
		}

		final OverflowListAdapter adapter = new OverflowListAdapter(activity, options);
		// A colour resource is used as the divider drawable, one pixel high; the transparent cache
		// hint and selector remove the default row highlight.
		getListView().setDivider(ContextCompat.getDrawable(getContext(), R.color.overflow_divider_color));
		getListView().setDividerHeight(1);
		getListView().setCacheColorHint(ContextCompat.getColor(getContext(), android.R.color.transparent));
		getListView().setSelector(android.R.color.transparent);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position indexes the options list in insertion order, so the second row
				// yields REQUEST_CODE_ADD_CONFERENCE (1).
				int commandId = adapter.getItem(position).getCommand();

				if (mEventListener != null) {
					mEventListener.onAddContactOverflowEvent(commandId);
				}
			}
		});

		adapter.notifyDataSetChanged();
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Replaces any earlier listener; passing null stops forwarding of clicks.
	 */
	public void setEventListener(OnAddContactOverflowEventListener eventListener) {
		mEventListener = eventListener;
	}
}
