/*
 * Builds GeoLocation objects from a DefaultPacketExtension holding chosen fields and checks
 * getDisplayString. The tests cover field order and commas, the region standing for the country in
 * the United States, the local time worked out from the time-zone offset in 24- or 12-hour form by
 * the system setting, and equality that ignores the zone. They also check that toPacketExtension
 * sends the location fields without the custom text.
 */
package com.belrito.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** GeoLocation: the display text and the outgoing extension. */
@RunWith(RobolectricTestRunner.class)
public class GeoLocationTest {

	/**
	 * A null argument leaves the field out of the extension, while an empty string sets it empty,
	 * so the two cases can be told apart.
	 */
	private static GeoLocation geo(String custom, String locality, String region, String country, String timezone) {
		DefaultPacketExtension ext = new DefaultPacketExtension(GeoLocation.GEOLOCATION_NAME, GeoLocation.GEOLOCATION_NAMESPACE);
		String[][] fields = {{GeoLocation.GEOLOCATION_CUSTOM_TEXT, custom}, {GeoLocation.GEOLOCATION_LOCALITY, locality},
				{GeoLocation.GEOLOCATION_REGION, region}, {GeoLocation.GEOLOCATION_COUNTRY, country}, {GeoLocation.GEOLOCATION_TIMEZONE, timezone}};
		for (String[] field : fields) {
			if (field[1] != null) {
				ext.setValue(field[0], field[1]);
			}
		}
		return new GeoLocation(ext);
	}

	/**
	 * Formats the current time in the given zone, to compare with the time GeoLocation appends.
	 */
	private static String now(String pattern, String zone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone(zone));
		return format.format(new Date());
	}

	@Test
	public void displayTextJoinsTheFieldsAndAddsTheLocalTime() {
		// A TIME_12_24 value of "24" asks for a 24-hour clock.
		Settings.System.putString(ClientCommonApplication.getInstance().getContentResolver(), Settings.System.TIME_12_24, "24");
		// Reading the time before and after the call allows for the minute turning over in
		// between, so either reading may match.
		String before = now("HH:mm", "GMT+02:00");
		String text = geo("At the desk", "Paris", "Ile-de-France", "France", "+02:00").getDisplayString();
		String after = now("HH:mm", "GMT+02:00");
		assertTrue(text, text.equals("At the desk, Paris, France, " + before) || text.equals("At the desk, Paris, France, " + after));

		// In the United States the region stands instead of the country; empty fields add no comma.
		assertEquals("Austin, Texas", geo(null, "Austin", "Texas", "United States", null).getDisplayString());
		// The empty locality adds nothing, and outside the United States the region is skipped,
		// leaving just "France".
		assertEquals("France", geo(null, "", "Ile-de-France", "France", null).getDisplayString());
		// The time alone has no comma before it; on a 12-hour device it shows AM/PM.
		Settings.System.putString(ClientCommonApplication.getInstance().getContentResolver(), Settings.System.TIME_12_24, "12");
		before = now("hh:mm a", "GMT-05:00");
		text = geo(null, null, null, null, "-05:00").getDisplayString();
		after = now("hh:mm a", "GMT-05:00");
		assertTrue(text, text.equals(before) || text.equals(after));
		// Equal locations are those with the same text, whatever their time zone.
		assertEquals(geo(null, "Paris", null, "France", "+01:00"), geo(null, "Paris", null, "France", "+02:00"));
	}

	@Test
	public void outgoingExtensionCarriesTheFieldsButNotTheCustomText() {
		DefaultPacketExtension ext = geo("At the desk", "Paris", "Ile-de-France", "France", "+02:00").toPacketExtension();
		// The extension goes out as element geoloc in namespace jabber:client.
		assertEquals("geoloc", ext.getElementName());
		assertEquals("jabber:client", ext.getNamespace());
		assertEquals("Paris", ext.getValue("locality"));
		assertEquals("Ile-de-France", ext.getValue("region"));
		assertEquals("France", ext.getValue("country"));
		assertEquals("+02:00", ext.getValue("timezone"));
		assertFalse(ext.toXML().contains("At the desk"));
	}
}
