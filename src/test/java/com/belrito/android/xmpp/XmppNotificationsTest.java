/*
 * Checks two notification paths that run while alice is logged in over XMPP: a guest's join
 * request, whose accept or decline button answers the guest, and a background event, whose
 * notification is removed once the main screen is shown. Each test gets a fresh XmppServerStub and
 * login in start, and stop shuts that server down, so no connection carries over between tests.
 */
package com.belrito.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.service.NotificationService;
import com.belrito.xmpp.android.core.GuestIQ;
import com.xo.worktime.XmppServerStub;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The notifications that need the XMPP connection: a guest's request to join, background events. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class XmppNotificationsTest {

	private XmppServerStub server;

	private final ClientCommonApplication app = ClientCommonApplication.getInstance();

	/**
	 * Robolectric's shadow of this manager keeps the posted notifications by id, and the tests
	 * read them back with getNotification.
	 */
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void start() throws Exception {
		server = XmppTesting.startServer();
		XmppTesting.login(server);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void guestAcceptedAndDeclinedFromTheNotificationIsAnswered() throws Exception {
		XmppTesting.Watcher guest = new XmppTesting.Watcher(server, "carol", "carol-pw", "alice");
		// Accepting yields a RESULT answer and removes notification 11, so the second ask raises
		// it anew, and declining yields an ERROR answer.
		assertEquals(IQ.Type.RESULT, ask(guest, 0));
		assertNull(shadowOf(notifications).getNotification(11));
		assertEquals(IQ.Type.ERROR, ask(guest, 1));
		guest.connection.disconnect();
	}

	/** The guest asks; the notification's button (0 accept, 1 decline) runs; the answer comes back. */
	private IQ.Type ask(XmppTesting.Watcher guest, int button) throws Exception {
		GuestIQ request = new GuestIQ("Carol", "Guest");
		request.setTo(app.getXmppManager().getConnection().getUser());
		// The collector is created before the request is sent, so an answer that arrives quickly
		// is not missed; it keeps only packets that carry the request's id.
		PacketCollector answers = guest.connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		guest.connection.sendPacket(request);
		// await idles the main looper between checks, so work queued there can post the
		// notification before it is read.
		XmppTesting.await(() -> shadowOf(notifications).getNotification(11) != null);
		Notification notification = shadowOf(notifications).getNotification(11);
		assertEquals("Request to join my room (1)", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Carol Guest\nhas asked to join your room", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("view_pending_list", shadowOf(notification.contentIntent).getSavedIntent().getAction());
		assertEquals(button == 0 ? "Accept" : "Decline", notification.actions[button].title.toString());

		Intent pressed = shadowOf(notification.actions[button].actionIntent).getSavedIntent();
		// Starting NotificationService with the saved intent of the pressed button does what a tap
		// would, and the reply it triggers is what the collector picks up.
		Robolectric.buildService(NotificationService.class, pressed).create().startCommand(0, 1);
		IQ answer = (IQ) answers.nextResult(20000);
		// cancel unregisters the collector, so it stops gathering packets on the guest's
		// connection.
		answers.cancel();
		return answer.getType();
	}

	@Test
	public void backgroundEventIsNotifiedUntilAScreenShowsIt() {
		app.getBackgroundEventManager().addEvent("The desk phone missed a call");
		// Runs the work queued on the main looper, so the notification is posted before it is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Notification notification = shadowOf(notifications).getNotification(9);
		assertEquals("New events", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("1 new event", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("action_bg_event", shadowOf(notification.contentIntent).getSavedIntent().getAction());

		// Creating, starting and resuming MainActivity removes notification 9, as the next
		// assertion checks.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(shadowOf(notifications).getNotification(9));
	}
}
