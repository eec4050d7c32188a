/*
 * Robolectric tests of audio routing during an answered SIP call, both between speaker, handset
 * and a Bluetooth headset and on a device without Bluetooth. callAccepted grants the recording
 * permission, logs in, places a call and waits until it is accepted. scoState feeds the SCO audio
 * state broadcast that the Bluetooth manager waits for. Routing changes finish on other threads,
 * so checks poll with XsiLogin.waitFor.
 */
package com.belrito.android.common.calls.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.belrito.android.common.bluetooth.BluetoothManager;
import com.belrito.android.common.sip.SipCallManager;
import com.xo.worktime.SipLogin;
import com.xo.worktime.XsiLogin;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest {

	private final ClientCommonApplication app = ClientCommonApplication.getInstance();

	/** The system's report of the Bluetooth audio link. */
	private void scoState(int state) {
		// Idling the main looper delivers the broadcast to registered receivers before the caller
		// checks the result.
		app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
		ShadowLooper.idleMainLooper();
	}

	/** A SIP call to Bob, placed and answered. */
	private SipCallManager callAccepted() throws Exception {
		// Granted before connecting, because the call records audio.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		SipLogin.connect(SipLogin.ACCOUNT);
		SipCallManager sip = app.getSipCallManager();
		CallControllerBusinessLogic calls = app.getCallControllerBusinessLogic();
		sip.onOutgoingCall(false, "sip:+15550100002@example.org", false, new ArrayList<String>(), false, "+15550100002");
		assertTrue(XsiLogin.waitFor(() -> calls.getCurrentCall() != null && calls.getCurrentCall().isAccepted()));
		return sip;
	}

	@Test
	public void audioGoesToSpeakerHandsetAndBluetoothHeadset() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// A headset proxy with one connected device, set up before the call, makes a Bluetooth
		// device available when the call starts.
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
		SipCallManager sip = callAccepted();
		CallControllerBusinessLogic calls = app.getCallControllerBusinessLogic();
		BluetoothManager bluetooth = sip.getBluetoothManager();
		assertTrue(bluetooth.isBluetoothDeviceAvailable());
		// With a headset present the call first routes to Bluetooth and waits for the SCO link,
		// and the CONNECTED broadcast completes the route.
		assertTrue(bluetooth.isWaitingForAudioRouteChange());
		scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
		assertTrue(bluetooth.isAudioThroughBluetooth());

		// Leaving Bluetooth also waits for the link; after DISCONNECTED, neither Bluetooth nor the
		// speaker is in use.
		calls.audioThroughHandset();
		assertTrue(XsiLogin.waitFor(bluetooth::isWaitingForAudioRouteChange));
		scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
		assertFalse(bluetooth.isAudioThroughBluetooth());
		assertFalse(calls.getSpeakerOn());
		// The handset's route thread turns the speaker off last: it ends before the speaker is chosen.
		assertTrue(XsiLogin.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getSimpleName().equals("RouteAudioToDeviceThread"))));

		// The speaker is chosen only after the route thread has ended, so that thread's later
		// speaker-off cannot undo it.
		calls.audioThroughSpeaker();
		assertTrue(XsiLogin.waitFor(calls::getSpeakerOn));

		// Choosing Bluetooth turns the speaker off at once, before the SCO link reports connected.
		calls.audioThroughBluetooth();
		assertFalse(calls.getSpeakerOn());
		scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
		assertTrue(bluetooth.isAudioThroughBluetooth());

		sip.endCall(calls.getCurrentCall().getId());
		// Ending the call makes the Bluetooth device report as unavailable.
		assertTrue(XsiLogin.waitFor(() -> !bluetooth.isBluetoothDeviceAvailable()));
	}

	@Test
	public void callOnADeviceWithoutBluetoothGoesToSpeakerAndEnds() throws Exception {
		// Without Bluetooth support no device is available, and the speaker still follows the call
		// on and off.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		SipCallManager sip = callAccepted();
		CallControllerBusinessLogic calls = app.getCallControllerBusinessLogic();
		assertFalse(sip.getBluetoothManager().isBluetoothDeviceAvailable());
		calls.audioThroughSpeaker();
		assertTrue(XsiLogin.waitFor(calls::getSpeakerOn));

		sip.endCall(calls.getCurrentCall().getId());
		assertTrue(XsiLogin.waitFor(() -> !calls.isCurrentlyCalling() && !calls.getSpeakerOn()));
	}
}
