package com.xo.worktime;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.jni.SipConnectionJniCallbacks;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.module.LicenseManager;

import org.belrito.common.application.ClientCommonApplication;
import org.robolectric.shadow.api.Shadow;

/**
 * Host side of the SIP part of a login, for the tests and the start: sets the configuration and
 * the licence as the login would, registers with the SIP stack stand-in (ShadowTPJniManager, users
 * in stubs/data/sip.xml) and waits until it is registered. It takes ConnectionManager's place as
 * the stack's connection listener, and prints what the stack reports.
 */
public final class SipLogin {

	/** The SIP account of alice in stubs/data/sip.xml, as the configuration gives it. */
	public static final String ACCOUNT = "<sipUserName>alice</sipUserName><sipPassword>alice-sip</sipPassword>";

	private SipLogin() {
	}

	/** Logs in with the settings (put in a configuration document); returns the stand-in. */
	public static ShadowTPJniManager connect(String settings) throws Exception {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		String configXml = "<config>" + settings + "</config>";
		app.setUCConfiguration(UCConfigurationParser.loadConfigFromString(configXml));
		LicenseManager.getInstance().setLicense(UCBuildTimeProperties.DEFAULT_LICENSE);
		TPJniManager jni = app.getTPJniManager();
		jni.registerConnectionCallbacks(new SipConnectionJniCallbacks() {
			public void onConnected() { System.out.println("sip: connected"); }
			public void onConnectionLost() { System.out.println("sip: connection lost"); }
			public void onConnectionFailed(int cause) { System.out.println("sip: connection failed, cause " + cause); }
			public void onDisconnected() { System.out.println("sip: disconnected"); }
		});
		jni.init(configXml, "WorkTime", app.getFilesDir().getPath(), false);
		jni.connectSip();
		XsiLogin.waitFor(jni::isConnected);
		return Shadow.extract(jni);
	}
}
