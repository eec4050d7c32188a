/*
 * Drives MainActivity's call history tab and the card of a single call log against a running
 * XsiServerStandIn and a SIP login. It covers listing and filtering the four logs, notifications
 * that open the history or call the voicemail number, the card's call, message and add actions,
 * keeping the card across recreation, and deleting one or all logs. setUp starts the XSI server,
 * grants audio recording, connects SIP with call logs added to buddies and a voicemail centre
 * number, marks the app logged in and creates the activity, and only the XSI server is stopped
 * afterwards. The logs helper reads the logs back from the server to confirm deletions reached it.
 */
package com.welmelin.android.common.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.fragments.ViewCallLogContactFragment;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.xo.worktime.R;
import com.xo.worktime.SipLogin;
import com.xo.worktime.XsiLogin;
import com.xo.worktime.XsiServerStandIn;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The call history tab and a call's card over the XSI and SIP stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTabTest {

	private final ClientCommonApplication app = ClientCommonApplication.getInstance();
	private XsiServerStandIn xsi;
	/**
	 * The recreation test replaces this controller, so main and the views read from it must be
	 * fetched again after that.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		xsi = XsiLogin.start();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		SipLogin.connect(SipLogin.ACCOUNT + "<addCallLogToBuddiesEnabled>true</addCallLogToBuddiesEnabled>"
				+ "<voicemailCenterNumber>+15550100099</voicemailCenterNumber>");
		app.setLoggedIn(true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		list = (ListView) main.findViewById(R.id.callloglist);
	}

	@After
	public void tearDown() {
		xsi.stop();
	}

	private void showHistory() throws Exception {
		((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
		assertTrue(XsiLogin.waitFor(() -> names().size() == 4));
	}

	@Test
	public void logsWithTheirFiltersAndTheMissedCallsNotificationCancelledWhenShown() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		app.getAppNotificationManager().showMissedCallsNotification("+15550100004");
		// The missed-calls notification is the only one posted, and showing the history cancels
		// it.
		assertEquals(1, shadowOf(notifications).size());
		showHistory();
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(Arrays.asList("Bob Baker", "Carol Cooper", "Dave Dalton", "Unavailable"), names());

		((ViewGroup) main.findViewById(R.id.call_log_type_switcher_bar)).getChildAt(1).performClick();
		assertEquals(Arrays.asList("Dave Dalton", "Unavailable"), names());
		((ViewGroup) main.findViewById(R.id.call_log_type_switcher_bar)).getChildAt(0).performClick();
		assertEquals(4, names().size());
	}

	/** The launcher hands the notification's intent to the main screen. */
	private void tap(Notification notification) {
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		// LauncherActivity is built with the tapped intent, and the intent it starts next is
		// delivered to the existing main screen through newIntent instead of creating a new
		// activity.
		controller.newIntent(shadowOf(Robolectric.buildActivity(LauncherActivity.class, tapped).setup().get()).getNextStartedActivity());
	}

	@Test
	public void missedCallsNotificationShowsTheHistoryAndVoicemailsOneCallsTheVoicemailCenter() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		app.getAppNotificationManager().showMissedCallsNotification("+15550100004");
		tap(shadowOf(notifications).getNotification(8));
		assertTrue(main.findViewById(R.id.history_container).isShown());
		// Opening the history from notification 8 removes it and resets the count of new missed
		// calls.
		assertNull(shadowOf(notifications).getNotification(8));
		assertEquals(0, app.getNewMissedCallsCount());

		app.getAppNotificationManager().showVoicemailNotification(1);
		tap(shadowOf(notifications).getNotification(7));
		// The voicemail notification offers a choice of how to call; picking the VoIP option
		// places a SIP call, which must be accepted before its remote number is checked against
		// the configured voicemail centre number.
		ContactTabFragmentTest.choose(main.getString(R.string.callsettings_broadworks_mobility_chooser_voip_call));
		assertTrue(XsiLogin.waitFor(() -> app.getCallControllerBusinessLogic().getCurrentCall() != null
				&& app.getCallControllerBusinessLogic().getCurrentCall().isAccepted()));
		assertEquals("+15550100099", app.getCallControllerBusinessLogic().getCurrentCall().getRemoteContactInfosList().get(0).getDefaultNumber());
		// Ends the call by its id, so the SIP side has no active call left.
		app.getSipCallManager().endCall(app.getCallControllerBusinessLogic().getCurrentCall().getId());
	}

	@Test
	public void cardCallsMessagesAddsAndRemovesTheEntry() throws Exception {
		showHistory();
		// Clicking the first row opens its card; executePendingTransactions commits the fragment
		// so it can be found in card_container at once.
		list.performItemClick(null, 0, 0);
		main.getSupportFragmentManager().executePendingTransactions();
		ViewCallLogContactFragment card = (ViewCallLogContactFragment) main.getSupportFragmentManager().findFragmentById(R.id.card_container);
		assertEquals("+15550100002", ((TextView) main.findViewById(R.id.phoneno_link)).getText().toString());

		main.findViewById(R.id.voice_call).performClick();
		ContactTabFragmentTest.choose(main.getString(R.string.callsettings_broadworks_mobility_chooser_voip_call));
		assertTrue(XsiLogin.waitFor(() -> app.getCallControllerBusinessLogic().getCurrentCall() != null
				&& app.getCallControllerBusinessLogic().getCurrentCall().isAccepted()));
		app.getSipCallManager().endCall(app.getCallControllerBusinessLogic().getCurrentCall().getId());

		main.findViewById(R.id.send_sms_mms_button).performClick();
		// Each card button starts an activity, and getNextStartedActivity returns them in order,
		// so each intent is read right after its click.
		assertEquals("smsto:+15550100002", shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.addtocontact).performClick();
		Intent phoneBook = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, phoneBook.getAction());
		assertEquals("+15550100002", phoneBook.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		main.findViewById(R.id.addtoimbuddies).performClick();
		Intent buddy = shadowOf(main).getNextStartedActivity();
		assertEquals(ContactAddActivity.class.getName(), buddy.getComponent().getClassName());
		assertEquals("+15550100002", buddy.getStringExtra("extra_number"));

		// Remove in the card's menu deletes the log on the server; the test waits for the card to
		// close and then reads the server, which now has three logs.
		card.onOptionsItemSelected(new RoboMenuItem(R.id.remove));
		assertTrue(XsiLogin.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.card_container) == null));
		assertEquals(3, logs().size());
	}

	/** The screen turns with a call's card open; on a tablet the card then shows another entry. */
	@Test
	public void cardKeepsItsEntryWhenTheScreenIsRecreatedAndOffersTheCallsOfADialableOneAgain() throws Exception {
		showHistory();
		list.performItemClick(null, 0, 0);
		main.getSupportFragmentManager().executePendingTransactions();
		Bundle saved = new Bundle();
		// Runs the lifecycle to destruction while saving state into saved, then builds a new
		// MainActivity from that bundle, as a rotation would; the card has to come back with the
		// same number.
		controller.pause().saveInstanceState(saved).stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
		main = controller.get();
		ViewCallLogContactFragment card = (ViewCallLogContactFragment) main.getSupportFragmentManager().findFragmentById(R.id.card_container);
		assertEquals("+15550100002", ((TextView) main.findViewById(R.id.phoneno_link)).getText().toString());

		// A log whose number is "Anonymous" cannot be dialled, so the call button turns INVISIBLE;
		// switching to a log with a real number makes the call, message and add-contact controls
		// visible again.
		card.updateCallLogInfo(new CallLogInfo(CallLogInfo.TYPE_MISSED, "m3", "", "Anonymous", new Date()));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.voice_call).getVisibility());
		card.updateCallLogInfo(new CallLogInfo(CallLogInfo.TYPE_RECEIVED, "r1", "Carol Cooper", "+15550100003", new Date()));
		assertEquals(View.VISIBLE, main.findViewById(R.id.voice_call).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.sms_layout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.add_local_layout).getVisibility());
	}

	@Test
	public void deleteOneAndAllReachTheServer() throws Exception {
		showHistory();
		CallHistoryTab tab = (CallHistoryTab) ((ViewGroup) main.findViewById(R.id.history_container)).getChildAt(0);
		// Opens the context menu for the row at position 2 directly, as a long press would, and
		// picks Remove; afterwards Dave Dalton is gone from the list and the server keeps three
		// logs.
		tab.onCreateContextMenu(null, list, new AdapterView.AdapterContextMenuInfo(null, 2, 2));
		ContactTabFragmentTest.choose(main.getString(R.string.remove));
		assertTrue(XsiLogin.waitFor(() -> names().equals(Arrays.asList("Bob Baker", "Carol Cooper", "Unavailable"))));
		assertEquals(3, logs().size());

		((ViewGroup) main.findViewById(R.id.call_log_type_switcher_bar)).getChildAt(4).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The fifth switcher child opened a confirmation dialog whose positive button deletes
		// every log; the list and the server both end up empty, and no call was placed.
		assertTrue(XsiLogin.waitFor(() -> names().isEmpty()));
		assertTrue(logs().isEmpty());
		assertNull(app.getCallControllerBusinessLogic().getCurrentCall());
	}

	private List<CallLogInfo> logs() throws Exception {
		return app.getXsiRequestManager().getCallLogServiceRequest().getAllCallLogs();
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// The adapter is null before the history has loaded, which gives an empty list; each row
		// is built through getView to read the name it shows.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.call_log_name_text_view)).getText().toString());
		}
		return names;
	}
}
