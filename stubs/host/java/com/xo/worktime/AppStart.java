package com.xo.worktime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.connection.XMPPConnectionListener;

import org.belrito.common.application.ClientCommonApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the host's part. Launches LauncherActivity as the launcher would, follows it to
 * the screen it opens, then opens each entry of that screen's options menu; every screen reached is
 * drawn to target/screens/NN-Name.png and its title printed. The stand-in XSI server runs first,
 * and its URL, the user and the password are stored as a login would (-Dxsi.user, -Dxsi.password
 * pick another user of stubs/data/xsi.xml). Run it with
 * {@code mvn test -Dtest=AppStart}; {@code mvn test} does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {

	private int shots;

	@Test
	public void start() throws Exception {
		XsiServerStandIn xsi = XsiLogin.start();
		XsiLogin.store(xsi.url(), System.getProperty("xsi.user", XsiLogin.USER), System.getProperty("xsi.password", XsiLogin.PASSWORD));
		startXmpp();
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Activity main = follow(launcher);
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println("menu: " + item.getTitle());
			main.onOptionsItemSelected(item);
			follow(main);
		}
	}

	/**
	 * Starts the XMPP stand-in (XmppServerStub, data stubs/data/xmpp.xml) and logs in to it with
	 * the account the login sets: -Dxmpp.user and -Dxmpp.password, alice of the data by default.
	 * The configuration also holds alice's SIP account, and the SIP stack stand-in registers it
	 * first (SipLogin, stubs/data/sip.xml).
	 */
	private void startXmpp() throws Exception {
		XmppServerStub xmpp = new XmppServerStub(new File("stubs/data/xmpp.xml"));
		SipLogin.connect(SipLogin.ACCOUNT
				+ "<xmppUserName>" + System.getProperty("xmpp.user", "alice") + "@" + xmpp.getDomain() + "</xmppUserName>"
				+ "<xmppPassword>" + System.getProperty("xmpp.password", "alice-pw") + "</xmppPassword>"
				+ "<xmppDomain>" + xmpp.getDomain() + "</xmppDomain><xmppServer>127.0.0.1</xmppServer><xmppPort>" + xmpp.getPort()
				+ "</xmppPort><selfSignedCertificateEnabled>true</selfSignedCertificateEnabled>");
		ClientCommonApplication.getInstance().getXmppManager().loginXmpp(new XMPPConnectionListener() {
			public void onXMPPConnected() { System.out.println("xmpp: connected"); }
			public void onXMPPReconnected() { System.out.println("xmpp: reconnected"); }
			public void onXMPPConnectionLost() { System.out.println("xmpp: connection lost"); }
			public void onXMPPConnectionFailed() { System.out.println("xmpp: connection failed"); }
			public void onXMPPConnectionUnauthorised() { System.out.println("xmpp: unauthorised"); }
			public void onXMPPDisconnected() { System.out.println("xmpp: disconnected"); }
		}, 10000, false);
	}

	/** Starts the activity that the given one asked for, shows it and returns it. */
	private Activity follow(Activity from) throws Exception {
		XsiLogin.waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		if (next == null || next.getComponent() == null) {
			// Nothing opened, or what another application handles (Send logs' chooser).
			return from;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup().visible();
		Activity activity = controller.get();
		// Lets what the screen fetches in the background arrive before it is drawn.
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		shoot(activity);
		return activity;
	}

	private void shoot(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + activity.getClass().getSimpleName() + " title=\"" + title(decor) + "\" -> " + file);
	}

	/** The title the screen shows: that of its first visible toolbar (the action bar is one). */
	private static CharSequence title(View view) {
		if (view instanceof Toolbar && view.isShown()) {
			return ((Toolbar) view).getTitle();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CharSequence title = title(((ViewGroup) view).getChildAt(i));
				if (title != null) {
					return title;
				}
			}
		}
		return null;
	}
}
