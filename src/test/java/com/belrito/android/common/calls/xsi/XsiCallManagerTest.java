/*
 * Tests of XsiCallManager controlling cellular calls made on the phone: taking over a call the
 * phone places, its clock, hold and end, new calls with swap, merge and transfer, a refused merge,
 * incoming calls, and how it reacts to phone and network state. setUp starts the XSI server
 * through XsiLogin, stores a version and the phone's own number in CallSettings, and enables the
 * extended call control window. It also installs listeners that record what the manager reports
 * into volatile fields and thread-safe lists. ShadowXsiManager acts as the network, placing,
 * receiving and hanging up calls, while tests poll the recorded fields with waitFor. tearDown
 * stops the server and clears both settings so they do not carry into the next test.
 */
package com.belrito.android.common.calls.xsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.xsicore.XsiManager;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.xo.worktime.R;
import com.xo.worktime.ShadowXsiManager;
import com.xo.worktime.XsiLogin;
import com.xo.worktime.XsiServerStandIn;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extended call control of the user's cellular calls, through the libXSI stand-in and the XSI
 * server stand-in: the phone's number (+15550110001) is the user's mobility number, with call
 * control.
 */
@RunWith(RobolectricTestRunner.class)
public class XsiCallManagerTest {

	private static final String PHONE = "+15550110001";
	private static final String BOB = "+15550100002";
	private static final String CAROL = "+15550100003";

	private final ClientCommonApplication app = ClientCommonApplication.getInstance();
	/**
	 * Holds each blocking spinner's string id in order, so a test can compare the whole sequence
	 * of operations.
	 */
	private final List<Integer> spinners = new CopyOnWriteArrayList<Integer>();
	/**
	 * Holds the clock strings reported as the call's time ticks, such as "00:01".
	 */
	private final List<String> clock = new CopyOnWriteArrayList<String>();
	private XsiServerStandIn server;
	private XsiCallManager manager;
	/**
	 * These fields are volatile because listener callbacks run on the manager's threads while
	 * tests read them in polling lambdas.
	 */
	private volatile XsiCall current;
	private volatile XsiCall background;
	private volatile XsiCall holdChanged;
	private volatile boolean triggered;
	private volatile boolean ended;
	private volatile boolean waitingEnded;
	/**
	 * When set, the waiting-call callback throws after recording, so a test can check that the
	 * manager keeps working after a listener fails.
	 */
	private volatile boolean waitingViewFails;

	@Before
	public void setUp() throws Exception {
		server = XsiLogin.start();
		CallSettings.getInstance().setBroadWorksVersion(new BroadWorksVersion("21.sp1"));
		CallSettings.getInstance().setOwnPhoneNumber(PHONE);
		app.setUCConfiguration(UCConfigurationParser.loadConfigFromString(
				"<config><extendedCallControlWindowEnabled>true</extendedCallControlWindowEnabled></config>"));
		manager = app.getXsiCallManager();
		// Records that the manager asked for the call screen.
		manager.setTriggerUIListener(() -> triggered = true);
		manager.setUIListener(new XsiCallEventsListener() {
			@Override
			public void onTimeChanged(String clockTime) {
				clock.add(clockTime);
			}

			@Override
			public void onHoldStateChanged(XsiCall call) {
				holdChanged = call;
			}

			@Override
			public void onCallsUpdated(XsiCall currentCall, XsiCall backgroundCall) {
				current = currentCall;
				background = backgroundCall;
			}

			@Override
			public void onWaitingCallTerminated() {
				waitingEnded = true;
				if (waitingViewFails) {
					throw new IllegalStateException("the waiting call's view is gone");
				}
			}
		});
		manager.setCommunicationEventsListener(new CommunicationEventsListener() {
			@Override
			public void showBlockingSpinner(int resId) {
				spinners.add(resId);
			}

			@Override
			public void onCallEnded() {
				ended = true;
			}

			@Override
			public void hideBlockingSpinner() {
			}

			@Override
			public void onCallsUpdated() {
			}

			@Override
			public void onAudioSourceUpdated() {
			}

			@Override
			public void onCallSecurityPresent(boolean hasCallSecurity) {
			}

			@Override
			public void updateCallControlVisibility() {
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
		CallSettings.getInstance().setBroadWorksVersion(null);
		CallSettings.getInstance().setOwnPhoneNumber(null);
	}

	/** The phone calls Bob; the manager takes the call over once it is answered. */
	private String callBob() throws Exception {
		// With the own number as caller this is a call from this phone; once the manager takes it
		// over, it reports the call as current.
		String callId = ShadowXsiManager.placeCall(PHONE, BOB);
		assertTrue(XsiLogin.waitFor(() -> current != null && current.getCallId().equals(callId)));
		return callId;
	}

	private int channelStatus() {
		// Reads the private xsiManager field by reflection to get its event channel status.
		return ReflectionHelpers.<XsiManager>getField(manager, "xsiManager").getEventChannelStatus();
	}

	@Test
	public void callInProgressIsTakenOverAndItsClockTicks() throws Exception {
		callBob();
		assertTrue(triggered);
		assertTrue(manager.isCallControlEnabled());
		assertEquals(BOB, manager.getCurrentCall().getAddress());
		// Taking over a call initializes the event channel.
		assertEquals(XsiManager.ECS_INITIALIZED, channelStatus());
		assertTrue(XsiLogin.waitFor(() -> clock.contains("00:01")));
	}

	@Test
	public void holdResumeAndEnd() throws Exception {
		callBob();
		manager.toggleHold();
		assertTrue(XsiLogin.waitFor(() -> holdChanged != null && holdChanged.isHeld()));
		manager.toggleHold();
		assertTrue(XsiLogin.waitFor(() -> !holdChanged.isHeld()));
		assertFalse(manager.getCurrentCall().isHeld());
		manager.endCall();
		assertTrue(XsiLogin.waitFor(() -> ended && !manager.hasCall()));
		// Only ending shows a spinner; hold and resume show none.
		assertEquals(List.of(R.string.ending), spinners);
	}

	@Test
	public void callControlFollowsTheMobilityAndAnywhereSettings() throws Exception {
		// With call control turned off in the mobility settings the call is still taken over, but
		// it cannot be controlled.
		BroadWorksMobilityData mobility = app.getXsiRequestManager().getBroadWorksMobilityServicesRequest(true);
		mobility.setHasCallControl(false);
		app.getXsiRequestManager().putBroadWorksMobilityServicesRequest(mobility, true);
		String bob = callBob();
		assertFalse(manager.isCallControlEnabled());
		ShadowXsiManager.hangUp(bob);
		assertTrue(XsiLogin.waitFor(() -> ended));

		// The active anywhere location +15550120001 has call control.
		CallSettings.getInstance().setOwnPhoneNumber("+15550120001");
		String callId = ShadowXsiManager.placeCall("+15550120001", CAROL);
		assertTrue(XsiLogin.waitFor(() -> current != null && current.getCallId().equals(callId)));
		assertTrue(manager.isCallControlEnabled());
	}

	@Test
	public void newCallSwapMergeAndEnd() throws Exception {
		String bob = callBob();
		manager.startNewCall(CAROL);
		// The new call becomes current and the first is held in the background.
		assertTrue(XsiLogin.waitFor(() -> CAROL.equals(current.getAddress()) && background != null));
		assertEquals(bob, background.getCallId());
		assertTrue(background.isHeld());

		manager.swap();
		assertTrue(XsiLogin.waitFor(() -> bob.equals(current.getCallId())));
		assertEquals(CAROL, background.getAddress());

		manager.merge();
		assertTrue(XsiLogin.waitFor(() -> current.isConference() && background == null));
		assertEquals(2, ((XsiConference) current).getParticipants().size());
		assertTrue(manager.hasConference());

		manager.endCall();
		assertTrue(XsiLogin.waitFor(() -> ended && !manager.hasCall()));
		// Each operation shows its spinner once, in order: dialing for startNewCall, then
		// swapping, merging and ending.
		assertEquals(List.of(R.string.dialing, R.string.swapping, R.string.merging, R.string.ending), spinners);
	}

	@Test
	public void transfersEndTheCalls() throws Exception {
		callBob();
		manager.startNewCall(CAROL);
		assertTrue(XsiLogin.waitFor(() -> background != null));
		manager.startTransferToBackgroundCall();
		assertTrue(XsiLogin.waitFor(() -> ended && !manager.hasCall()));

		// The flags left by the first transfer are reset so the second call's waits cannot pass
		// early.
		ended = false;
		current = null;
		callBob();
		manager.startDirectTransfer(CAROL);
		assertTrue(XsiLogin.waitFor(() -> ended && !manager.hasCall()));
		// dialing comes from the first part's startNewCall, and both transfers show transferring.
		assertEquals(List.of(R.string.dialing, R.string.transferring, R.string.transferring), spinners);
	}

	@Test
	public void refusedMergeShowsTheErrorCodesToast() throws Exception {
		callBob();
		manager.startNewCall(CAROL);
		assertTrue(XsiLogin.waitFor(() -> background != null));
		// Carol hangs up as the user merges: the server no longer has her call.
		ShadowXsiManager.hangUp(current.getCallId());
		manager.merge();
		// The refused merge shows the toast for error 101002, compared against the app's string
		// rather than fixed text.
		assertTrue(XsiLogin.waitFor(() -> app.getString(R.string.bw_error_101002).equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void incomingCallOpensTheXsiCallScreen() throws Exception {
		callBob();
		String carol = ShadowXsiManager.receiveCall(PHONE, CAROL);
		assertTrue(XsiLogin.waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null));
		Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
		// The intent carries the call id, an empty string and the caller's number.
		assertArrayEquals(new String[] { carol, "", CAROL }, intent.getStringArrayExtra(XsiCallManager.CALL_INFO_EXTRA));
	}

	/** Carol calls while Bob's call goes on, and hangs up before she is answered. */
	private void carolCallsAndHangsUp() throws Exception {
		waitingEnded = false;
		String carol = ShadowXsiManager.receiveCall(PHONE, CAROL);
		// Each round takes its own activity start off the queue, so the second round waits for a
		// new one.
		assertTrue(XsiLogin.waitFor(() -> Shadows.shadowOf(app).getNextStartedActivity() != null));
		ShadowXsiManager.hangUp(carol);
		assertTrue(XsiLogin.waitFor(() -> waitingEnded));
	}

	@Test
	public void waitingCallsEndAfterTheViewFailedOnAnEarlierOne() throws Exception {
		callBob();
		// The first waiting call's view throws, and the second round checks that a later waiting
		// call still reaches the callback.
		waitingViewFails = true;
		carolCallsAndHangsUp();
		waitingViewFails = false;
		carolCallsAndHangsUp();
	}

	@Test
	public void managerMadeBeforeTheLoginFollowsThePhoneAndTheNetwork() throws Exception {
		// With the stored login data cleared, the manager is unready; phone and network changes
		// must pass through it without producing a call.
		XsiLogin.store(null, null, null);
		XsiCallManager unready = new XsiCallManager();
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		Shadows.shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Shadows.shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		unready.internetUnavailable();
		unready.internetAvailable();
		assertFalse(unready.hasCall());
	}

	@Test
	public void idlePhoneReleasesTheCallsAndNetworkReachesTheLibrary() throws Exception {
		String bob = callBob();
		manager.internetUnavailable();
		// Losing the internet puts the channel back to initializing, a hold toggled then is not
		// reported, and the channel initializes again once the internet returns.
		assertEquals(XsiManager.ECS_INITIALIZING, channelStatus());
		manager.toggleHold();
		manager.internetAvailable();
		assertTrue(XsiLogin.waitFor(() -> channelStatus() == XsiManager.ECS_INITIALIZED));
		assertNull(holdChanged);

		// When the network ends the call, the manager drops its calls and the channel becomes not
		// initialized.
		ShadowXsiManager.hangUp(bob);
		assertTrue(XsiLogin.waitFor(() -> ended && !manager.hasCall()));
		assertEquals(XsiManager.ECS_NOT_INITIALIZED, channelStatus());
	}
}
