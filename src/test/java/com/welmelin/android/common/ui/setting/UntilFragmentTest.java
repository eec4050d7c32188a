/*
 * Tests the screen that picks when the personal assistant setting expires, against an XSI server.
 * The first test puts an expiry three days ahead on the server, opens the screen from the main
 * menu, checks its label, then three presets and a custom date. It then hands two results back to
 * the main screen so that it stores them on the server. The second test checks the custom row's
 * default when no date is passed. Each pick is read from the activity's result intent under
 * UntilFragment.TIME.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.module.PersonalAssistantBusinessLogic;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.xo.worktime.R;
import com.xo.worktime.XsiLogin;
import com.xo.worktime.XsiServerStandIn;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UntilFragmentTest {

	private XsiServerStandIn server;
	private UntilActivity until;

	@Before
	public void setUp() throws Exception {
		server = XsiLogin.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void mainMenuPicksTheExpiryAndPutsIt() throws Exception {
		PersonalAssistantBusinessLogic assistant = PersonalAssistantBusinessLogic.getInstance();
		// Fetched before the changes below, which are then put to the server.
		assistant.fetchPersonalAssistantData();
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.DAY_OF_MONTH, 3);
		assistant.setExpirationTimeEnabled(true);
		// The same formatted string is expected later in the DATE_EXTRA of the intent the main
		// screen sends.
		assistant.setExpirationTime(PersonalAssistantBusinessLogic.formatTimeDate(expiry));
		assistant.putPersonalAssistantData();

		ClientCommonApplication.getInstance().setUCConfiguration(UCConfigurationParser.loadConfigFromString("<config/>"));
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ShadowActivity shadowMain = Shadows.shadowOf(main);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_until));
		// The menu starts UntilActivity for a result, and that may happen only after a request, so
		// the test waits for it.
		assertTrue(XsiLogin.waitFor(() -> shadowMain.peekNextStartedActivityForResult() != null));
		// This intent builds UntilActivity below and later matches the results passed back to the
		// main screen.
		Intent request = shadowMain.getNextStartedActivityForResult().intent;
		assertEquals(PersonalAssistantBusinessLogic.formatTimeDate(expiry), request.getStringExtra("DATE_EXTRA"));
		until = Robolectric.buildActivity(UntilActivity.class, request).setup().get();
		TextView label = (TextView) until.findViewById(R.id.active_until);
		// The label is "Active until" followed by the expiry formatted by
		// UntilFragment.formatDate.
		assertEquals("Active until " + UntilFragment.formatDate(expiry, until), label.getText().toString());

		// Row 1 gives one hour from now and row 4 gives one day from now.
		assertPicked(1, Calendar.HOUR_OF_DAY, 1);
		assertPicked(4, Calendar.DAY_OF_MONTH, 1);
		// Row 0 returns the FOREVER marker and changes the label to "Active Forever".
		assertEquals(UntilFragment.FOREVER, pick(0));
		assertEquals("Active Forever", label.getText().toString());

		// A custom date: the dialog's date and time pickers, then Set.
		pick(5);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2031, Calendar.JANUARY, 15);
		((TimePicker) dialog.findViewById(R.id.timePicker)).setHour(9);
		((TimePicker) dialog.findViewById(R.id.timePicker)).setMinute(30);
		// Set makes the custom date the activity's result.
		dialog.findViewById(R.id.setButton).performClick();
		// Calendar.MONTH counts from zero, so January 15 2031 at 9:30 reads "2031-0-15 9:30"
		// below.
		String custom = result();
		Calendar picked = PersonalAssistantBusinessLogic.getCalendarFromDateString(custom);
		assertEquals("2031-0-15 9:30", picked.get(Calendar.YEAR) + "-" + picked.get(Calendar.MONTH) + "-"
				+ picked.get(Calendar.DAY_OF_MONTH) + " " + picked.get(Calendar.HOUR_OF_DAY) + ":" + picked.get(Calendar.MINUTE));

		// The result goes to the stand-in: a date, then Forever (no expiry).
		final XsiRequestManager xsi = ClientCommonApplication.getInstance().getXsiRequestManager();
		// Passes the custom date back as the result for the original request, as the finished
		// activity would.
		shadowMain.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(UntilFragment.TIME, custom));
		// The server should now hold exactly the custom string as its expiration time.
		assertTrue(XsiLogin.waitFor(() -> custom.equals(stored(xsi))));
		shadowMain.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(UntilFragment.TIME, UntilFragment.FOREVER));
		// Forever is expected to turn the expiration time off on the server; a failed request
		// returns false so the wait keeps going.
		assertTrue(XsiLogin.waitFor(() -> {
			try {
				return !xsi.getPersonalAssistantServiceRequest().isExpirationTimeEnabled();
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@Test
	public void withNoDateGivenTheCustomRowOffersOneMonthFromNow() throws Exception {
		// Expiry is enabled, but no date is put in the intent that builds the screen.
		PersonalAssistantBusinessLogic.getInstance().fetchPersonalAssistantData();
		PersonalAssistantBusinessLogic.getInstance().setExpirationTimeEnabled(true);
		// The month is read before and after the build, and the title must match one of them, so a
		// minute rolling over during the build does not fail the test.
		Calendar before = Calendar.getInstance();
		before.add(Calendar.MONTH, 1);
		until = Robolectric.buildActivity(UntilActivity.class).setup().get();
		Calendar after = Calendar.getInstance();
		after.add(Calendar.MONTH, 1);
		ListView list = (ListView) until.findViewById(android.R.id.list);
		// Row 5 is the custom row, and its title is the offered date.
		String custom = ((UntilFragment.UntilListEntry) list.getAdapter().getItem(5)).getTitle();
		assertTrue(custom, custom.equals(UntilFragment.formatDate(before, until)) || custom.equals(UntilFragment.formatDate(after, until)));
	}

	private static String stored(XsiRequestManager xsi) {
		try {
			return xsi.getPersonalAssistantServiceRequest().getExpirationTime();
		} catch (Exception e) {
			// A failed request gives null, which never equals the custom string.
			return null;
		}
	}

	/** A preset gives now plus its amount of the field, measured at the click. */
	private void assertPicked(int row, int field, int amount) throws Exception {
		Calendar before = Calendar.getInstance();
		// Zeroing the milliseconds keeps a time parsed from a string without them from falling
		// before this bound.
		before.set(Calendar.MILLISECOND, 0);
		before.add(field, amount);
		Calendar picked = PersonalAssistantBusinessLogic.getCalendarFromDateString(pick(row));
		Calendar after = Calendar.getInstance();
		after.add(field, amount);
		// The picked time has to lie between the two bounds taken around the click, ends included.
		assertFalse(picked.before(before));
		assertFalse(picked.after(after));
	}

	private String pick(int row) {
		ListView list = (ListView) until.findViewById(android.R.id.list);
		// A click on a row sets the activity's result at once, so result() can read it straight
		// away.
		list.performItemClick(null, row, row);
		return result();
	}

	private String result() {
		Intent result = Shadows.shadowOf(until).getResultIntent();
		// Null when no result has been set yet.
		return result == null ? null : result.getStringExtra(UntilFragment.TIME);
	}
}
