/*
 * Robolectric tests of SIP calls through the call manager and the business logic. They cover an
 * outgoing call picked from the chooser and taken through hold, resume, mute, speaker and hang-up,
 * incoming calls that are answered or missed, a waiting call answered while the first is held and
 * then transferred, and an echo test call. setUp logs in with the SipLogin account, which returns
 * stack for acting as the far end, and installs Recorder as the active-calls listener before the
 * main screen is built. Call events arrive on other threads, so tests poll with XsiLogin.waitFor
 * and read Recorder's lists through its synchronized shows method.
 */
package com.belrito.android.common.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.sip.SipCallManager;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.xo.worktime.ShadowTPJniManager;
import com.xo.worktime.SipLogin;
import com.xo.worktime.XsiLogin;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SipCallsTest {

	private final ClientCommonApplication app = ClientCommonApplication.getInstance();
	/**
	 * Taken from the app when the test object is created, so it is the same object setUp gives the
	 * recorder to.
	 */
	private final CallControllerBusinessLogic calls = app.getCallControllerBusinessLogic();
	private final Recorder recorder = new Recorder();
	private ShadowTPJniManager stack;
	private MainActivity activity;

	/** The call screen's side: the state of each call change, and the ends of unanswered calls. */
	static class Recorder implements ActiveCallsUpdateListener {
		/**
		 * Each onCallInfoUpdated appends the call's state, keeping the whole sequence for one
		 * comparison at the end.
		 */
		final List<Integer> states = new ArrayList<Integer>();
		final List<String> events = new ArrayList<String>();

		/**
		 * Synchronized because the call stack reports from its own thread while the test reads
		 * through shows.
		 */
		public synchronized void onCallInfoUpdated(Call call) { states.add(call.getState()); }
		public synchronized void onIncomingCallTerminated() { events.add("incoming terminated"); }
		public synchronized void onWaitingCallTerminated() { events.add("waiting terminated"); }
		/**
		 * Compares the list's toString form, such as "[incoming terminated]", under the same lock
		 * the writers hold.
		 */
		synchronized boolean shows(List<?> recorded, String expected) { return expected.equals(recorded.toString()); }
		public void updateCurrentCalls() { }
		public void onAnswerCallViaBluetooth() { }
		public void showDialpadTab() { }
		public void onDeclineCallViaBluetooth() { }
	}

	@Before
	public void setUp() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
				Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
		stack = SipLogin.connect(SipLogin.ACCOUNT);
		calls.setActiveCallsUpdateListener(recorder);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private Call waitForCurrent(int state) throws Exception {
		// The message names the expected state so a timeout shows which one never came; the call
		// returned is the one current after the wait.
		assertTrue("state " + state, XsiLogin.waitFor(() -> calls.getCurrentCall() != null && calls.getCurrentCall().getState() == state));
		return calls.getCurrentCall();
	}

	/** The list of the dialog shown last. */
	static ListView chooser() {
		// Searches the last dialog's decor view for its list; returns null if that dialog has
		// none.
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/**
	 * Depth-first search that returns the first ListView found, or null; a view that is itself a
	 * ListView is returned without searching further.
	 */
	private static ListView find(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = find(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	@Test
	public void voipCallRingsIsAnsweredHeldResumedMutedOnSpeakerAndHungUp() throws Exception {
		// The ",1234" suffix is sent as DTMF once the call is answered, which dtmfHeard checks
		// below.
		new CallHelper(activity).makeVoiceCall("+15550100002,1234", CallSettings.getInstance().getOutgoingCallOption());
		ListView chooser = chooser();
		assertEquals("VoIP call", chooser.getAdapter().getItem(0).toString());
		// Clicking the first item, "VoIP call", places the SIP call.
		shadowOf(chooser).performItemClick(0);

		Call call = waitForCurrent(8);
		assertEquals("Bob Baker", call.getDisplayName());
		assertEquals("+15550100002", call.getDisplayNumber());
		assertTrue(XsiLogin.waitFor(() -> "1234".equals(stack.dtmfHeard(call.getId()))));
		// The manager's video flag must agree with the call's own.
		assertTrue(app.getSipCallManager().isVideoCall() == call.isVideo());

		app.getSipCallManager().holdCall(call.getId());
		waitForCurrent(16);
		app.getSipCallManager().resumeCall(call.getId());
		waitForCurrent(8);
		app.getSipCallManager().muteCall(call.getId(), true);
		assertTrue(call.isMuted());
		calls.audioThroughSpeaker();
		// Switching to the speaker completes asynchronously, hence the poll.
		assertTrue(XsiLogin.waitFor(calls::getSpeakerOn));

		app.getSipCallManager().endCall(call.getId());
		assertTrue(XsiLogin.waitFor(() -> calls.getCurrentCall() == null));
		assertTrue(call.isTerminated());
		assertTrue(XsiLogin.waitFor(() -> !calls.getSpeakerOn()));
		// The full sequence: two states before the answered 8, the hold 16 and back to 8, one more
		// update in state 8, and a final state after hang-up.
		assertTrue(XsiLogin.waitFor(() -> recorder.shows(recorder.states, "[1, 512, 8, 16, 8, 8, 128]")));
	}

	@Test
	public void incomingCallIsAnsweredAndEndedAndOneLeftRingingIsMissed() throws Exception {
		// The returned id is used to answer the call and to hang up from the far end.
		int answered = stack.ringIncomingCall("+15550100003", false);
		Call call = waitForCurrent(2);
		assertEquals("Carol Cooper", call.getDisplayName());
		app.getSipCallManager().answerCall(answered);
		waitForCurrent(8);
		stack.farEndHangsUp(answered);
		assertTrue(XsiLogin.waitFor(() -> calls.getCurrentCall() == null));

		// A far-end hang-up while still ringing counts as missed: the listener gets incoming
		// terminated, the manager drops the call, one notification is posted and the missed count
		// is 1.
		int missed = stack.ringIncomingCall("+15550109999", false);
		waitForCurrent(2);
		stack.farEndHangsUp(missed);
		assertTrue(XsiLogin.waitFor(() -> calls.getCurrentCall() == null));
		assertTrue(XsiLogin.waitFor(() -> recorder.shows(recorder.events, "[incoming terminated]")));
		assertNull(app.getSipCallManager().getCall(missed));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(XsiLogin.waitFor(() -> shadowOf(notifications).size() == 1));
		assertEquals(1, app.getNewMissedCallsCount());
	}

	@Test
	public void waitingCallIsAnsweredWhileTheOtherIsHeldAndTransferred() throws Exception {
		SipCallManager sip = app.getSipCallManager();
		// Places the outgoing call directly on the manager, skipping the chooser.
		sip.onOutgoingCall(false, "sip:+15550100002@example.org", false, null, false, "+15550100002");
		Call bob = waitForCurrent(8);
		// A call ringing while one is active becomes the background call in state 4, and the far
		// end hanging up clears it.
		int unanswered = stack.ringIncomingCall("+15550100004", false);
		assertTrue(XsiLogin.waitFor(() -> calls.getBackgroundCall() != null && calls.getBackgroundCall().getState() == 4));
		stack.farEndHangsUp(unanswered);
		assertTrue(XsiLogin.waitFor(() -> calls.getBackgroundCall() == null));

		stack.ringIncomingCall("+15550100003", false);
		assertTrue(XsiLogin.waitFor(() -> calls.getBackgroundCall() != null));
		Call carol = calls.getBackgroundCall();
		// Answering the waiting call makes it current and holds the first, so the manager still
		// reports background calls.
		sip.answerCall(carol.getId());
		assertTrue(XsiLogin.waitFor(() -> calls.getCurrentCall() == carol && carol.isAccepted()));
		assertTrue(bob.isOnHold());
		assertTrue(sip.hasBackgroundCalls());

		// When the transfer completes, the held call becomes current with no background call and
		// must be resumed to reach state 8 again.
		sip.transferCall(carol.getId(), "+15550100004");
		assertTrue(XsiLogin.waitFor(() -> calls.getCurrentCall() == bob && calls.getBackgroundCall() == null));
		assertTrue(carol.isTransferCompleted());
		sip.resumeCall(bob.getId());
		waitForCurrent(8);
		// The list must hold exactly one waiting-terminated event, from the unanswered call, so
		// the transfer adds none.
		assertTrue(XsiLogin.waitFor(() -> recorder.shows(recorder.events, "[waiting terminated]")));
	}

	@Test
	public void echoCallToTheTestNumberIsATestCall() throws Exception {
		// A second login enables test calls with *43 as the test number; an echo call to it is
		// flagged as a test call named "echo".
		SipLogin.connect(SipLogin.ACCOUNT + "<testCallsEnabled>true</testCallsEnabled><testCallNumber>*43</testCallNumber>");
		new CallHelper(activity).makeEchoCall("*43", 3);
		Call call = waitForCurrent(8);
		assertTrue(call.isTestCall());
		assertEquals("echo", call.getDisplayName());
	}
}
