/*
 * Plain holder of licence flags and a call-center licence string, read and written through
 * matching getters and setters with no checks or side effects. Until a setter runs, each flag is
 * false and the string is null, as Java defaults leave them.
 */
package com.belrito.android.common.module;

public class License
{
	/**
	 * Stored exactly as given, with no parsing or validation, and returned as the same reference.
	 */
	private String callCenterLicense;
	
	private boolean isAudioEnabled;
	
	private boolean isVideoEnabled;
	
	private boolean isUvsAudioEnabled;
	
	private boolean isUvsVideoEnabled;
	
	private boolean isScreenSharingEnabled;
	
	
	public boolean isAudioEnabled()
	{
		return isAudioEnabled;
	}

	public void setAudioEnabled(boolean isAudioEnabled)
	{
		this.isAudioEnabled = isAudioEnabled;
	}

	public boolean isVideoEnabled()
	{
		return isVideoEnabled;
	}

	public void setVideoEnabled(boolean isVideoEnabled)
	{
		this.isVideoEnabled = isVideoEnabled;
	}

	public boolean isUvsAudioEnabled()
	{
		return isUvsAudioEnabled;
	}

	public void setUvsAudioEnabled(boolean isUvsAudioEnabled)
	{
		this.isUvsAudioEnabled = isUvsAudioEnabled;
	}

	public boolean isUvsVideoEnabled()
	{
		return isUvsVideoEnabled;
	}

	public void setUvsVideoEnabled(boolean isUvsVideoEnabled)
	{
		this.isUvsVideoEnabled = isUvsVideoEnabled;
	}
	
	public String getCallCenterLicense()
	{
		return callCenterLicense;
	}

	public void setCallCenterLicense(String callCenterLicense)
	{
		this.callCenterLicense = callCenterLicense;
	}

	public boolean isScreenSharingEnabled()
	{
		return isScreenSharingEnabled;
	}

	public void setScreenSharingEnabled(boolean isScreenSharingEnabled)
	{
		this.isScreenSharingEnabled = isScreenSharingEnabled;
	}
}
