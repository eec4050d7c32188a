package com.belrito.android.common.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the events that arrive while the user is not looking, and shows them in the activity that
 * is in the foreground: at once when one is listening, otherwise when the next one resumes, with a
 * notification meanwhile.
 */
public class BackgroundEventManager {

	private static final String TAG = Log.getTagClient(BackgroundEventManager.class);

	/**
	 * Filled from any thread and read on the main thread, so every access locks the list itself.
	 */
	private final List<String> events = new ArrayList<String>();

	private final Handler handler = new Handler(Looper.getMainLooper());

	private BackgroundEventListener listener;

	public void setListener(final BackgroundEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Queues an event and tells the foreground listener on the main thread, or, with none, posts the
	 * background event notification.
	 */
	public void addEvent(final String message) {
		Log.d(TAG, "addEvent " + message);
		synchronized (events) {
			events.add(message);
		}
		// The listener is checked when the post runs, not when the event was added. An activity
		// that resumed meanwhile is told instead of a notification being shown.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onNewEvent();
				} else {
					ClientCommonApplication.getInstance().getAppNotificationManager().showBackgroundEventNotification();
				}
			}
		});
	}

	/**
	 * Shows every waiting event in the given activity and empties the queue.
	 */
	public void checkForEvents(final Activity activity) {
		final String text;
		synchronized (events) {
			if (events.isEmpty()) {
				return;
			}
			// Events "a" and "b" become the message "a\nb". The queue is emptied under the same
			// lock, so an event added now waits for the next check.
			text = TextUtils.join("\n", events);
			events.clear();
		}
		// Reached only with at least one event. An empty queue shows no dialog and leaves the
		// notification alone.
		new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
		ClientCommonApplication.getInstance().getAppNotificationManager().notifyBackgroundEventRead();
	}

	public int getBackgroundEventSize() {
		synchronized (events) {
			return events.size();
		}
	}

	public boolean haveBackgroundEventNotRead() {
		return getBackgroundEventSize() > 0;
	}
}
