package com.belrito.android.common.view;

import com.belrito.android.common.view.listener.FilterItem;

/**
 * A choice of the contact filter: its label in the list, a shorter one for the closed spinner, its
 * icon, its id (ContactTabFragment.FILTER_*) and whether it is the chosen one.
 */
public class ContactFilterItem implements FilterItem {

	private final String label;
	private final String shortLabel;
	private final int iconRes;
	private final int id;
	/**
	 * Starts false; only setChecked changes it.
	 */
	private boolean checked;

	/**
	 * Without a shorter label, the closed spinner shows the full label.
	 */
	public ContactFilterItem(String label, int iconRes, int id) {
		this(label, label, iconRes, id);
	}

	public ContactFilterItem(String label, String shortLabel, int iconRes, int id) {
		this.label = label;
		this.shortLabel = shortLabel;
		this.iconRes = iconRes;
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public String getShortLabel() {
		return shortLabel;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getItemId() {
		return id;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
