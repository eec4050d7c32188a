/*
 * Tests the mobility settings screen against an XSI server. setUp opens the screen through the
 * main screen's mobility menu item and waits for the first fetch to fill it. Each test taps rows,
 * answers the dialogs that open, and compares the row summaries with the mobility data that stored
 * reads back from the server.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobilityManageActivityTest {

	private XsiServerStandIn server;
	private MobilityManageActivity activity;

	@Before
	public void setUp() throws Exception {
		server = XsiLogin.start();
		// Set before the main screen is built; CallSettings is a single shared instance, so
		// tearDown sets it back to null.
		CallSettings.getInstance().setBroadWorksVersion(new BroadWorksVersion("21.sp1"));
		// An empty config is enough for the main screen to be built.
		ClientCommonApplication.getInstance().setUCConfiguration(UCConfigurationParser.loadConfigFromString("<config/>"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mobility));
		// The menu item only starts the mobility activity; its intent is taken and used to build
		// that activity here.
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		activity = Robolectric.buildActivity(MobilityManageActivity.class, next).setup().get();
		// The adapter appears once the first fetch has finished.
		assertTrue(XsiLogin.waitFor(() -> activity.getListAdapter() != null));
	}

	@After
	public void tearDown() {
		server.stop();
		CallSettings.getInstance().setBroadWorksVersion(null);
	}

	@Test
	public void showsTheServersValuesAndStoresEachChange() throws Exception {
		// The eight summaries match what the server holds at the start; row 0 is active, row 1 is
		// the phones to ring, row 2 is the mobile number and row 5 is call control.
		assertEquals(Arrays.asList("Enabled", "Fixed", "+15550110001", "Disabled", "Disabled", "Enabled", "Disabled", "Disabled"), rows());

		// Tapping row 0 switches the service off with no dialog.
		activity.getListView().performItemClick(null, 0, 0);
		assertTrue(XsiLogin.waitFor(() -> rows().get(0).equals("Disabled")));
		assertFalse(stored().isActive());

		activity.getListView().performItemClick(null, 1, 1);
		// Item 2 of the choice dialog is "Both".
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(XsiLogin.waitFor(() -> rows().get(1).equals("Both")));
		assertEquals("Both", stored().getPhonesToRing());

		activity.getListView().performItemClick(null, 2, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) Shadows.shadowOf(dialog).getView()).setText("+15550110077");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(XsiLogin.waitFor(() -> rows().get(2).equals("+15550110077")));
		assertEquals("+15550110077", stored().getMobilePhoneNumber());
		// Changing the number leaves call control as it was.
		assertTrue(stored().hasCallControl());
	}

	@Test
	public void aRefusedChangeRollsBackAndShowsTheError() throws Exception {
		// The wrong password is stored for the XSI user, so the next request is refused.
		XsiLogin.store(server.url(), XsiLogin.USER, "wrong");
		// The adapter is kept so the wait below can see the new one set after the refused request.
		ListAdapter before = activity.getListAdapter();
		activity.getListView().performItemClick(null, 5, 5);
		assertTrue(XsiLogin.waitFor(() -> activity.getListAdapter() != before));
		assertEquals(activity.getString(R.string.xsi_error_unauthorized), ShadowToast.getTextOfLatestToast());
		// Row 5 still shows Enabled after the refusal.
		assertEquals("Enabled", rows().get(5));

		// Rolled back: the next tap turns call control off again, from what the server kept.
		XsiLogin.store(server.url(), XsiLogin.USER, XsiLogin.PASSWORD);
		// The server still has call control on, so the refused change never reached it.
		assertTrue(stored().hasCallControl());
		activity.getListView().performItemClick(null, 5, 5);
		assertTrue(XsiLogin.waitFor(() -> rows().get(5).equals("Disabled")));
		assertFalse(stored().hasCallControl());
	}

	private BroadWorksMobilityData stored() throws Exception {
		return ClientCommonApplication.getInstance().getXsiRequestManager().getBroadWorksMobilityServicesRequest(true);
	}

	/** The summary of each row, below its title. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = activity.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row view is built fresh, and its summary is read from android.R.id.summary.
			TextView summary = adapter.getView(i, null, activity.getListView()).findViewById(android.R.id.summary);
			rows.add(summary.getText().toString());
		}
		return rows;
	}
}
