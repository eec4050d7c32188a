/*
 * Tests the voicemail settings screen against an XSI server. One test changes two settings through
 * their dialogs and checks both the row summaries and the voicemail data stored on the server. The
 * other test starts with a wrong password and expects the error toast, no list, and nothing
 * changed on the server.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceManageActivityTest {

	private XsiServerStandIn server;
	private VoiceManageActivity activity;

	@Before
	public void setUp() throws Exception {
		server = XsiLogin.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void listsSettingsAndStoresWhatIsChanged() throws Exception {
		activity = Robolectric.setupActivity(VoiceManageActivity.class);
		// The six summaries as the server holds them at the start; row 2 is sending busy calls,
		// row 4 is the carbon copy address and row 5 is the notify address.
		assertRows("Enabled", "Disabled", "Enabled", "Enabled", "alice.copy@example.org", "alice@example.org");

		// "send busy calls" off: checkbox dialog, PUT, re-fetch.
		activity.getListView().performItemClick(null, 2, 2);
		// The dialog's only view is a checkbox for the setting.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) Shadows.shadowOf(dialog).getView()).setChecked(false);
		// Confirming sends the change, and the rows are then expected to show the value fetched
		// back.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the third summary changes.
		assertRowsSoon("Enabled", "Disabled", "Disabled", "Enabled", "alice.copy@example.org", "alice@example.org");
		assertFalse(stored().toSendBusyCalls());

		// The notify-me e-mail (the last row, feature 6), typed on the keyboard.
		activity.getListView().performItemClick(null, 5, 6);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's only view is the e-mail field.
		EditText mail = (EditText) Shadows.shadowOf(dialog).getView();
		// Cleared first, so the typed address replaces the old one instead of adding to it.
		mail.setText("");
		// Each character becomes key events from the virtual keyboard map and is sent to the
		// field, as if typed.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("alice.notify@example.org".toCharArray())) {
			mail.dispatchKeyEvent(key);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertRowsSoon("Enabled", "Disabled", "Disabled", "Enabled", "alice.copy@example.org", "alice.notify@example.org");
		assertEquals("alice.notify@example.org", stored().getNotifyMeEmail());
		// The carbon copy address is left unchanged.
		assertEquals("alice.copy@example.org", stored().getCarbonCopyEmail());
	}

	@Test
	public void wrongPasswordShowsTheErrorAndChangesNothing() throws Exception {
		// The wrong password is set before the screen is built, so its first fetch is refused.
		XsiLogin.store(server.url(), XsiLogin.USER, "wrong");
		activity = Robolectric.setupActivity(VoiceManageActivity.class);
		assertTrue(XsiLogin.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(activity.getString(R.string.xsi_error_unauthorized), ShadowToast.getTextOfLatestToast());
		// No rows are listed after the refusal.
		assertNull(activity.getListAdapter());

		// The right password is put back only to read the server, which still has busy calls on.
		XsiLogin.store(server.url(), XsiLogin.USER, XsiLogin.PASSWORD);
		assertTrue(stored().toSendBusyCalls());
	}

	private BroadWorksVoiceMailData stored() throws Exception {
		return ClientCommonApplication.getInstance().getXsiRequestManager().getVoiceMessagingServiceRequest();
	}

	private void assertRowsSoon(String... summaries) throws Exception {
		// waitFor's result is ignored; assertRows then compares, so a timeout reports the rows
		// actually shown.
		XsiLogin.waitFor(() -> rows().equals(Arrays.asList(summaries)));
		assertRows(summaries);
	}

	private void assertRows(String... summaries) throws Exception {
		// Waits for the first fetch to set the adapter before the rows are compared.
		XsiLogin.waitFor(() -> activity.getListAdapter() != null);
		assertEquals(Arrays.asList(summaries), rows());
	}

	/** The summary of each row, below its title. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = activity.getListAdapter();
		// A missing adapter gives an empty list instead of a failure.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView summary = adapter.getView(i, null, activity.getListView()).findViewById(android.R.id.summary);
			rows.add(summary.getText().toString());
		}
		return rows;
	}
}
