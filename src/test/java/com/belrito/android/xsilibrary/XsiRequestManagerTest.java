/*
 * Exercises the application's XsiRequestManager against an XsiServerStandIn that XsiLogin.start
 * launches afresh for each test and tearDown stops. It covers device listing and configuration
 * download, service and licence queries, call logs, directory searches, location updates,
 * call-back and call-through numbers, and how failures are classed and shown as toasts. Tests that
 * change server data, such as deleting logs or clearing a location's active flag, rely on that
 * fresh server and check each change by reading it back with a new request. The search helper
 * turns the listener-based directory search into a blocking call that returns the results or
 * rethrows the reported failure.
 */
package com.belrito.android.xsilibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;
import com.xo.worktime.XsiLogin;
import com.xo.worktime.XsiServerStandIn;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class XsiRequestManagerTest {

	private XsiServerStandIn server;
	private XsiRequestManager xsi;

	@Before
	public void setUp() throws Exception {
		server = XsiLogin.start();
		// The manager comes from the application singleton and uses whatever address and
		// credentials are stored when each request runs, which failuresAreToldApart changes with
		// XsiLogin.store.
		xsi = ClientCommonApplication.getInstance().getXsiRequestManager();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loginRequestsReadDevicesConfigurationServicesAndVersion() throws Exception {
		AccessDevice mobile = null;
		// The last device that isDeviceMobile accepts wins; if no device matches, mobile stays
		// null and the next line throws a NullPointerException.
		for (AccessDevice device : xsi.getAccessDevices()) {
			if (device.isDeviceMobile("Mobile")) {
				mobile = device;
			}
		}
		assertEquals("alice_mobile@example.org", mobile.getDeviceLinePort());
		// Only the first line of the download is parsed, so the whole configuration has to come on
		// one line.
		String config = new BufferedReader(xsi.downloadConfiguration(mobile.getDeviceTypeUrl() + "mobile-config.xml",
				mobile.getUserName(), mobile.getPassword())).readLine();
		ClientCommonApplication.getInstance().setUCConfiguration(UCConfigurationParser.loadConfigFromString(config));
		assertTrue(ClientCommonApplication.getInstance().getUCConfiguration().hasXmppCredentials());
		try {
			// The same download with a wrong password has to throw UnauthorizedXsiException; fail
			// catches a call that returns normally.
			xsi.downloadConfiguration(mobile.getDeviceTypeUrl() + "mobile-config.xml", mobile.getUserName(), "wrong");
			fail();
		} catch (UnauthorizedXsiException expected) {
		}

		CallSettingsData services = xsi.getCallSettingsSupportedServicesRequest();
		assertEquals("broadtouch business communicator mobile - video", services.getBusinessCommunicatorMobileLicense());
		// The licence strings go into the LicenseManager singleton, and its checks on the next
		// lines read them back.
		LicenseManager.getInstance().setUvsLicense(services.getBusinessCommunicatorUVSLicense());
		LicenseManager.getInstance().setCallCenterLicense(services.getCallControlLicense());
		assertTrue(LicenseManager.getInstance().isUvsAudioLicensed());
		assertTrue(LicenseManager.getInstance().isCallCenterLicensed());
		assertTrue(services.hasScreenSharingLicense());
		assertTrue(services.isFeatureSupported(208));
		assertFalse(services.isFeatureSupported(999));
		// Only services whose settings say active: voice messaging and mobility in the data.
		assertEquals(Arrays.asList("voicemessaging", "broadworksmobility"), xsi.getBroadWorksEnabledServicesRequest(services, true));

		assertNotNull(xsi.getProfileRequest());
		// The version reported by the server is stored in the CallSettings singleton and checked
		// there.
		CallSettings.getInstance().setBroadWorksVersion(xsi.getVersion());
		assertTrue(CallSettings.getInstance().isBroadWorksVersionAbove20());
		assertEquals("On Demand", xsi.getCallRecordingModeServiceRequest());
		FeatureAccessCodes facs = xsi.getFACServiceRequest();
		assertTrue(facs.hasPNFAC());
		assertEquals("*99", facs.getPNFAC().getCode());
	}

	@Test
	public void callLogsAreReadByTypeAndDeleted() throws Exception {
		CallLogData logs = xsi.getCallLogServiceRequest();
		assertEquals(4, logs.getAllCallLogs().size());
		assertEquals("Bob Baker", logs.getPlacedCallLogs().get(0).getName());
		assertEquals(1, logs.getReceivedCallLogs().size());
		assertEquals(2, logs.getMissedCallLogs().size());
		// The time is compared in epoch milliseconds, so the parsed date has to match the server's
		// data exactly.
		assertEquals(1796976900000L, logs.getMissedCallLogs().get(0).getTime().getTime());

		// Deleting the first missed log leaves the other one first; deleting the same log again
		// gets a 404, which reaches the caller as the status code of an XsiException.
		assertTrue(xsi.deleteUserCallLogRequest(logs.getMissedCallLogs().get(0)));
		assertEquals("+15550177777", xsi.getCallLogServiceRequest().getMissedCallLogs().get(0).getNumber());
		try {
			xsi.deleteUserCallLogRequest(logs.getMissedCallLogs().get(0));
			fail();
		} catch (XsiException e) {
			assertEquals(404, e.getStatusCode());
		}

		// Deletes every log, so a fresh read returns an empty list.
		xsi.deleteCallLogRequest();
		assertTrue(xsi.getCallLogServiceRequest().getAllCallLogs().isEmpty());
	}

	@Test
	public void directorySearchesFilterByQueryAndSource() throws Exception {
		// The query matches regardless of case, so "bAK" finds only Bob Baker; "*" with the
		// enterprise and group sources returns all four, and the cached searches match on numbers
		// such as "177" and "1003", optionally limited by source.
		assertEquals(Arrays.asList("Bob Baker"), names(search(false, "bAK", null)));
		assertEquals(Arrays.asList("Alice Archer", "Bob Baker", "Carol Cooper", "Dave Dalton"),
				names(search(false, "*", Arrays.asList(SubDirectoryTypes.ENTERPRISE, SubDirectoryTypes.GROUP))));
		assertEquals(Arrays.asList("Plumber"), names(search(true, "177", Arrays.asList(SubDirectoryTypes.PERSONAL))));
		assertEquals(Arrays.asList("Carol Cooper"), names(search(true, "1003", null)));

		// A lookup by e-mail returns enterprise contacts that carry the room and bridge ids; an
		// unknown address gives an empty list rather than an exception.
		ContactInfo alice = xsi.getContactInfoByEmail("alice@example.org").getEnterpriseContacts().get(0);
		assertEquals("room-alice", alice.getRoomId());
		assertEquals("bridge-1", alice.getBridgeId());
		assertTrue(xsi.getContactInfoByEmail("nobody@example.org").getEnterpriseContacts().isEmpty());
	}

	@Test
	public void anywhereLocationIsStored() throws Exception {
		BroadWorksAnywhereLocData location = xsi.getBroadWorksAnywhereServicesRequest().getLocations().get(0);
		assertTrue(location.isActive());
		location.setActive(false);
		// The location is put back under its own telephone number with active cleared; the fresh
		// read shows the change stored, and a count still at two shows the put updated the entry
		// rather than adding one.
		xsi.putBroadWorksAnywhereLocServicesRequest(location.getTelephoneNumber(), location);
		List<BroadWorksAnywhereLocData> locations = xsi.getBroadWorksAnywhereServicesRequest().getLocations();
		assertEquals("+15550120001", locations.get(0).getTelephoneNumber());
		assertFalse(locations.get(0).isActive());
		assertEquals(2, locations.size());
	}

	@Test
	public void callBackIsAskedForAndCallThroughGetsANumberPerCalledParty() throws Exception {
		xsi.startNewCallbackServiceRequest("+15550100002");
		xsi.startNewCallbackServiceRequest("+15550100003", "conf 7", "1234", true);
		// The server records the query string of each call-back request per user, which shows how
		// the conference id, pin and flag become parameters.
		assertEquals(Arrays.asList("address=+15550100002", "address=+15550100003&conferenceId=conf 7&pin=1234&uvs=true"),
				server.calls(XsiLogin.USER));

		String first = xsi.getCallingPartyNumberRequest("+15550110001", "+15550100002");
		assertEquals("+15550199001", first);
		assertEquals("+15550199002", xsi.getCallingPartyNumberRequest("+15550110001", "+15550100003"));
		// Call-through numbers are handed out one per called party: a second called number gets
		// the next one, and asking again for the first gets the same one back.
		assertEquals(first, xsi.getCallingPartyNumberRequest("+15550110001", "+15550100002"));
	}

	@Test
	public void failuresAreToldApart() throws Exception {
		// With a wrong password stored, every request is unauthorised; the search reports this
		// through onSearchFailed, and search rethrows it.
		XsiLogin.store(server.url(), XsiLogin.USER, "wrong");
		expectToast(com.xo.worktime.R.string.xsi_error_unauthorized, UnauthorizedXsiException.class);
		try {
			search(false, "bob", null);
			fail();
		} catch (UnauthorizedXsiException expected) {
		}

		// With a null password, the request fails with MissingCredentialsException instead.
		XsiLogin.store(server.url(), XsiLogin.USER, null);
		expectToast(com.xo.worktime.R.string.xsi_error_missing_credentials, MissingCredentialsException.class);

		int closedPort;
		// The port is freed before use, so the stored URL points at nothing, and the manager
		// reports a plain XsiException that maps to the no-answer message.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		XsiLogin.store("http://127.0.0.1:" + closedPort, XsiLogin.USER, XsiLogin.PASSWORD);
		expectToast(com.xo.worktime.R.string.xsi_error_no_answer, XsiException.class);
	}

	private void expectToast(int message, Class<? extends XsiException> type) throws Exception {
		try {
			xsi.getVoiceMessagingServiceRequest();
			fail();
		} catch (XsiException e) {
			// The exact class is compared because the specific failures are also XsiException
			// subclasses, and an instanceof check could not tell them apart.
			assertEquals(type, e.getClass());
			XsiErrorToastUtil.showToast(ClientCommonApplication.getInstance(), e);
		}
		// Waits until a toast has been recorded before reading its text; reset clears it, so the
		// next expectToast does not read this one.
		XsiLogin.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(ClientCommonApplication.getInstance().getString(message), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}

	/** The result of a (cached) search, or the failure it reported. */
	@SuppressWarnings("unchecked")
	private ArrayList<ContactInfo> search(boolean cached, String query, List<SubDirectoryTypes> types) throws Exception {
		// Room for two entries: one answer is expected, and the space for a second lets the check
		// below see an unwanted extra answer.
		final BlockingQueue<Object> results = new ArrayBlockingQueue<>(2);
		DirectoryContactsSearchListener listener = new DirectoryContactsSearchListener() {
			@Override
			public void onSearchCompleted(ArrayList<ContactInfo> searchResult, String searchString) {
				results.add(searchResult);
			}

			@Override
			public void onSearchFailed(XsiException e) {
				results.add(e);
			}
		};
		if (cached) {
			xsi.searchCachedDirectory(query, listener, types);
		} else {
			// A search still waiting is cancelled by a newer one: only the newer one answers.
			xsi.searchDirectory("Alice", listener, 300, types);
			xsi.searchDirectory(query, listener, 0, types);
		}
		Object result = results.poll(5, TimeUnit.SECONDS);
		// No second answer may arrive; for a live search, waiting 500 ms after the first answer
		// gives a search that was not cancelled time to answer too, while a cached search is
		// checked at once.
		assertEquals(null, results.poll(cached ? 0 : 500, TimeUnit.MILLISECONDS));
		// A failure reported to onSearchFailed is rethrown, so callers catch it as they would for
		// a synchronous request.
		if (result instanceof XsiException) {
			throw (XsiException) result;
		}
		return (ArrayList<ContactInfo>) result;
	}

	private static List<String> names(List<ContactInfo> contacts) {
		List<String> names = new ArrayList<>();
		for (ContactInfo contact : contacts) {
			names.add(contact.getDisplayName());
		}
		return names;
	}
}
