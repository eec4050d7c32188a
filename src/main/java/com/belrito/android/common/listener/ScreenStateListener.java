package com.belrito.android.common.listener;

/**
 * Told when the screen goes on or off.
 */
public interface ScreenStateListener {

	/**
	 * Pairs with onScreenOff, which tells that the screen went off.
	 */
	void onScreenOn();

	void onScreenOff();
}
