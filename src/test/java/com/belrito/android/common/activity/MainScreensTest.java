/*
 * Robolectric tests drive the launcher, main and about screens, and check the menu actions, how
 * background events are queued while the main screen is paused, log sending, deleting and writing,
 * and build-time properties read from resources. setUp installs an empty configuration on the
 * shared application before each test, because the main screen expects one to be present after a
 * login. Each test builds its activities through Robolectric controllers. It inspects recorded
 * intents through shadows instead of letting Android start the next screen.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.utils.Log;
import com.xo.worktime.R;
import com.xo.worktime.XsiLogin;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

	/** The main screen comes after a login, which sets the UC configuration. */
	@Before
	public void setUp() throws Exception {
		// "<config/>" yields a configuration with no settings of its own, so every option falls
		// back to its default.
		ClientCommonApplication.getInstance().setUCConfiguration(UCConfigurationParser.loadConfigFromString("<config/>"));
	}

	@Test
	public void launcherOpensMainScreenWithTheIntentsAction() {
		// Being logged in is what lets the launcher forward to the main screen; the forwarded
		// intent must keep the action and the launcher must finish.
		ClientCommonApplication.getInstance().setLoggedIn(true);
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
				new Intent("action_missed_calls")).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("action_missed_calls", next.getAction());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void aboutFromTheMenuShowsVersionAndTextAndBackCloses() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Passing a RoboMenuItem to onOptionsItemSelected skips inflating and tapping the menu;
		// the started intent is only recorded, so the about screen is built from it by hand below.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("version 1.0", ((TextView) activity.findViewById(R.id.client_version)).getText().toString());
		String eula = ((TextView) activity.findViewById(R.id.client_eula_text_view)).getText().toString();
		assertTrue(eula.startsWith(activity.getString(R.string.app_copyright)));
		assertTrue(eula.endsWith(activity.getString(R.string.third_party_libraries)));
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
		assertEquals(activity.getString(R.string.pre_about), toolbar.getTitle().toString());
		// The toolbar's last child is taken as its navigation button; clicking it must finish the
		// about screen.
		toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backgroundEventsReachOnlyTheForegroundActivity() {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// With the activity resumed, an added event is shown as a dialog once the main looper runs
		// its posted work.
		app.getBackgroundEventManager().addEvent("first");
		ShadowLooper.idleMainLooper();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("first", shadowOf(shown).getMessage().toString());
		// Clearing the shadow makes the null check below see only dialogs shown after the pause.
		ShadowAlertDialog.reset();

		// While paused, events are held: two events give no dialog, and on resume they appear in
		// one dialog with their messages joined by a newline in the order added, "second\nthird".
		controller.pause();
		app.getBackgroundEventManager().addEvent("second");
		app.getBackgroundEventManager().addEvent("third");
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		controller.resume();
		assertEquals("second\nthird", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theMenuSendsAndDeletesTheLogsAndTheBackgroundWritesThem() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		File dir = ClientCommonApplication.getInstance().getLogFileWriter().getLogsDirectory();
		Log.d("Test", "before sending");
		controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_logs));
		// The recorded start is a chooser whose EXTRA_INTENT holds the ACTION_SEND intent; its
		// EXTRA_STREAM is a zip whose first entry must contain the line logged before sending.
		Intent send = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		try (ZipFile zip = new ZipFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
			ZipEntry log = zip.entries().nextElement();
			assertTrue(new String(zip.getInputStream(log).readAllBytes(), "UTF-8").contains("before sending"));
		}

		controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_logs));
		// After deleting, the directory is empty, so the next write can be checked as the only
		// file.
		assertEquals(0, dir.list().length);

		Log.d("Test", "before the background");
		// Going to the background writes the log off the main thread, so the check polls with
		// waitFor until exactly one file holds the later line.
		controller.pause().stop();
		ShadowLooper.idleMainLooper();
		assertTrue(XsiLogin.waitFor(() -> dir.list().length == 1 && read(dir.listFiles()[0]).contains("before the background")));
	}

	/**
	 * Returns "" on a read error, so the polling lambda just fails this round and retries instead
	 * of throwing.
	 */
	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	@Test
	public void buildTimePropertiesAreReadFromStringAndIdResources() {
		// These constants come from resources of the test build, so the expected values follow
		// that build's strings and ids.
		assertEquals(false, UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);
		assertEquals(true, UCBuildTimeProperties.REMEMBER_PASSWORD);
		assertEquals("example.org", UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN);
		assertEquals("Tablet", UCBuildTimeProperties.DEVICE_TYPE_TABLET);
	}
}
