package com.belrito.android.common.module;

/**
 * Told by the background event manager that a new event is waiting.
 */
public interface BackgroundEventListener {

	/**
	 * Called on the main thread. checkForEvents then shows the waiting events and empties the
	 * queue.
	 */
	void onNewEvent();
}
