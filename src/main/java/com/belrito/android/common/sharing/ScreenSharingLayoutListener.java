package com.belrito.android.common.sharing;

/**
 * Told of the zoom and the pan of the shared screen.
 */
public interface ScreenSharingLayoutListener {

	void onScaleChanged(float newScale);

	/**
	 * dx and dy are the finger's move since the previous event.
	 */
	void onMoveEvent(float dx, float dy, float scale);
}
