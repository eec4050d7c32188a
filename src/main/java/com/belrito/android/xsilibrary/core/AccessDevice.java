package com.belrito.android.xsilibrary.core;

/**
 * A device assigned to the user: its type, where its configuration files are, its line/port and
 * the credentials for fetching its configuration.
 */
public class AccessDevice {

	private String deviceType;
	private String deviceTypeUrl;
	private String deviceLinePort;
	private String userName;
	private String password;

	public AccessDevice(String deviceType, String deviceTypeUrl, String deviceLinePort,
			String userName, String password) {
		this.deviceType = deviceType;
		this.deviceTypeUrl = deviceTypeUrl;
		this.deviceLinePort = deviceLinePort;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * A null deviceType gives false. A null argument throws.
	 */
	public boolean isDeviceMobile(String mobileDeviceType) {
		return mobileDeviceType.equals(deviceType);
	}

	/**
	 * Same as isDeviceMobile, for the tablet type name.
	 */
	public boolean isDeviceTablet(String tabletDeviceType) {
		return tabletDeviceType.equals(deviceType);
	}

	public String getDeviceTypeUrl() {
		return deviceTypeUrl;
	}

	public String getDeviceLinePort() {
		return deviceLinePort;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
