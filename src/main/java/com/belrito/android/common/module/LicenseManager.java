/*
 * Keeps the licence flags received for the user in one shared License object and answers feature
 * checks from those flags. Each check also uses the current UCConfiguration, the device camera
 * count and the video-call permissions. The set methods turn licence strings into flags: a
 * case-insensitive match with a known value turns features on, and any other value, including
 * null, turns them off. The checks fetch the configuration again on every call and return false
 * while none is present, whatever the stored flags say. So a result can change between calls even
 * when no setter has run.
 */
package com.belrito.android.common.module;

import android.hardware.Camera;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.StringUtils;

import org.belrito.common.application.ClientCommonApplication;

public class LicenseManager
{
    private static final String TAG = Log.getTagClient(LicenseManager.class);
    /**
     * Created on the first getInstance call and reused afterwards, so flags set through one caller
     * are seen by every other caller.
     */
    private static LicenseManager instance;
    private License license;

    private LicenseManager()
    {
        Log.started(TAG, "LicenseManager()#");
        license = new License();
    }

    public static LicenseManager getInstance()
    {
        if (instance == null)
        {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * A name matching one of the three tiers, ignoring case, is stored exactly as given, so "call
     * center - basic" is kept in lower case. Any other input is replaced by an empty string, so
     * getCallCenterLicense returns either a recognised tier or that empty string.
     */
    public void setCallCenterLicense(String callCenterLicense)
    {
        if (isValidCallCenterLicense(callCenterLicense))
        {
            license.setCallCenterLicense(callCenterLicense);
        }
        else
        {
            license.setCallCenterLicense("");
        }
    }

    private boolean isValidCallCenterLicense(String callCenterLicense)
    {
        return "Call Center - Basic".equalsIgnoreCase(callCenterLicense)
                || "Call Center - Standard".equalsIgnoreCase(callCenterLicense)
                || "Call Center - Premium".equalsIgnoreCase(callCenterLicense);
    }

    /**
     * An audio licence enables audio only, while a video licence enables both audio and video.
     * Every branch writes both flags, so a later call fully replaces the earlier result instead of
     * merging with it.
     */
    public void setLicense(String licenseString)
    {
        if ("broadtouch business communicator mobile - audio"
                .equalsIgnoreCase(licenseString))
        {
            license.setAudioEnabled(true);
            license.setVideoEnabled(false);
        }
        else if ("broadtouch business communicator mobile - video"
                .equalsIgnoreCase(licenseString))
        {
            license.setAudioEnabled(true);
            license.setVideoEnabled(true);
        }
        else
        {
            license.setAudioEnabled(false);
            license.setVideoEnabled(false);
        }
    }

    /**
     * Works like setLicense but sets the separate room flags: "Collaborate-Audio" gives audio
     * only, "Collaborate-Video" gives both, and any other value clears both.
     */
    public void setUvsLicense(String uvsLicense)
    {
        if ("Collaborate-Audio".equalsIgnoreCase(uvsLicense))
        {
            license.setUvsAudioEnabled(true);
            license.setUvsVideoEnabled(false);
        }
        else if ("Collaborate-Video".equalsIgnoreCase(uvsLicense))
        {
            license.setUvsAudioEnabled(true);
            license.setUvsVideoEnabled(true);
        }
        else
        {
            license.setUvsAudioEnabled(false);
            license.setUvsVideoEnabled(false);
        }
    }

    public void setScreenSharingLicensed(boolean enabled)
    {
        license.setScreenSharingEnabled(enabled);
    }

    public boolean isUvsAudioLicensed()
    {
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                .getUCConfiguration();
        // The room type must equal "UVS" exactly; this match is case-sensitive, unlike the licence
        // string matches.
        if (ucConfiguration == null
                || !"UVS".equals(ucConfiguration.getMyRoomType()))
        {
            return false;
        }
        // Either room flag grants audio, because setUvsLicense also sets the audio flag for a
        // video room licence.
        return (license.isUvsAudioEnabled() || license.isUvsVideoEnabled());
    }

    public boolean isUvsVideoLicensed()
    {
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                .getUCConfiguration();
        if (ucConfiguration == null
                || !"UVS".equals(ucConfiguration.getMyRoomType()))
        {
            return false;
        }

        // Video needs more than the audio check does: video enabled in the configuration, SIP
        // credentials, at least one camera from Camera.getNumberOfCameras, and video-call
        // permissions. The conditions short-circuit from left to right, so the permission manager
        // is asked only when all the others hold.
        return ucConfiguration.isVideoEnabled()
                && ucConfiguration.hasSipCredentials()
                && Camera.getNumberOfCameras() > 0
                && license.isUvsVideoEnabled()
                && ClientCommonApplication.getInstance()
                        .getPermissionManager().hasVideoCallPermissions();
    }

    public boolean isScreenSharingLicensed()
    {
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                .getUCConfiguration();
        return ucConfiguration != null
                && ucConfiguration.isScreenSharingEnabled()
                && license.isScreenSharingEnabled();
    }

    public boolean isAudioLicensed()
    {
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                .getUCConfiguration();
        // Either licence flag passes, because a video licence includes audio. For example, after
        // setLicense with the video string this returns true as long as audio is enabled and SIP
        // credentials exist.
        return ucConfiguration != null && ucConfiguration.isAudioEnabled()
                && ucConfiguration.hasSipCredentials()
                && (license.isAudioEnabled() || license.isVideoEnabled());
    }

    /**
     * Adds the runtime permission check to hasVideoLicense. A user licensed for video who has not
     * granted the permissions gets true from hasVideoLicense but false here.
     */
    public boolean isVideoLicensed()
    {
        return hasVideoLicense() && ClientCommonApplication.getInstance()
                .getPermissionManager().hasVideoCallPermissions();
    }

    public boolean hasVideoLicense()
    {
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                .getUCConfiguration();
        return ucConfiguration != null && ucConfiguration.isVideoEnabled()
                && ucConfiguration.hasSipCredentials()
                && Camera.getNumberOfCameras() > 0 && license.isVideoEnabled();
    }

    public boolean isChatLicensed()
    {
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                .getUCConfiguration();
        // Chat needs both the chat switch in the configuration and a working XMPP setup as
        // reported by isXMPPEnabled.
        return ucConfiguration != null && ucConfiguration.isChatEnabled()
                && isXMPPEnabled();
    }

    public boolean isXMPPEnabled()
    {
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                .getUCConfiguration();
        // The chat type must equal "xmpp" exactly, in lower case, and XMPP credentials must be
        // present.
        return ucConfiguration != null
                && ucConfiguration.getChatType().equals("xmpp")
                && ucConfiguration.hasXmppCredentials();
    }

    public boolean isGroupChatLicensed()
    {
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                .getUCConfiguration();
        return isXMPPEnabled() && ucConfiguration != null
                && ucConfiguration.areRoomsEnabled();
    }

    public boolean isCallogsLicensed()
    {
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                .getUCConfiguration();
        return ucConfiguration != null && ucConfiguration.isCallLogsEnabled();
    }

    public boolean isCallCenterLicensed()
    {
        return !StringUtils.isEmpty(license.getCallCenterLicense());
    }

    public String getCallCenterLicense()
    {
        return license.getCallCenterLicense();
    }
}
