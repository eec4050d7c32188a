/*
 * Checks which call functions CallFunctionManager, a singleton, shows in the voice tab and its
 * overflow as a SIP call moves through licence changes, a talk-first transfer and a conference.
 * Each step starts or changes calls through SipCallManager, waits in answered() for the expected
 * number of accepted calls, and then compares visible() against an ordered list of function ids. A
 * second test checks that setAvailableFunctions replaces the default voice, video and tablet
 * function maps, and then restores them.
 */
package com.belrito.android.common.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.sip.SipCallManager;
import com.xo.worktime.SipLogin;
import com.xo.worktime.XsiLogin;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class CallFunctionManagerTest {

	private final ClientCommonApplication app = ClientCommonApplication.getInstance();
	/**
	 * Both managers are taken from the application instance when the test object is built, and
	 * later tests share them.
	 */
	private final CallControllerBusinessLogic calls = app.getCallControllerBusinessLogic();
	private final SipCallManager sip = app.getSipCallManager();

	/** The voice tab's visible functions for the current call, in display order. */
	private String visible() {
		// Recomputes from the current call and the SIP background-call flag before reading, so
		// each assertion sees the functions for the call state at that moment.
		CallFunctionManager functions = CallFunctionManager.getInstance();
		functions.updateVoiceFunctions(calls.getCurrentCall(), sip.hasBackgroundCalls());
		// The map's values are copied in iteration order, so the string lists function ids in
		// display order, such as "[0, 1, 2, 4, 3, 5]".
		return new ArrayList<Integer>(functions.getVisibleVoiceFunctions().values()).toString();
	}

	private Call answered(int count) throws Exception {
		// Waits until the current call is accepted, is not on hold and is known to the SIP
		// manager, and until the call count matches: one current call counts 1, and a background
		// call makes it 2. assertTrue fails the test if the wait gives up.
		assertTrue(XsiLogin.waitFor(() -> calls.getCurrentCall() != null && calls.getCurrentCall().isAccepted()
				&& !calls.getCurrentCall().isOnHold() && sip.getCall(calls.getCurrentCall().getId()) != null
				&& (calls.getBackgroundCall() != null ? 2 : 1) == count));
		return calls.getCurrentCall();
	}

	@Test
	public void voiceFunctionsFollowTheCallBackgroundCallTransferConferenceAndLicence() throws Exception {
		// One camera and both permissions are in place before the first call, since the first
		// expected list includes add video (3).
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		SipLogin.connect(SipLogin.ACCOUNT);
		sip.onOutgoingCall(false, "sip:+15550100002@example.org", false, null, false, "+15550100002");
		Call first = answered(1);
		// add video (3) and add call (5) shown; transfer (9) and conference (10) go to the overflow
		assertEquals("[0, 1, 2, 4, 3, 5]", visible());
		// With the audio licence, add video (3) leaves the list and transfer (9) moves up from the
		// overflow.
		LicenseManager.getInstance().setLicense("broadtouch business communicator mobile - audio");
		assertEquals("[0, 1, 2, 4, 5, 9]", visible());
		// LicenseManager is a singleton, so the default licence is restored before the next step.
		LicenseManager.getInstance().setLicense(UCBuildTimeProperties.DEFAULT_LICENSE);

		// talking first before a transfer: swap (6) and merge (7), no add call or transfer
		sip.startTransferTalkFirst(first.getId(), "+15550100003");
		Call consultation = answered(2);
		assertTrue(first.isOnHold());
		assertTrue(calls.hasTransferTalkFirstCalls());
		assertEquals("[0, 1, 2, 6, 4, 3]", visible());
		// Completing the transfer clears the current call and marks the first call as transferred.
		sip.completeTransfer(consultation.getId());
		assertTrue(XsiLogin.waitFor(() -> calls.getCurrentCall() == null));
		assertTrue(first.isTransferCompleted());

		// a conference: participants (8) instead of merge, transfer and conference
		sip.onOutgoingCall(false, "sip:+15550100002@example.org", false, null, false, "+15550100002");
		Call a = answered(1);
		sip.onOutgoingCall(false, "sip:+15550100003@example.org", false, null, false, "+15550100003");
		Call b = answered(2);
		// b is merged with a. The wait ends once the background call is gone and b reports itself
		// as a conference, and its display name then lists b's number before a's.
		sip.startConference(b.getId(), a.getId());
		assertTrue(XsiLogin.waitFor(() -> calls.getBackgroundCall() == null && b.isConference()));
		assertEquals("+15550100003, +15550100002", b.getDisplayName());
		assertEquals("[0, 1, 2, 4, 3, 5]", visible());
		// Participants (8) appear only in the overflow while the conference lasts.
		assertEquals("[8]", new ArrayList<Integer>(CallFunctionManager.getInstance().getVisibleVoiceOverflowFunctions().values()).toString());
	}

	@Test
	public void newAvailableFunctionsReplaceTheDefaults() throws Exception {
		// Starts from an empty configuration, so only the map given below shapes the functions.
		app.setUCConfiguration(UCConfigurationParser.loadConfigFromString("<config/>"));
		CallFunctionManager functions = CallFunctionManager.getInstance();
		TreeMap<Integer, Integer> twoFunctions = new TreeMap<Integer, Integer>();
		twoFunctions.put(0, 0);
		twoFunctions.put(1, 1);
		try {
			// With the map {0=0, 1=1}, the voice functions take it as given and the video and
			// tablet maps hold the same two ids in reverse order.
			functions.setAvailableFunctions(twoFunctions);
			assertEquals("{0=0, 1=1}", functions.getVoiceFunctions().toString());
			assertEquals("{0=1, 1=0}", functions.getVideoFunctions().toString());
			assertEquals("{0=1, 1=0}", functions.getTabletCallControlFunctions().toString());
		} finally {
			// Passing null in finally puts the default functions back, even when an assertion
			// fails, for the other tests sharing the singleton.
			functions.setAvailableFunctions(null);
		}
	}
}
