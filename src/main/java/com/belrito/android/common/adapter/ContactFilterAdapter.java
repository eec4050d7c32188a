/*
 * Backs a contact filter spinner with a list of headers and choices, drawing both kinds from one
 * row layout. checkItem moves the single mark to the chosen choice and redraws. isEnabled keeps
 * headers from being picked. getView tells the spinner's own face from its drop-down rows by
 * whether the parent is a Spinner.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.view.ContactFilterHeader;
import com.belrito.android.common.view.ContactFilterItem;
import com.belrito.android.common.view.listener.FilterItem;
import com.xo.worktime.R;

import java.util.List;

/**
 * The contact filter's headers and choices. In the spinner itself a choice shows its short label
 * and the drop-down arrow; in a list each shows its label and a mark when it is the chosen one.
 */
public class ContactFilterAdapter extends BaseAdapter {

	private final Context context;
	private final List<FilterItem> items;

	public ContactFilterAdapter(Context context, List<FilterItem> items) {
		this.context = context;
		this.items = items;
	}

	/** Marks the choice at the position as the chosen one; a header changes nothing. */
	public void checkItem(int position) {
		// A position holding a header returns without any change or redraw.
		if (items.get(position) instanceof ContactFilterItem) {
			for (FilterItem item : items) {
				if (item instanceof ContactFilterItem) {
					((ContactFilterItem) item).setChecked(item == items.get(position));
				}
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change if the list's order changes.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are disabled, so only choices can be clicked or picked.
		return items.get(position) instanceof ContactFilterItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row may have shown either kind, so every visibility below is set again on
		// each call.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.contact_filter_item, parent, false);
		ImageView icon = (ImageView) view.findViewById(R.id.filter_icon);
		TextView label = (TextView) view.findViewById(R.id.filter_label);
		ImageView check = (ImageView) view.findViewById(R.id.filter_check);
		// BaseAdapter's drop-down rows also come from getView, but their parent is the popup's
		// list, not the Spinner.
		boolean inSpinner = parent instanceof Spinner;
		view.findViewById(R.id.dropDownArrow).setVisibility(inSpinner ? View.VISIBLE : View.GONE);
		FilterItem item = items.get(position);
		if (item instanceof ContactFilterItem) {
			ContactFilterItem choice = (ContactFilterItem) item;
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(choice.getIconRes());
			label.setText(inSpinner ? choice.getShortLabel() : choice.getLabel());
			// The mark shows only in the drop-down, never on the spinner's face.
			check.setVisibility(choice.isChecked() && !inSpinner ? View.VISIBLE : View.GONE);
		} else {
			icon.setVisibility(View.GONE);
			check.setVisibility(View.GONE);
			// Any item that is not a ContactFilterItem is cast to a header.
			label.setText(((ContactFilterHeader) item).getTitle());
		}
		return view;
	}
}
