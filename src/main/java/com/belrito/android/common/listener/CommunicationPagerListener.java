package com.belrito.android.common.listener;

import android.support.v4.app.Fragment;

/**
 * Told of the pages of the communication screen: a page to show (0 chat, 1 call, 2 screen
 * sharing), and a page added or removed.
 */
public interface CommunicationPagerListener {

	/**
	 * index: 0 chat, 1 call, 2 screen sharing.
	 */
	void switchPage(int index);

	void pageRemoved(Fragment fragment);

	void pageAdded(Fragment fragment);
}
