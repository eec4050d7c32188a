/*
 * Turns an XSI failure into one localized message and shows it as a toast.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Context;

import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.xo.worktime.R;

/**
 * Tells the user why an XSI request failed; callable from any thread.
 */
public final class XsiErrorToastUtil {

	private XsiErrorToastUtil() {
	}

	public static void showToast(final Context context, final XsiException e) {
		final String message;
		// The authorization and missing-credential failures are recognized by their type, before
		// the status code is read.
		if (e instanceof UnauthorizedXsiException) {
			message = context.getString(R.string.xsi_error_unauthorized);
		} else if (e instanceof MissingCredentialsException) {
			message = context.getString(R.string.xsi_error_missing_credentials);
		} else if (e.getStatusCode() == 0) {
			// A status code of 0 is treated as no answer from the server, so no code is shown.
			message = context.getString(R.string.xsi_error_no_answer);
		} else {
			// Any other code becomes the format argument of the failure message, so a 404 is shown
			// as 404.
			message = context.getString(R.string.xsi_error_failed, e.getStatusCode());
		}
		BackgroundToast.show(context, message);
	}
}
