package com.belrito.android.xsilibrary.core;

import java.util.Map;

/**
 * What the server offers the user: the licences of the client and the supported services, each
 * by its service id (e.g. 207 BroadWorks Anywhere, 208 BroadWorks Mobility, 219 call recording)
 * with the path of its settings under the user's services.
 */
public class CallSettingsData {

	private String mobileLicense;
	private String tabletLicense;
	private String uvsLicense;
	private String callControlLicense;
	private boolean hasScreenSharingLicense;
	/**
	 * Maps a service id to the path of its settings. A service is supported exactly when its id is
	 * a key, whatever the path.
	 */
	private Map<Integer, String> services;

	public CallSettingsData(String mobileLicense, String tabletLicense, String uvsLicense,
			String callControlLicense, boolean hasScreenSharingLicense, Map<Integer, String> services) {
		this.mobileLicense = mobileLicense;
		this.tabletLicense = tabletLicense;
		this.uvsLicense = uvsLicense;
		this.callControlLicense = callControlLicense;
		this.hasScreenSharingLicense = hasScreenSharingLicense;
		this.services = services;
	}

	public String getBusinessCommunicatorMobileLicense() {
		return mobileLicense;
	}

	public String getBusinessCommunicatorTabletLicense() {
		return tabletLicense;
	}

	public String getBusinessCommunicatorUVSLicense() {
		return uvsLicense;
	}

	public String getCallControlLicense() {
		return callControlLicense;
	}

	public boolean hasScreenSharingLicense() {
		return hasScreenSharingLicense;
	}

	/**
	 * The id is boxed to Integer for the lookup. An id missing from the map gives false.
	 */
	public boolean isFeatureSupported(int serviceId) {
		return services.containsKey(serviceId);
	}

	/**
	 * The map itself, not a copy.
	 */
	public Map<Integer, String> getServices() {
		return services;
	}
}
