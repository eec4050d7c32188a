/*
 * Starts one XMPP server for the whole class and logs alice in while bob watches her presence.
 * Each test then drives IdleStateManager. Moving Robolectric's clock past five minutes without use
 * makes her away, and notifyUsage makes her available again. Leaving AboutActivity for 31 s also
 * makes her away. On a tablet, screen off makes her xa with the server's client state inactive,
 * and screen on restores both. Each test closes alice's XMPP session and bob's connection, because
 * the server is shared.
 */
package com.belrito.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.belrito.android.common.activity.AboutActivity;
import com.xo.worktime.XmppServerStub;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Idle and tablet-idle presence as another client of the server sees them. IdleStateManager is
 * instrumented so that its clock is Robolectric's, which the test moves on; its thread still polls
 * every 10 s of real time.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(instrumentedPackages = "com.belrito.android.xmpp.IdleStateManager")
public class IdleStateManagerTest {

	/**
	 * Shared by every test in the class, started once before them and stopped after them.
	 */
	private static XmppServerStub server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = XmppTesting.startServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private XmppTesting.Watcher loginWatchedByBob() throws Exception {
		// Bob starts watching before alice logs in, so he sees her first presence, which the login
		// helper waits for as "available".
		XmppTesting.Watcher bob = new XmppTesting.Watcher(server, "bob", "bob-pw", "alice");
		XmppTesting.configure(server, server.getPort(), "alice", "alice-pw");
		XmppTesting.Listener listener = new XmppTesting.Listener();
		ClientCommonApplication.getInstance().getXmppManager().loginXmpp(listener, 10000, false);
		// The first event the login listener receives must be "connected".
		assertEquals("connected", listener.next());
		bob.await("available");
		return bob;
	}

	/** Waits, 10 s at most, for the server to have the given client state of alice. */
	private static void awaitClientState(String expected) throws InterruptedException {
		// 100 tries, 100 ms apart, make the 10 s limit.
		for (int i = 0; i < 100 && !expected.equals(server.getClientState("alice@example.org")); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, server.getClientState("alice@example.org"));
	}

	@Test
	public void noUsageForTheIdleTimeIsAwayAndUsageIsAvailable() throws Exception {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		XmppTesting.Watcher bob = loginWatchedByBob();

		// Five minutes and one second puts the clock just past the idle time; bob then waits until
		// the manager's polling thread sees it.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5).plusSeconds(1));
		bob.await("away");
		assertTrue(app.getIdleStateManager().isIdle());

		app.getIdleStateManager().notifyUsage();
		bob.await("available");

		app.getXmppManager().closeXmpp();
		bob.connection.disconnect();
	}

	@Test
	public void leavingAScreenThatIsNoActivityBaseForTheBackgroundIsAway() throws Exception {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		XmppTesting.Watcher bob = loginWatchedByBob();

		// AboutActivity is paused and stopped, and the main looper is idled, so the lifecycle
		// callbacks run before the clock moves on by 31 s.
		Robolectric.buildActivity(AboutActivity.class).setup().pause().stop();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		bob.await("away");

		app.getXmppManager().closeXmpp();
		bob.connection.disconnect();
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletScreenOffIsTabletIdleInBackgroundMode() throws Exception {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		XmppTesting.Watcher bob = loginWatchedByBob();

		// The broadcast only reaches receivers once the main looper is idled.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		bob.await("xa");
		// Besides the presence bob sees, the server itself must record alice's client state as
		// inactive.
		awaitClientState("inactive");

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		bob.await("available");
		awaitClientState("active");

		app.getXmppManager().closeXmpp();
		bob.connection.disconnect();
	}
}
