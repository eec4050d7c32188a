package com.welmelin.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Collections;
import java.util.List;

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

	public static void showSoftInput(final Activity activity, final View view) {
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Opens the messaging application with a message to the number.
	 */
	public static void sendSmsMms(final Activity activity, final String number) {
		// One number is sent the same way as a list of one; no name is passed.
		sendSmsMms(activity, Collections.singletonList(number), null);
	}

	/**
	 * Opens the messaging application with a message to the numbers (of the named contact).
	 */
	public static void sendSmsMms(final Activity activity, final List<String> numbers, final String name) {
		// Numbers are joined with ';': ["5550100", "5550101"] gives "smsto:5550100;5550101". An
		// empty list gives "smsto:".
		activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers))));
	}

	/**
	 * Opens the phone's own dialer with the number filled in, for the user to call it there.
	 */
	public static void prepopulateNativeDialer(final Context context, final String number) {
		// Uri.fromParts encodes the number, so reserved characters such as '#' stay part of it.
		// ACTION_DIAL only opens the dialer and places no call.
		final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
		// This flag is required because the context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * True when the device has a phone radio for cellular calls.
	 */
	public static boolean hasPhoneCapabilities(final Context context) {
		// Devices with no phone radio, such as Wi-Fi-only tablets, report PHONE_TYPE_NONE.
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public static int translateDimensionToPixels(final Context context, final int dimensionId) {
		// The size is rounded to whole pixels, and any non-zero size gives at least 1.
		return context.getResources().getDimensionPixelSize(dimensionId);
	}
}
