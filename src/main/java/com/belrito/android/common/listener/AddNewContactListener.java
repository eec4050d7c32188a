package com.belrito.android.common.listener;

/**
 * Adds a contact; the action is one of ContactAddFragment's ACTION_ADD_*.
 */
public interface AddNewContactListener {

	/**
	 * action is ContactAddFragment.ACTION_ADD_IM or ACTION_ADD_CONFERENCE.
	 */
	void onAddContact(int action);
}
