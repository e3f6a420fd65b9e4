package com.motorola.smartcardock.settings;

/**
 * Key names and stored values shared by the car dock settings screen and other components.
 * DISPLAY_MODE and SPEED_UNIT are stored as strings holding these int values, and the settings
 * screen uses each value directly as an index into its summary array, so the numbering must stay
 * 0-based and contiguous.
 */
public class SmartCarDockSettingConstants {

    // ------------
    // Misc
    // ------------
    public static final String GLOBAL_SETTINGS = "com.motorola.smartcardock_preferences";

    // -----------------------
    // Persistence Settings
    // -----------------------
    /**
     * Integer value. <code>DESTROY_MODE_NORMAL</code> if normal behavior.
     * <code>DESTROY_MODE_ORIENTATION</code> if that last finish of carmode
     * terminated due to change in orientation.
     */
    public static final String DESTROY_MODE = "destroy_mode";
    /**
     * Value of <code>DESTROY_MODE</code> when carmode activity ends normally.
     */
    public static final int DESTROY_MODE_NORMAL = 0;
    /**
     * Value of <code>DESTROY_MODE</code> when carmode activity ends due to
     * orientation change.
     */
    public static final int DESTROY_MODE_ORIENTATION = 1;

    // -----------------------
    // Preference settings
    // -----------------------
    /**
     * Disable TTS.
     * Boolean value.
     */
    public static final String DISABLE_TTS = "disable_tts";

    /**
     * Show SMS Notification.
     * Boolean value.
     */
    public static final String SHOW_SMS_NOTIF = "show_sms_notif";

    /**
     * SMS Notification Timeout
     */
    public static final String SMS_TIMEOUT = "sms_timeout";

    /**
     * Show Speed and Direction
     * Boolean value. True if Speed and Direction should be displayed
     */
    public static final String SHOW_SPEED_DIRECT = "show_speed_direct";

    /**
     * Show Heading in Compass format
     * Boolean value. True if heading should be displayed
     */
    public static final String SHOW_COMPASS_HEADING = "show_compass_heading";
    /**
     * Preference key for the setting item of showing the disclaimer.
     */
    public static final String SHOW_DISCLAIMER = "show_disclaimer";

    /**
     * Show traffic layer
     * Boolean value. True if traffic layer should be displayed
     */
    public static final String SHOW_TRAFFIC = "show_traffic";

    /**
    * Preference key for restoring the factory setting.
    */
    public static final String RESTORE_DEFAULT = "restore_default";

    /**
     * Preference key for displaying after dock
     */
    public static final String DISPLAY_MODE = "display_mode";

    /**
     * Preference values for displaying after dock. Day mode
     */
    public static final int CARDOCK_DAY_MODE = 0;

    /**
     * Preference values for displaying after dock. Night mode
     */
    public static final int CARDOCK_NIGHT_MODE = 1;

    /**
     * Preference values for displaying after dock. Auto mode
     */
    public static final int CARDOCK_AUTO_MODE = 2;

    /**
     * Preference key for the app status.
     */
    public static final String APP_STATUS = "app_status";

    /**
     * Preference key for speed unit
     */
    public static final String SPEED_UNIT = "speed_unit";
    /**
     * Preference key for default speed unit
     */
    public static final String DEFAULT_SPEED_UNIT = "default_speed_unit";
    /**
     * Preference values for speed calculation. In mph
     */
    public static final int CARDOCK_SPEED_MPH = 0;
    /**
     * Preference values for speed calculation. In km/h
     */
    public static final int CARDOCK_SPEED_KMH = 1;

    /**
     * Preference key for conference call settings
     */
    public static final String CONF_CALL_SETTINGS = "conf_call_settings";
}
