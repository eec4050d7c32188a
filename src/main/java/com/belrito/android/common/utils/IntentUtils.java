package com.belrito.android.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the intents the client starts.
 */
public final class IntentUtils {

	private IntentUtils() {
	}

	/**
	 * Calls the number on the phone's own dialer; pauses (',') and '#' stay in the tel URI.
	 */
	public static Intent getActionCallIntent(final String number) {
		// fromParts encodes the number as the scheme-specific part, so a '#' is kept in the number
		// instead of starting a fragment.
		return new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
	}

	/**
	 * Opens the activity, or brings it back when it is already on top.
	 */
	public static Intent createSingleTopActivityIntent(final Context context, final Class<?> activityClass) {
		final Intent intent = new Intent(context, activityClass);
		// Only SINGLE_TOP is set. A caller starting it from outside an activity adds
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
}
