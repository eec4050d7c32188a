package com.welmelin.android.common.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Helpers that need a context.
 */
public final class ContextUtils {

	private ContextUtils() {
	}

	public static void hideSoftInput(final Context context, final View view) {
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
