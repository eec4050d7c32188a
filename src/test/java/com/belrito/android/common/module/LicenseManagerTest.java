/*
 * Shows how LicenseManager's answers combine the licence strings set on it with the current UC
 * configuration and the granted permissions. configure() wraps settings in a config element and
 * replaces the application's configuration, so each call drops all earlier settings. Before every
 * test one camera is registered and camera and audio permissions are granted, so a denied
 * permission or a missing setting is the only thing that changes an answer.
 */
package com.belrito.android.common.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.belrito.android.common.configuration.UCConfigurationParser;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

	/**
	 * Holds SIP and XMPP user names and passwords. Without them audio is not licensed, and chat
	 * needs the XMPP pair.
	 */
	private static final String CREDENTIALS = "<sipUserName>alice</sipUserName><sipPassword>pw</sipPassword>"
			+ "<xmppUserName>alice</xmppUserName><xmppPassword>pw</xmppPassword>";

	private final ClientCommonApplication app = ClientCommonApplication.getInstance();

	private final LicenseManager manager = LicenseManager.getInstance();

	@Before
	public void cameraAndPermissions() {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
	}

	private void configure(String settings) throws Exception {
		app.setUCConfiguration(UCConfigurationParser.loadConfigFromString("<config>" + settings + "</config>"));
	}

	@Test
	public void licenceStringsGrantAudioAndVideoWithTheConfiguration() throws Exception {
		configure(CREDENTIALS);
		// The audio licence is written in mixed case here and the video one in lower case below,
		// and both are recognised.
		manager.setLicense("BroadTouch Business Communicator Mobile - Audio");
		assertTrue(manager.isAudioLicensed());
		assertFalse(manager.hasVideoLicense());

		// The video licence also grants audio.
		manager.setLicense("broadtouch business communicator mobile - video");
		assertTrue(manager.isAudioLicensed());
		assertTrue(manager.isVideoLicensed());
		// Denying the camera keeps the video licence (hasVideoLicense) but makes video unusable
		// (isVideoLicensed false).
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		assertTrue(manager.hasVideoLicense());
		assertFalse(manager.isVideoLicensed());

		// videoEnabled false withdraws even the video licence.
		configure(CREDENTIALS + "<videoEnabled>false</videoEnabled>");
		assertFalse(manager.hasVideoLicense());
		// This configuration has no credentials, so audio is not licensed although video is
		// enabled.
		configure("<videoEnabled>true</videoEnabled>");
		assertFalse(manager.isAudioLicensed());

		configure(CREDENTIALS);
		// An unrecognised licence string grants no audio.
		manager.setLicense("unknown");
		assertFalse(manager.isAudioLicensed());
		// With no configuration at all, neither audio nor chat is licensed, even under the video
		// licence.
		app.setUCConfiguration(null);
		manager.setLicense("broadtouch business communicator mobile - video");
		assertFalse(manager.isAudioLicensed());
		assertFalse(manager.isChatLicensed());
	}

	@Test
	public void uvsAndScreenSharingNeedTheirConfiguration() throws Exception {
		// The UVS licence is set first, but it grants nothing until the configuration sets
		// myRoomType to UVS. Collaborate-Video then grants audio and video, and Collaborate-Audio
		// grants audio only.
		manager.setUvsLicense("Collaborate-Video");
		configure(CREDENTIALS);
		assertFalse(manager.isUvsAudioLicensed());
		configure(CREDENTIALS + "<myRoomType>UVS</myRoomType>");
		assertTrue(manager.isUvsAudioLicensed());
		assertTrue(manager.isUvsVideoLicensed());
		manager.setUvsLicense("Collaborate-Audio");
		assertTrue(manager.isUvsAudioLicensed());
		assertFalse(manager.isUvsVideoLicensed());

		// The screen sharing flag counts only while screenSharingEnabled is configured, and
		// setting it false turns sharing off again.
		manager.setScreenSharingLicensed(true);
		assertFalse(manager.isScreenSharingLicensed());
		configure("<screenSharingEnabled>true</screenSharingEnabled>");
		assertTrue(manager.isScreenSharingLicensed());
		manager.setScreenSharingLicensed(false);
		assertFalse(manager.isScreenSharingLicensed());
	}

	@Test
	public void chatNeedsXmppCredentialsAndTheXmppChatType() throws Exception {
		configure(CREDENTIALS);
		assertTrue(manager.isChatLicensed());
		assertTrue(manager.isGroupChatLicensed());
		// roomsEnabled false removes group chat only, and chatType sip turns XMPP off.
		configure(CREDENTIALS + "<roomsEnabled>false</roomsEnabled>");
		assertFalse(manager.isGroupChatLicensed());
		configure(CREDENTIALS + "<chatType>sip</chatType>");
		assertFalse(manager.isXMPPEnabled());
		// SIP credentials alone are not enough for chat.
		configure("<sipUserName>alice</sipUserName>");
		assertFalse(manager.isChatLicensed());
	}

	@Test
	public void onlyTheThreeCallCenterTiersAreKept() {
		// The lower-case tier name is accepted.
		manager.setCallCenterLicense("call center - premium");
		assertTrue(manager.isCallCenterLicensed());
		// A tier outside the three kept ones is not stored, so the call center licence becomes an
		// empty string and licensing is off.
		manager.setCallCenterLicense("Call Center - Gold");
		assertFalse(manager.isCallCenterLicensed());
		assertEquals("", manager.getCallCenterLicense());
	}
}
