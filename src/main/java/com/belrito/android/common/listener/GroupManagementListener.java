package com.belrito.android.common.listener;

/**
 * Creates a group of contacts.
 */
public interface GroupManagementListener {

	/**
	 * Takes no arguments: nothing about the group is given when it is called.
	 */
	void onCreateNewGroup();
}
