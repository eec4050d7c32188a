/*
 * Turns touches on the shared screen's frame into zoom, pan and click. The scale detector sees
 * every event first and keeps the zoom between 1 and 4. A drag while zoomed, and not pinching,
 * hands its step to the listener. A touch that neither pinches nor pans becomes a click when the
 * finger lifts.
 */
package com.belrito.android.common.sharing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * The frame of the shared screen: a pinch zooms it (1 to 4 times), a drag pans it while zoomed,
 * and a tap is a click.
 */
public class ScreenSharingLayout extends FrameLayout {

	private final ScaleGestureDetector scaleDetector;

	private ScreenSharingLayoutListener listener;

	private float scale = 1;

	private float lastX;

	private float lastY;

	private boolean moved;

	public ScreenSharingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The zoom multiplies: at 3, a factor of 1.5 gives 4.5, which is held at 4.
				// Setting moved keeps the end of the pinch from counting as a click.
				scale = Math.max(1, Math.min(4, scale * detector.getScaleFactor()));
				moved = true;
				if (listener != null) {
					listener.onScaleChanged(scale);
				}
				return true;
			}
		});
	}

	public void setScreenSharingLayoutListener(ScreenSharingLayoutListener listener) {
		this.listener = listener;
	}

	public void resetScale() {
		// Only the field is reset; the listener is not told.
		scale = 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				moved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag while not zoomed leaves moved false, so lifting the finger still clicks.
				if (scale > 1 && !scaleDetector.isInProgress() && listener != null) {
					moved = true;
					listener.onMoveEvent(event.getX() - lastX, event.getY() - lastY, scale);
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (!moved) {
					performClick();
				}
				break;
			default:
				break;
		}
		// Takes every event, so the rest of the gesture keeps arriving here.
		return true;
	}
}
