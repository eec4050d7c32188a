package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.xo.worktime.R;
import com.xo.worktime.ShadowXsiManager;
import com.xo.worktime.XsiLogin;
import com.xo.worktime.XsiServerStandIn;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The XSI call page: a cellular call under XSI call control opens it, and its actions act on the calls. */
@RunWith(RobolectricTestRunner.class)
public class XsiCallFragmentTest {

	/**
	 * Used both as the caller for placeCall and as the own number in CallSettings, so the two must
	 * stay equal.
	 */
	private static final String PHONE = "+15550110001";

	/**
	 * The application is a process-wide instance, so state set on it or on CallSettings outlives a
	 * test unless tearDown resets it.
	 */
	private final ClientCommonApplication app = ClientCommonApplication.getInstance();
	private XsiServerStandIn server;

	@Before
	public void setUp() throws Exception {
		server = XsiLogin.start();
		// CallSettings is a singleton: this version and the own number below are set back to null
		// in tearDown so later tests do not inherit them.
		CallSettings.getInstance().setBroadWorksVersion(new BroadWorksVersion("21.sp1"));
		CallSettings.getInstance().setOwnPhoneNumber(PHONE);
		// Replaces the application's whole UC configuration with one that holds only the extended
		// call control window flag.
		app.setUCConfiguration(UCConfigurationParser.loadConfigFromString(
				"<config><extendedCallControlWindowEnabled>true</extendedCallControlWindowEnabled></config>"));
	}

	@After
	public void tearDown() {
		server.stop();
		CallSettings.getInstance().setBroadWorksVersion(null);
		CallSettings.getInstance().setOwnPhoneNumber(null);
	}

	@Test
	public void cellularCallUnderCallControlOpensItsPageWhoseActionsWork() throws Exception {
		// setup() takes the activity through create, start and resume, so its fragment manager is
		// live before the call arrives.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		XsiCallManager manager = app.getXsiCallManager();
		// The returned call id is kept so the swap step can check that Bob's call, by id, became
		// current again.
		String bob = ShadowXsiManager.placeCall(PHONE, "+15550100002");
		// Both checks are needed before reading child fragments: the card container must hold a
		// CommunicationFragment and that fragment must report its call fragment as visible.
		CommunicationFragmentTest.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.card_container) instanceof CommunicationFragment
				&& ((CommunicationFragment) main.getSupportFragmentManager().findFragmentById(R.id.card_container)).isCallFragmentVisible());
		CommunicationFragment communication = (CommunicationFragment) main.getSupportFragmentManager().findFragmentById(R.id.card_container);
		// The first child fragment's view is taken as the call page, and every later await reads
		// this same view.
		View page = communication.getChildFragmentManager().getFragments().get(0).getView();
		CommunicationFragmentTest.await(() -> "+15550100002".equals(CommunicationFragmentTest.text(page, R.id.call_number)));

		// The hold control toggles: the first click holds and the second resumes, and each await
		// checks the manager's held flag and the call_state label together.
		page.findViewById(R.id.xsi_hold).performClick();
		CommunicationFragmentTest.await(() -> manager.getCurrentCall().isHeld() && "On hold".equals(CommunicationFragmentTest.text(page, R.id.call_state)));
		page.findViewById(R.id.xsi_hold).performClick();
		CommunicationFragmentTest.await(() -> !manager.getCurrentCall().isHeld() && "In call".equals(CommunicationFragmentTest.text(page, R.id.call_state)));

		// The new call action opens an AlertDialog; its EditText takes the number and the positive
		// button dials it.
		page.findViewById(R.id.xsi_new_call).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		CommunicationFragmentTest.find(ask.getWindow().getDecorView(), EditText.class).setText("+15550100003");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the dialog click posted before polling starts.
		shadowOf(Looper.getMainLooper()).idle();
		// Carol answers before the swap: an answer reported after the swap would make her call current again
		CommunicationFragmentTest.await(() -> page.findViewById(R.id.xsi_background_call).isShown()
				&& "+15550100003".equals(CommunicationFragmentTest.text(page, R.id.call_number)) && manager.getCurrentCall().getAnswerTime() > 0);
		// The label text is compared exactly, including the double space after the colon.
		assertEquals("On hold:  +15550100002 (tap to swap)", CommunicationFragmentTest.text(page, R.id.xsi_background_call));

		// Swapping makes Bob's call current again, so the page shows his number once more.
		page.findViewById(R.id.xsi_swap).performClick();
		CommunicationFragmentTest.await(() -> bob.equals(manager.getCurrentCall().getCallId())
				&& "+15550100002".equals(CommunicationFragmentTest.text(page, R.id.call_number)));
		// After the merge the manager holds a conference and the background-call row is hidden.
		page.findViewById(R.id.xsi_merge).performClick();
		CommunicationFragmentTest.await(() -> manager.hasConference() && !page.findViewById(R.id.xsi_background_call).isShown());

		// Ending leaves no call in the manager and removes the fragment from card_container.
		page.findViewById(R.id.btn_end).performClick();
		CommunicationFragmentTest.await(() -> !manager.hasCall() && main.getSupportFragmentManager().findFragmentById(R.id.card_container) == null);
	}
}
