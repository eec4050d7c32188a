package com.belrito.android.common.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Shows the labels of dialog list items, one a row; a disabled item can't be chosen.
 */
public class DialogListAdapter extends ArrayAdapter<DialogListItem> {

	public DialogListAdapter(final Context context, final ArrayList<DialogListItem> items) {
		// simple_list_item_1 shows each item's toString, which is its label.
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public boolean isEnabled(final int position) {
		// The item decides: a disabled row takes no taps.
		return getItem(position).isEnabled();
	}
}
