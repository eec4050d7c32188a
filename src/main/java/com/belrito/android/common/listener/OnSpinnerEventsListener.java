package com.belrito.android.common.listener;

/**
 * Told when a spinner's choices open and close.
 */
public interface OnSpinnerEventsListener {

	/**
	 * Pairs with onSpinnerClosed, which tells that the choices closed again.
	 */
	void onSpinnerOpened();

	void onSpinnerClosed();
}
