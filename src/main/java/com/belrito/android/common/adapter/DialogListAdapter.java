package com.belrito.android.common.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Shows the labels of dialog list items, one a row.
 */
public class DialogListAdapter extends ArrayAdapter<DialogListItem> {

	public DialogListAdapter(final Context context, final ArrayList<DialogListItem> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}
}
