package com.belrito.android.common.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of an overflow menu, one a row.
 */
public class OverflowListAdapter extends DialogListAdapter {

	public OverflowListAdapter(final Context context, final List<DialogListItem> items) {
		// Copied into an ArrayList, since the base adapter takes one. Later changes to the given
		// list don't show.
		super(context, new ArrayList<DialogListItem>(items));
	}
}
