package com.belrito.android.common.push;

import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.util.Iterator;

import org.belrito.common.application.ClientCommonApplication;

public class PushNotificationUtils {

	/***
	 * this method retrieves the BWM data (XSI and the mobile phone number). It then checks if the number
	 * we received match to the number sent to us. If the numbers match, the XSI data is returned. Otherwise, a null
	 * is returned
	 * 
	 * @param calleeNumber
	 *            - the number being called
	 * @return the BWM data if the service is supported and the numbers
	 *         match. Otherwise, null is returned
	 */
	public static BroadWorksMobilityData getDuplicateBWMData(String calleeNumber)
			throws XsiException {
		ClientCommonApplication application = ClientCommonApplication
				.getInstance();
		// Feature 208 gates the BWM lookup; when unsupported no XSI request is made and null is
		// returned.
		if (application.getConnectionManager().getCallSettingsData()
				.isFeatureSupported(208)) {
			XsiRequestManager xsiRequestManager = application
					.getXsiRequestManager();
			
			// The server version decides which form of the mobility request is sent.
			boolean isAboveR20 = CallSettings.getInstance().isBroadWorksVersionAbove20();

			BroadWorksMobilityData bwmData = xsiRequestManager.getBroadWorksMobilityServicesRequest(isAboveR20);

			if (bwmData != null) {
				// get the number for the BW mobility endpoint
				String registeredNumber = bwmData.getMobilePhoneNumber();
				PhoneNumberUtil.MatchType numberMatch = PhoneNumberUtil
						.getInstance().isNumberMatch(calleeNumber,
								registeredNumber);
				// Any match grade other than NO_MATCH or NOT_A_NUMBER counts, so partial matches
				// such as a short national number also qualify.
				boolean hasMatch = !(PhoneNumberUtil.MatchType.NO_MATCH
						.equals(numberMatch) || PhoneNumberUtil.MatchType.NOT_A_NUMBER
							.equals(numberMatch));
				// if there is a match between two numbers then return the xsi
				// data
				if (hasMatch) {
					return bwmData;
				}
			}
		}
		return null;
	}

	/***
	 * this method looks through the available locations, and check if the number
	 * we received match to one of the numbers registered. If the numbers match, the matching location is returned. Otherwise, a null
	 * is returned
	 * 
	 * @param calleeNumber
	 *            - the number being called
	 * @return the BWA Location if the service is supported and one of the
	 *         location numbers matches. Otherwise, null is returned
	 */
	public static BroadWorksAnywhereLocData getDuplicateBWALocation(String calleeNumber)
			throws XsiException {
		ClientCommonApplication application = ClientCommonApplication
				.getInstance();
		// Feature 207 gates the BWA lookup; when unsupported no XSI request is made and null is
		// returned.
		if (application.getConnectionManager().getCallSettingsData()
				.isFeatureSupported(207)) {
			XsiRequestManager xsiRequestManager = application
					.getXsiRequestManager();

			BroadWorksAnywhereData bwaData = xsiRequestManager
					.getBroadWorksAnywhereServicesRequest();

			if (bwaData != null) {
				//Iterate through the available locations
				Iterator<BroadWorksAnywhereLocData> locations = bwaData.getLocations().iterator();
				// Locations are checked in list order and the first matching one is returned, so
				// with duplicates the earlier location wins.
				while (locations.hasNext()) {
					BroadWorksAnywhereLocData data = locations.next();
					String registeredNumber  = data.getTelephoneNumber();
					PhoneNumberUtil.MatchType numberMatch = PhoneNumberUtil
							.getInstance().isNumberMatch(calleeNumber,
									registeredNumber);
					// Same match rule as the BWM check: anything except NO_MATCH or NOT_A_NUMBER
					// is a match.
					boolean hasMatch = !(PhoneNumberUtil.MatchType.NO_MATCH
							.equals(numberMatch) || PhoneNumberUtil.MatchType.NOT_A_NUMBER
								.equals(numberMatch));
					// if there is a match between two numbers then return the
					// location
					if (hasMatch) {
						return data;
					}
				}
			}
		}
		return null;
	}
	
}
