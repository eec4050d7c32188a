package com.belrito.android.common.listener;

/**
 * The activity that holds the communication screen, told when the screen has no page left.
 */
public interface CommunicationViewEventListener {

	/**
	 * Called after the last page was removed.
	 */
	void onEmptyCommunicationFragment();
}
