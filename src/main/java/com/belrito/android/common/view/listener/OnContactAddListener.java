package com.belrito.android.common.view.listener;

/**
 * Told when a contact has been added.
 */
public interface OnContactAddListener {

	/**
	 * Carries no details of the contact that was added.
	 */
	void onContactSuccessfullyAdded();
}
