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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.xmpp.GeoLocation;
import com.welmelin.android.common.tab.ContactTabFragment;

import org.belrito.common.application.ClientCommonApplication;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Presence;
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
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the host's part. Starts the stand-in servers (LoginHost), launches
 * LauncherActivity as the launcher would and logs in through its form with the XSI stand-in's URL
 * and alice of stubs/data/xsi.xml (-Dxsi.user, -Dxsi.password pick another), follows it to the
 * main screen, shows its tabs and cards (the phone's contacts come from stubs/data/phonebook.xml,
 * bob of stubs/data/xmpp.xml is online), the chat with bob that his message's notification opens
 * (a reply sent), and the call page of a call from carol (ringing, answered with its call
 * controls, their overflow) until she hangs up, then opens each entry of that screen's options
 * menu, the last one logging out; every screen reached is drawn to target/screens/NN-Name.png and
 * its title printed. Run it with
 * {@code mvn test -Dtest=AppStart}; {@code mvn test} does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {

	private int shots;

	private ActivityController<? extends Activity> current;

	private XMPPConnection bob;

	private ShadowTPJniManager stack;

	@Test
	public void start() throws Exception {
		LoginHost host = new LoginHost("");
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		ContactsProviderStandIn.install(app, new File("stubs/data/phonebook.xml"));
		bobOnline(host.xmpp);
		Activity launcher = LoginHost.launch();
		LoginHost.logIn(launcher, host.xsi.url(), System.getProperty("xsi.user", XsiLogin.USER), System.getProperty("xsi.password", XsiLogin.PASSWORD));
		shoot(launcher);
		Activity main = follow(launcher);
		System.out.println("logged in: " + app.isLoggedIn() + ", SIP connected: " + app.isSipConnected() + ", XMPP connected: " + app.isXmppConnected());
		showTabsAndCards((MainActivity) main);
		stack = Shadow.extract(app.getTPJniManager());
		showCommunication((MainActivity) main);
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println("menu: " + item.getTitle());
			main.onOptionsItemSelected(item);
			follow(main);
		}
		System.out.println("logged in: " + app.isLoggedIn() + ", SIP connected: " + app.isSipConnected() + ", XMPP connected: " + app.isXmppConnected());
	}

	/** bob of stubs/data/xmpp.xml is online, at a place his presence tells. */
	private void bobOnline(XmppServerStub xmpp) throws Exception {
		ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", xmpp.getPort(), xmpp.getDomain());
		cc.setSelfSignedCertificateEnabled(true);
		cc.setVerifyChainEnabled(false);
		cc.setVerifyRootCAEnabled(false);
		cc.setNotMatchingDomainCheckEnabled(false);
		bob = new XMPPConnection(cc);
		bob.connect();
		bob.login("bob", "bob-pw", "phone");
		DefaultPacketExtension place = new DefaultPacketExtension(GeoLocation.GEOLOCATION_NAME, GeoLocation.GEOLOCATION_NAMESPACE);
		place.setValue(GeoLocation.GEOLOCATION_LOCALITY, "Lyon");
		place.setValue(GeoLocation.GEOLOCATION_COUNTRY, "France");
		Presence presence = new Presence(Presence.Type.available);
		presence.addExtension(place);
		bob.sendPacket(presence);
	}

	/**
	 * The main screen's contacts tab with the phone's contacts and all of the directory, a
	 * directory entry's card, the call history and a call's card.
	 */
	private void showTabsAndCards(MainActivity main) throws Exception {
		Spinner filter = (Spinner) main.findViewById(R.id.contactFilterSpinner);
		filter.setSelection(4);
		show(main);
		filter.setSelection(5);
		((ContactTabFragment) main.getSupportFragmentManager().findFragmentById(R.id.contacts_container)).onQueryTextChange("*");
		ListView directory = (ListView) main.findViewById(R.id.directoryListView);
		XsiLogin.waitFor(() -> directory.getCount() > 0);
		show(main);
		directory.performItemClick(null, 1, 1);
		show(main);
		main.onBackPressed();
		((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
		ListView callLogs = (ListView) main.findViewById(R.id.callloglist);
		XsiLogin.waitFor(() -> callLogs.getCount() > 0);
		show(main);
		callLogs.performItemClick(null, 0, 0);
		show(main);
		main.onBackPressed();
		((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(0).performClick();
		filter.setSelection(1);
	}

	/**
	 * The communication screen: bob's message opens its chat from the notification's intent, a
	 * reply is sent; carol calls, the call page rings, is answered and shows its call controls and
	 * their overflow, and carol hangs up.
	 */
	private void showCommunication(MainActivity main) throws Exception {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		bob.getChatManager().createChat(app.getXmppManager().getOwnFullJid().split("/")[0], null).sendMessage("Hello, the plan is ready.");
		XsiLogin.waitFor(() -> MockMSRPChatManager.getInstance().findChatByXmppUri("bob@example.org") != null);
		launch(new Intent(app, LauncherActivity.class).setAction("action_xmpp_message")
				.putExtra(MainActivity.EXTRA_CONTACT_URI, "bob@example.org"));
		show(main);
		((EditText) main.findViewById(R.id.chat_input)).setText("Thanks, I'll read it.");
		main.findViewById(R.id.chat_send).performClick();
		show(main);
		main.onBackPressed();

		int carol = stack.ringIncomingCall("+15550100003", false);
		XsiLogin.waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
		launch(Shadows.shadowOf(app).getNextStartedActivity());
		show(main);
		main.findViewById(R.id.btn_answer).performClick();
		XsiLogin.waitFor(() -> app.getCallControllerBusinessLogic().getCurrentCall().isAccepted());
		show(main);
		main.findViewById(R.id.callControlGrid).findViewWithTag(13).performClick();
		show(main);
		stack.farEndHangsUp(carol);
		XsiLogin.waitFor(() -> app.getCallControllerBusinessLogic().getCurrentCall() == null);
		show(main);
	}

	/** The launcher hands the intent on to the main screen shown. */
	private void launch(Intent intent) {
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
		// The onward intent goes to the first screen followed, whatever class it names. The
		// platform would route it by its component and launch mode.
		current.newIntent(Shadows.shadowOf(launcher).getNextStartedActivity());
	}

	/** Lets what the screen fetches in the background arrive, then draws it. */
	private void show(Activity activity) throws Exception {
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		shoot(activity);
	}

	/** Starts the activity that the given one asked for, shows it and returns it. */
	private Activity follow(Activity from) throws Exception {
		XsiLogin.waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		// Only an intent naming a class is followed. The platform would resolve an implicit one,
		// such as a chooser, to an application that handles it; here it opens nothing and the
		// screen stays.
		if (next == null || next.getComponent() == null) {
			// Nothing opened, or what another application handles (Send logs' chooser).
			return from;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup().visible();
		Activity activity = controller.get();
		if (current == null) {
			current = controller;
		}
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
