/*
 * Checks that the application's notification manager posts the missed-call, voicemail and calling
 * notifications under ids 8, 7 and 6, each with its title, text and tap intent, and that the
 * connection-status builder makes the connected and disconnected notifications. The helpers read
 * what was posted from Robolectric's shadow of the system NotificationManager. They also check
 * that each tap's saved intent opens LauncherActivity with an action that tells the screens apart.
 */
package com.belrito.android.common.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.activity.LauncherActivity;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notifications of calls, voicemail and the connection, with the screen their tap opens. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationNotificationManagerTest {

	/**
	 * Both fields are read when the test instance is built, so every test uses the application and
	 * notification manager current at that moment.
	 */
	private final ClientCommonApplication app = ClientCommonApplication.getInstance();

	private final ApplicationNotificationManager notifications = app.getAppNotificationManager();

	@Test
	public void missedCallsAreCountedUntilSeen() {
		notifications.showMissedCallsNotification("100");
		assertTap(assertShown(8, "WorkTime", "Missed call from 100"), "action_missed_calls");
		// A second missed call changes the text from the caller to a count, so the manager keeps a
		// running count between posts: one call names "100", two give "2 missed calls".
		notifications.showMissedCallsNotification("200");
		assertShown(8, "WorkTime", "2 missed calls");

		// Cancelling removes the notification and also resets the application's new-missed-call
		// count to zero, so the next missed call names its caller again.
		notifications.cancelMissedCallsNotification();
		assertNull(posted(8));
		assertEquals(0, app.getNewMissedCallsCount());
	}

	@Test
	public void voicemailCountAndCallInProgressWithItsCall() {
		notifications.showVoicemailNotification(3);
		assertTap(assertShown(7, "New voicemail", "3 new voicemails"), "action_voicemail");
		// Posting again under id 7 replaces the earlier voicemail notification, and a count of 1
		// takes the singular text.
		notifications.showVoicemailNotification(1);
		assertShown(7, "New voicemail", "1 new voicemail");

		notifications.showCallingNotification(5, "200");
		Notification call = assertShown(6, "WorkTime", "Calling 200");
		// The calling notification must carry the ongoing flag.
		assertTrue((call.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The tap carries the call id; the default of -1 makes a missing extra fail the check
		// rather than pass.
		assertEquals(5, assertTap(call, "action_voice_call").getIntExtra("EXTRA_CALL_ID", -1));
		notifications.cancelCallingNotification();
		assertNull(posted(6));
	}

	@Test
	public void connectionStatusOpensTheLauncher() {
		Notification connected = ConnectionStatusNotificationBuilder.buildConnected(app);
		assertEquals("Connected", connected.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("WorkTime", connected.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// A null action means the connection notifications open the launcher with no action set.
		assertTap(connected, null);
		assertEquals("Chat and calls unavailable",
				ConnectionStatusNotificationBuilder.buildDisconnected(app).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/**
	 * Returns null when nothing is posted under the id, which the cancel checks rely on.
	 */
	private Notification posted(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private Notification assertShown(int id, String title, String text) {
		Notification notification = posted(id);
		assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return notification;
	}

	/**
	 * Reads the intent saved inside the notification's PendingIntent through its shadow, and
	 * returns it so callers can check extras such as the call id.
	 */
	private static Intent assertTap(Notification notification, String action) {
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(action, tap.getAction());
		return tap;
	}
}
