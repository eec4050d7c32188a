/*
 * Exposes build-time settings read from the application's resources. Each field calls
 * ClientCommonApplication.getInstance().getString once, when the interface is first initialized,
 * so the application instance must exist before any such field is read. Flag fields go through
 * Boolean.parseBoolean, which yields true only for the text "true" in any letter case, and false
 * for anything else, including null.
 */
package com.belrito.android.common.configuration;

import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * UC build time properties.
 */
public interface UCBuildTimeProperties {

    /**
     * Default UC license.
     */
    String DEFAULT_LICENSE = "broadtouch business communicator mobile - video";

    /**
     * An exception from getInstance or getString in any of these initializers fails initialization
     * of the whole interface, so every non-constant field becomes unusable, not only the one that
     * failed.
     */
    boolean ARE_ALL_HTTP_CERTIFICATES_ALLOWED = Boolean.parseBoolean(ClientCommonApplication
            .getInstance().getString(R.id.allow_all_https_certificates));

    boolean SAVE_CRASHES_LOCALLY = Boolean.parseBoolean(ClientCommonApplication.getInstance()
            .getString(R.id.save_crashes_locally));

    boolean SHOULD_PREVENT_RUNNING_ON_ROOTED_DEVICE = Boolean
            .parseBoolean(ClientCommonApplication.getInstance().getString(
                    R.id.should_prevent_running_on_rooted_device));

    boolean SHOULD_SHOW_WIFI_POLICY_DIALOG = Boolean.parseBoolean(ClientCommonApplication
            .getInstance().getString(R.id.show_wifi_warning_dialog));

    boolean DEVICE_LOCK = Boolean.parseBoolean(ClientCommonApplication.getInstance().getString(R.string.device_lock));
    boolean REMEMBER_PASSWORD = Boolean.parseBoolean(ClientCommonApplication
            .getInstance().getString(R.string.enable_remember_password_option));

    /**
     * Text values are used exactly as getString returns them, with no parsing or trimming.
     */
    String DEFAULT_LANGUAGE_VALUE = ClientCommonApplication.getInstance().getString(
                    R.id.defaultlanguagevalue);


    String DEFAULT_CONTACT_DOMAIN = ClientCommonApplication.getInstance().getString(R.id.defaultcontactdomain);

    String FORM_FACTOR = ClientCommonApplication.getInstance().getString(R.string.form_factor);

    String LOGIN_URL = ClientCommonApplication.getInstance().getString(R.string.login_url);

    String XSI_ACTIONS_PATH = ClientCommonApplication.getInstance().getString(R.string.xsi_actions_path);

    String DEVICE_TYPE_MOBILE = ClientCommonApplication.getInstance().getString(R.string.device_type_mobile);
    String DEVICE_TYPE_TABLET = ClientCommonApplication.getInstance().getString(R.string.device_type_tablet);

    /**
     * On-line help URL.
     */
    String HELPLINK_URL = ClientCommonApplication.getInstance().getString(R.string.helplink);

    /**
     * Tablet-specific on-line help URL.
     */
    String HELPLINKTABLET_URL = ClientCommonApplication.getInstance().getString(R.string.helplinktablet);

    /**
     * On-line support request email address.
     */
    String TROUBLESHOOTING_EMAIL = ClientCommonApplication.getInstance().getString(R.string.troubleshooting_email);
    /**
     * Like the other flags, a resource value of "TRUE" also turns this on, while "yes" or "1"
     * leaves it false.
     */
    boolean SHOW_IGNORE_BATTERY_OPTIMIZATIONS_DIALOG = Boolean.parseBoolean(ClientCommonApplication.getInstance()
            .getString(R.id.show_ignore_battery_optimizations_dialog));
}
