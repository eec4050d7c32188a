package com.belrito.android.common.view;

import com.belrito.android.common.view.listener.FilterItem;

/**
 * A heading of the contact filter, over the choices of one source.
 */
public class ContactFilterHeader implements FilterItem {

	/**
	 * Unlike ContactFilterItem, a header has no id and cannot be checked.
	 */
	private final String title;

	public ContactFilterHeader(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
