package com.belrito.android.common.view;

import android.content.Context;
import android.widget.TextView;

import com.xo.worktime.R;

/**
 * The strip of a call waiting in the background: its name and number; a tap swaps it in.
 */
public class BackgroundCall extends TextView {

	public BackgroundCall(Context context) {
		super(context);
		setBackgroundResource(R.color.background_call);
		// This getColor takes a theme, which needs API 23.
		setTextColor(getResources().getColor(android.R.color.white, null));
		int padding = getResources().getDimensionPixelSize(R.dimen.offsetSmall);
		setPadding(padding, padding, padding, padding);
	}

	public void setCurrentNameAndNumber(String name, String number) {
		// The background_call string takes the name first, then the number.
		setText(getResources().getString(R.string.background_call, name, number));
	}
}
