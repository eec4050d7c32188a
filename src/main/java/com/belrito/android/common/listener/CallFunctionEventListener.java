package com.belrito.android.common.listener;

/**
 * Told of a call function chosen on the call controls or in their overflow menu (the values of
 * CallFunctionManager: 0 mute, 1 hold, 2 speaker, 3 video, 4 keypad, 5 add call, 6 swap,
 * 7 merge, 8 participants, 9 transfer, 10 conference, 11 split, 12 voice only).
 */
public interface CallFunctionEventListener {

	/**
	 * function is one of the values 0 to 12 listed above.
	 */
	void onCallFunctionSelected(int function);
}
