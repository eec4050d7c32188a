/*
 * Builds a row of equal-width buttons over the call history: one per filter, in the order of
 * FILTERS and LABELS, then a delete-all button. A click on a filter that is not already chosen
 * makes it current, recolours the buttons and tells the filter listener the old and new values. A
 * click on delete only calls the delete listener. The bar starts on FILTER_ALL, and
 * onLanguageChanged sets every label again.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.xo.worktime.R;

/**
 * The bar over the call history: the filters (all, missed, received, placed), one of them chosen,
 * and the button that deletes the whole history.
 */
public class CallLogTypeSwitcherBar extends LinearLayout implements View.OnClickListener {

	/**
	 * Each filter is a distinct power of two.
	 */
	public static final int FILTER_ALL = 16;
	public static final int FILTER_MISSED = 32;
	public static final int FILTER_RECEIVED = 64;
	public static final int FILTER_PLACED = 128;

	/** Told when another filter is chosen. */
	public interface OnFilterChangedListener {
		void onFilterChanged(int oldFilter, int newFilter);
	}

	/**
	 * FILTERS[i] and LABELS[i] belong to filterButtons[i]. The hide methods count on received
	 * being at index 2 and placed at index 3.
	 */
	private static final int[] FILTERS = { FILTER_ALL, FILTER_MISSED, FILTER_RECEIVED, FILTER_PLACED };
	private static final int[] LABELS = { R.string.all, R.string.missed, R.string.received, R.string.placed };

	private final Button[] filterButtons = new Button[FILTERS.length];
	private final Button deleteButton;
	private int currentFilter = FILTER_ALL;
	private OnFilterChangedListener filterChangedListener;
	private OnDeleteCallLogsListener deleteCallLogsListener;

	public CallLogTypeSwitcherBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The filter buttons go in first, so delete sits last in the row.
		for (int i = 0; i < FILTERS.length; i++) {
			filterButtons[i] = addButton();
		}
		deleteButton = addButton();
		// Texts and colours are set only once every button exists.
		onLanguageChanged();
		showCurrentFilter();
	}

	private Button addButton() {
		Button button = new Button(getContext());
		button.setOnClickListener(this);
		// Width 0 with weight 1 shares the row equally among the visible buttons; a GONE button
		// takes no room.
		addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	public void setFilterChangedListener(OnFilterChangedListener listener) {
		filterChangedListener = listener;
	}

	public void setDeleteCallLogsListener(OnDeleteCallLogsListener listener) {
		deleteCallLogsListener = listener;
	}

	public void hideReceivedFilter() {
		// The button is only hidden; if received is the current filter, it stays current.
		filterButtons[2].setVisibility(View.GONE);
	}

	public void hidePlacedFilter() {
		filterButtons[3].setVisibility(View.GONE);
	}

	public int getCurrentFilter() {
		return currentFilter;
	}

	public void onLanguageChanged() {
		for (int i = 0; i < FILTERS.length; i++) {
			filterButtons[i].setText(LABELS[i]);
		}
		deleteButton.setText(R.string.delete_all);
	}

	@Override
	public void onClick(View v) {
		if (v == deleteButton) {
			if (deleteCallLogsListener != null) {
				deleteCallLogsListener.onDeleteAllCallLogs();
			}
			return;
		}
		for (int i = 0; i < FILTERS.length; i++) {
			// A click on the filter already chosen does nothing, so the listener hears only real
			// changes. Going from all to missed, it gets (16, 32).
			if (v == filterButtons[i] && FILTERS[i] != currentFilter) {
				int oldFilter = currentFilter;
				currentFilter = FILTERS[i];
				showCurrentFilter();
				if (filterChangedListener != null) {
					filterChangedListener.onFilterChanged(oldFilter, currentFilter);
				}
			}
		}
	}

	/** The chosen filter is drawn in the bar's colour, the others plain. */
	private void showCurrentFilter() {
		for (int i = 0; i < FILTERS.length; i++) {
			boolean chosen = FILTERS[i] == currentFilter;
			filterButtons[i].setSelected(chosen);
			// The chosen filter is drawn in primary with white text, and the others the other way
			// round.
			filterButtons[i].setBackgroundColor(ContextCompat.getColor(getContext(), chosen ? R.color.primary : R.color.listview_background));
			filterButtons[i].setTextColor(ContextCompat.getColor(getContext(), chosen ? android.R.color.white : R.color.primary));
		}
	}
}
