/*
 * Robolectric tests of how CallHelper chooses to place a call: video licensing, the chooser's
 * options, empty and emergency numbers, the call limit, and call-back and call-through through the
 * XSI server. setUp registers a camera, grants audio, camera, call and phone-state permissions,
 * loads an empty configuration and builds MainActivity to host the helper. Each test then calls
 * connect with the account settings it needs before dialing, because stack is only set there.
 * Results are read from the chooser dialog's list, the latest toast, or the next recorded activity
 * start.
 */
package com.belrito.android.common.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.module.LicenseManager;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.xo.worktime.ShadowTPJniManager;
import com.xo.worktime.SipLogin;
import com.xo.worktime.XsiLogin;
import com.xo.worktime.XsiServerStandIn;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallHelperTest {

	private final ClientCommonApplication app = ClientCommonApplication.getInstance();
	private MainActivity activity;
	private CallHelper helper;
	private ShadowTPJniManager stack;

	@Before
	public void setUp() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
				Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
		app.setUCConfiguration(UCConfigurationParser.loadConfigFromString("<config/>"));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		helper = new CallHelper(activity);
	}

	/**
	 * Appends the given XML elements to SipLogin.ACCOUNT, so a test can add settings such as
	 * emergencyNumbers; the returned shadow lets tests ring incoming calls.
	 */
	private void connect(String settings) throws Exception {
		stack = SipLogin.connect(SipLogin.ACCOUNT + settings);
	}

	/**
	 * Reads the option labels from the last dialog's list, found by SipCallsTest.chooser, in
	 * display order.
	 */
	private static List<String> chooserLabels() {
		ListAdapter adapter = SipCallsTest.chooser().getAdapter();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			labels.add(adapter.getItem(i).toString());
		}
		return labels;
	}

	private String toast() {
		// Runs pending main-looper tasks first, so a toast posted by the helper is shown before
		// its text is read.
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	private Intent started() throws Exception {
		// Polls until a start is recorded, because the helper may start it off the main thread,
		// then removes it so the next call sees the following start.
		XsiLogin.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void videoCallIsPlacedWhenLicensedAndTheVideoOptionIsAbsentWhenNot() throws Exception {
		connect("");
		helper.makeVideoCall("+15550100002");
		assertTrue(XsiLogin.waitFor(() -> app.getCallControllerBusinessLogic().getCurrentCall() != null
				&& app.getCallControllerBusinessLogic().getCurrentCall().isAccepted()));
		assertTrue(app.getCallControllerBusinessLogic().getCurrentCall().isVideo());
		// The video call is ended and the test waits until nothing is active, so the chooser below
		// is not affected by a call in progress.
		app.getSipCallManager().endCall(app.getCallControllerBusinessLogic().getCurrentCall().getId());
		assertTrue(XsiLogin.waitFor(() -> !app.getCallControllerBusinessLogic().isCurrentlyCalling()));

		helper.makeAudioOrVideoCall("+15550100003", null);
		assertEquals(Arrays.asList("VoIP call", "Video call", "Mobile call"), chooserLabels());
		// With an audio-only license the "Video call" option drops out, leaving two of the three
		// options.
		LicenseManager.getInstance().setLicense("broadtouch business communicator mobile - audio");
		helper.makeAudioOrVideoCall("+15550100003", null);
		assertEquals(Arrays.asList("VoIP call", "Mobile call"), chooserLabels());
	}

	@Test
	public void emptyNumberEmergencyNumbersAndTheCallLimitStopTheCall() throws Exception {
		connect("<emergencyNumbers>5550112</emergencyNumbers>");
		helper.makeVoiceCall("", 3);
		assertEquals("Please enter a number.", toast());

		// With no phone service set, an emergency number opens DialogActivity with the
		// EMERGENCY_DIALOG type instead of dialing, and dismissing its dialog finishes that
		// activity.
		helper.makeVoiceCall("5550112", 3);
		Intent dialog = started();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals("EMERGENCY_DIALOG", dialog.getStringExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE"));
		DialogActivity alert = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		ShadowLooper.idleMainLooper();
		assertTrue(alert.isFinishing());
		// Once the phone reports STATE_IN_SERVICE, the same number goes to the system dialer as
		// ACTION_DIAL with a tel: URI.
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setServiceState(inService);
		helper.makeVoiceCall("5550112", 3);
		Intent dialer = started();
		assertEquals(Intent.ACTION_DIAL, dialer.getAction());
		assertEquals("tel:5550112", dialer.getData().toString());

		// Two ringing incoming calls reach the manager's maximum, so a new outgoing call only
		// shows the limit toast.
		stack.ringIncomingCall("+15550100002", false);
		stack.ringIncomingCall("+15550100003", false);
		assertTrue(XsiLogin.waitFor(() -> app.getSipCallManager().hasReachedMaxNumberOfCalls()));
		helper.makeVoiceCall("+15550100004", 3);
		assertEquals("The maximum number of calls is reached.", toast());
		ShadowToast.reset();
		// The toast is reset and the SIP connection dropped, so the second toast is checked
		// against the phone's own off-hook state.
		app.getSipCallManager().onSipConnectionLost();
		// a call on the phone itself, with no XSI call to control
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		helper.makeVoiceCall("+15550100002", 3);
		assertEquals("The maximum number of calls is reached.", toast());
	}

	@Test
	public void emergencyNumbersGoToTheDialerWhenTheConfigurationSaysSo() throws Exception {
		// With dialingBehavior set to native-dialer, the emergency number goes straight to
		// ACTION_DIAL without the service-state setup the previous test needed.
		connect("<emergencyNumbers>5550112</emergencyNumbers><dialingBehavior>native-dialer</dialingBehavior>");
		helper.makeVoiceCall("5550112", 3);
		assertEquals(Intent.ACTION_DIAL, started().getAction());
		// the overload that asks for the check keeps it
		helper.makeVoiceCall("5550112", 3, false);
		assertEquals(Intent.ACTION_DIAL, started().getAction());
	}

	@Test
	public void callBackAndCallThroughGoThroughTheXsiServerAndMobileStartsTheDialer() throws Exception {
		// The server starts before connect so the login reaches it, and it is stopped in finally
		// so a failed assertion does not leave it running into the next test.
		XsiServerStandIn xsi = XsiLogin.start();
		try {
			connect("<callThroughShown>false</callThroughShown>");
			helper.makeVoiceCall("+15550100002", CallSettings.getInstance().getOutgoingCallOption());
			// callThroughShown false removes that option, so the default outgoing option lists
			// VoIP, call-back and mobile.
			assertEquals(Arrays.asList("VoIP call", "Call-back", "Mobile call"), chooserLabels());

			// Option 1 sends a call-back request, seen on the server as an address= parameter
			// among the user's calls.
			helper.makeVoiceCall("+15550100002", 1);
			assertTrue(XsiLogin.waitFor(() -> xsi.calls(XsiLogin.USER).contains("address=+15550100002")));
			// With the server's version stored and the own conference data saved, a number of the
			// form number;id;pin becomes conferenceId and pin parameters with uvs=false.
			CallSettings.getInstance().setBroadWorksVersion(app.getXsiRequestManager().getVersion());
			app.getMyRoomDataManager().storeOwnConferenceData();
			helper.makeVoiceCall("+15550130001;77;1234", 1);
			assertTrue(XsiLogin.waitFor(() -> xsi.calls(XsiLogin.USER).contains("address=+15550130001&conferenceId=77&pin=1234&uvs=false")));

			TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			// Option 0 starts ACTION_CALL to a number that differs from the callee's but keeps its
			// ",99" suffix.
			shadowOf(telephony).setLine1Number("+15550110001");
			helper.makeVoiceCall("+15550100003,99", 0);
			Intent callThrough = started();
			assertEquals(Intent.ACTION_CALL, callThrough.getAction());
			assertEquals("+15550199001,99", callThrough.getData().getSchemeSpecificPart());

			// Option 2 dials the number unchanged on the phone.
			helper.makeVoiceCall("+15550100004", 2);
			assertEquals("+15550100004", started().getData().getSchemeSpecificPart());
		} finally {
			xsi.stop();
		}
	}
}
