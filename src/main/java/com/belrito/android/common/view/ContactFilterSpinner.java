package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.belrito.android.common.listener.OnSpinnerEventsListener;

/**
 * A spinner whose listener shows the choices itself: a tap tells it the spinner opened, and the
 * window's focus coming back (the choices closed) that it closed.
 */
public class ContactFilterSpinner extends Spinner {

	private OnSpinnerEventsListener listener;
	private boolean opened;

	public ContactFilterSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		// Without a listener the spinner opens its own choices as usual.
		if (listener == null) {
			return super.performClick();
		}
		// Set before the listener runs, so the focus that comes back when its choices close is
		// taken as the close.
		opened = true;
		listener.onSpinnerOpened();
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Focus changes without a click before them are ignored; opened is only ever set while a
		// listener is there.
		if (opened && hasWindowFocus) {
			opened = false;
			listener.onSpinnerClosed();
		}
	}
}
