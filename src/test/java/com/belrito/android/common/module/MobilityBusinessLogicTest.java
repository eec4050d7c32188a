package com.belrito.android.common.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.xo.worktime.R;
import com.xo.worktime.XsiLogin;
import com.xo.worktime.XsiServerStandIn;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MobilityBusinessLogicTest {

	private XsiServerStandIn server;
	private final ClientCommonApplication app = ClientCommonApplication.getInstance();

	@Before
	public void setUp() throws Exception {
		server = XsiLogin.start();
		// Release 21 is set so that the alert flags are both read and sent.
		CallSettings.getInstance().setBroadWorksVersion(new BroadWorksVersion("21.sp1"));
	}

	@After
	public void tearDown() {
		server.stop();
		CallSettings.getInstance().setBroadWorksVersion(null);
	}

	@Test
	public void changedNumberAndAlertsAreStored() {
		MobilityBusinessLogic mobility = new MobilityBusinessLogic();
		assertTrue(mobility.fetchMobilityData(app));
		assertEquals("+15550110001", mobility.getMobilePhoneNumber());
		assertTrue(mobility.hasCallControl());
		mobility.setMobilePhoneNumber("+15550110099");
		mobility.setToAlertClickToDialCalls(true);
		mobility.setToAlertGroupPagingCalls(true);
		assertTrue(mobility.putMobilityData(app));

		// A new instance fetches again, so these values come from the server.
		MobilityBusinessLogic fetched = new MobilityBusinessLogic();
		assertTrue(fetched.fetchMobilityData(app));
		assertEquals("+15550110099", fetched.getMobilePhoneNumber());
		assertTrue(fetched.toAlertClickToDialCalls());
		assertTrue(fetched.toAlertGroupPagingCalls());
		assertTrue(fetched.isActive());
		assertEquals("Fixed", fetched.getPhonesToRing());

		// Before release 21 the alert flags are neither read nor sent; the server keeps its own.
		CallSettings.getInstance().setBroadWorksVersion(new BroadWorksVersion("20.sp1"));
		// Under release 20 the fetch leaves the click-to-dial alert false although the server
		// holds true, and the put that follows sends no flags. After switching back to 21, the
		// server's true value is read again.
		assertTrue(fetched.fetchMobilityData(app));
		assertFalse(fetched.toAlertClickToDialCalls());
		assertTrue(fetched.putMobilityData(app));
		CallSettings.getInstance().setBroadWorksVersion(new BroadWorksVersion("21.sp1"));
		assertTrue(fetched.fetchMobilityData(app));
		assertTrue(fetched.toAlertClickToDialCalls());
	}

	@Test
	public void failuresAreToldAndAFailedPutRollsBack() throws Exception {
		MobilityBusinessLogic mobility = new MobilityBusinessLogic();
		assertTrue(mobility.fetchMobilityData(app));
		mobility.setMobilePhoneNumber("+15550110099");
		// Storing a wrong password makes the next requests fail: the put returns false and the
		// number falls back to the last fetched value.
		XsiLogin.store(server.url(), XsiLogin.USER, "wrong");
		assertFalse(mobility.putMobilityData(app));
		assertEquals("+15550110001", mobility.getMobilePhoneNumber());
		assertFalse(new MobilityBusinessLogic().fetchMobilityData(app));
		// One toast per failed request, two in all, and the latest carries the unauthorized
		// message.
		assertTrue(XsiLogin.waitFor(() -> ShadowToast.shownToastCount() == 2));
		assertEquals(app.getString(R.string.xsi_error_unauthorized), ShadowToast.getTextOfLatestToast());

		// With the right password restored, the fetch shows the server still holds the old number,
		// since the failed put never stored the new one.
		XsiLogin.store(server.url(), XsiLogin.USER, XsiLogin.PASSWORD);
		assertTrue(mobility.fetchMobilityData(app));
		assertEquals("+15550110001", mobility.getMobilePhoneNumber());
	}
}
