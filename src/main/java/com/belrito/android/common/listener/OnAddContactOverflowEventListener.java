package com.belrito.android.common.listener;

/**
 * Told of the entry chosen in the add-contact overflow (AddContactOverflowFragment.REQUEST_CODE_*).
 */
public interface OnAddContactOverflowEventListener {

	/**
	 * command is one of AddContactOverflowFragment's REQUEST_CODE_* values.
	 */
	void onAddContactOverflowEvent(int command);
}
