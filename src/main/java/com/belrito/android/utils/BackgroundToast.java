package com.belrito.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short toast from any thread: the toast is made and shown on the main thread.
 */
public final class BackgroundToast {

	/**
	 * Bound to the main looper, so the toast is made there whatever thread calls show.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private BackgroundToast() {
	}

	public static void show(final Context context, final String message) {
		// The application context, so a posted toast does not hold on to an activity.
		final Context appContext = context.getApplicationContext();
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
