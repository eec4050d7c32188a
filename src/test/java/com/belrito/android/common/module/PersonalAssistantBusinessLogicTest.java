package com.belrito.android.common.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.xo.worktime.XsiLogin;
import com.xo.worktime.XsiServerStandIn;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PersonalAssistantBusinessLogicTest {

	private XsiServerStandIn server;

	@Before
	public void setUp() throws Exception {
		server = XsiLogin.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void changedSettingsAreStoredAndAFailedPutRollsBack() throws Exception {
		PersonalAssistantBusinessLogic assistant = PersonalAssistantBusinessLogic.getInstance();
		assertTrue(assistant.fetchPersonalAssistantData());
		assertFalse(assistant.isPersonalAssistantEnabled());
		assertFalse(assistant.isRingSplashEnabled());

		// The expiry is built from the current time, and later it is compared as milliseconds
		// through getCalendarFromDateString rather than as text.
		String expiry = PersonalAssistantBusinessLogic.formatTimeDate(Calendar.getInstance());
		assistant.setPresence(PersonalAssistantBusinessLogic.PRESENCE_VACATION);
		assistant.setAttendantNumber("+15550100003");
		assistant.setTransferToAttendantEnabled(true);
		// Toggling turns ring splash from the off state checked above to on.
		assistant.toggleRingSplash();
		assistant.setExpirationTimeEnabled(true);
		assistant.setExpirationTime(expiry);
		assertTrue(assistant.putPersonalAssistantData());

		// The request manager's recorded data shows exactly what the put sent.
		PersonalAssistantData stored = ClientCommonApplication.getInstance().getXsiRequestManager().getPersonalAssistantServiceRequest();
		assertEquals("Vacation", stored.getPresence());
		assertEquals("+15550100003", stored.getAttendantNumber());
		assertTrue(stored.isTransferToAttendantEnabled());
		assertTrue(stored.isRingSplashEnabled());
		assertTrue(stored.isExpirationTimeEnabled());
		assertEquals(expiry, stored.getExpirationTime());
		assertTrue(assistant.fetchPersonalAssistantData());
		// Setting a presence other than the default makes the fetched data report the assistant as
		// enabled.
		assertTrue(assistant.isPersonalAssistantEnabled());
		assertEquals(PersonalAssistantBusinessLogic.getCalendarFromDateString(expiry).getTimeInMillis(),
				PersonalAssistantBusinessLogic.getCalendarFromDateString(assistant.getExpirationTime()).getTimeInMillis());

		// With a wrong password the put fails and presence returns to Vacation, and the failed
		// fetch after it leaves that value unchanged.
		XsiLogin.store(server.url(), XsiLogin.USER, "wrong");
		assistant.setPresence(PersonalAssistantBusinessLogic.PRESENCE_LUNCH);
		assertFalse(assistant.putPersonalAssistantData());
		assertEquals("Vacation", assistant.getPresence());
		assertFalse(assistant.fetchPersonalAssistantData());
		assertEquals("Vacation", assistant.getPresence());
	}
}
