/*
 * Central store and helper for the car dock's user settings and small UI tasks. It reads and
 * writes a main private SharedPreferences file for display mode, speed unit, app status and dialog
 * flags. Two more preference files hold sunrise and sunset hour and minute as strings. The
 * constructor loads those times into four cached fields, which GetAutoDayNightMode compares
 * against the clock; setDayNightTime and setPreferenceSunRiseAndSunSetTime keep fields and files
 * in step, and getTime supplies computed sun times for a location. Other methods read or toggle
 * the secure location-provider list, show the add-app, disclaimer and location dialogs, validate
 * phone-number strings, and keep a Bluetooth image button in line with the adapter state.
 */
package com.motorola.smartcardock.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.main.SmartCarDockActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;

public class SmartCarDockSettingUtil {
    private static final String TAG = "SettingUtil";
    /**
     * Gates the verbose log lines only; several methods log unconditionally regardless of this
     * flag.
     */
    private static boolean DEBUG = true;
    public static final String EMPTY_STRING = "";
    public static final String SPACE = " ";
    public static final String SHOW_NO_FAVORITES_DIALOG =
            "show_no_favorites_dialog";
    /**
     * The star also allows an empty match, so isNumber rejects empty input before using this
     * pattern; any non-digit character makes the match fail.
     */
    public static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]*");
    /**
     * Values stored under display_mode; any other parsed value, including the default 2, is
     * treated as automatic switching by checkCarDockDayMode and isCarDockDayNightAutoMode.
     */
    public static final int CARDOCK_DAY_MODE = 0;
    public static final int CARDOCK_NIGHT_MODE = 1;
    /**
     * Resolved once in the constructor from the dayColor and nightColor resources; nothing else in
     * this class assigns them.
     */
    public int mDayColor;
    public int mNightColor;

    /**
     * Keys in the main preferences file; their defaults are applied by the whetherShow getters
     * below, not here.
     */
    private static final String SHOW_TRAFFIC = "show_traffic";
    private static final String SHOW_FAVSTATIONS = "show_fav_stations";
    private static final String SHOW_ADDAPP = "show_addapp";
    private static final String SHOW_DISCLAIMER = "show_disclaimer";
    private static final String DISCLAIMER_CONFIRMED =
            "disclaimer_confirmed";
    private static final String DISABLE_TTS = "disable_tts";

    /**
     * Names of two separate SharedPreferences files rather than files read directly; sunrise keys
     * live in the first and sunset keys in the second, each value stored as a decimal string.
     */
    public static final String  SUN_RISE_FILE = "sun_rise.txt";
    public static final String  SUN_SET_FILE = "sun_set.txt";
    public static final String KEY_SUNRISE_HOUR = "key_sunrise_hour";
    public static final String KEY_SUNRISE_MINUTES = "key_sunrise_minutes";
    public static final String KEY_SUNSET_HOUR = "key_sunset_hour";
    public static final String KEY_SUNSET_MINUTES = "key_sunset_minutes";

    /**
     * Both are set in the constructor and reused by every method; mPrefs is the main preferences
     * file, while sun times go through their own files.
     */
    private Context mContext = null;
    private SharedPreferences mPrefs = null;

    /**
     * Held so the dismiss methods and the dialogs' own buttons can close the current instance;
     * each show call first dismisses and nulls its field, so a fresh dialog is built every time.
     */
    AlertDialog mDisclaimerDialog = null;
    AlertDialog mAddAppDialog = null;

    /**
     * Cached day window used by GetAutoDayNightMode: day starts at sunrise hour:minutes and ends
     * at sunset hour:minutes; with nothing stored the window is 6:00 to 18:00.
     */
    private int mDayModeStartHour;
    private int mDayModeStartMinutes;
    private int mDayModeEndHour;
    private int mDayModeEndMinutes;
    public SmartCarDockSettingUtil(Context context) {
        // The context is stored first because loadDayNightTime and the color lookups below both go
        // through it.
        mContext = context;

        mPrefs =
                mContext.getSharedPreferences("com.motorola.smartcardock_preferences",
                        Context.MODE_PRIVATE);
        // Fills the four cached times before any caller can reach GetAutoDayNightMode.
        loadDayNightTime();
        if (DEBUG) {
            Log.d(TAG,"SmartCarDockSettingUtil constructor sunrise "+ mDayModeStartHour +
                    ":" + mDayModeStartMinutes + " sunset " + mDayModeEndHour + ":" + mDayModeEndMinutes);
        }
        mDayColor = mContext.getResources().getColor(R.color.dayColor);
        mNightColor = mContext.getResources().getColor(R.color.nightColor);
        if (DEBUG) {
            Log.d(TAG,"mDayColor="+mDayColor+", mNightColor="+mNightColor);
        }
    }

    /** Reads the stored sunrise and sunset into the cached fields. */
    public void loadDayNightTime() {
        // Each call opens the named preference file and parses its string value; missing sunrise
        // values default to 6 and 0, sunset values to 18 and 0.
        mDayModeStartHour = getPreferenceSunRiseAndSunSetTime(SUN_RISE_FILE,KEY_SUNRISE_HOUR);
        mDayModeStartMinutes = getPreferenceSunRiseAndSunSetTime(SUN_RISE_FILE,KEY_SUNRISE_MINUTES);
        mDayModeEndHour = getPreferenceSunRiseAndSunSetTime(SUN_SET_FILE,KEY_SUNSET_HOUR);
        mDayModeEndMinutes= getPreferenceSunRiseAndSunSetTime(SUN_SET_FILE,KEY_SUNSET_MINUTES);
    }

    /* whether we should show day mode of car dock based on user's display mode settings and, in auto mode, the time of day. */
    public boolean checkCarDockDayMode() {
        // A null context leaves the day default in place, so the result falls back to day.
        Log.d(TAG,"checkCarDockDayMode()");

        boolean bIsDayMode = true;
        if (mContext == null) {
            Log.e(TAG, "mContext is null");
        } else {
            // The stored mode is parsed on every call, so a settings change takes effect on the
            // next check.
            int mode = getCarDockDayNightMode();
            switch(mode) {
            case CARDOCK_DAY_MODE:
                bIsDayMode = true;
                break;
            case CARDOCK_NIGHT_MODE:
                bIsDayMode = false;
                break;
            default: // auto day/night switch
                // Auto mode: the time-of-day result decides.
                if (GetAutoDayNightMode() == CARDOCK_DAY_MODE) {
                    bIsDayMode = true;
                } else {
                    bIsDayMode = false;
                }
                break;
            }
        }

        return bIsDayMode;
    }

    /**
     * Only an explicit portrait configuration returns true; landscape, square and undefined all
     * return false and differ only in what they log.
     */
    public boolean checkOrientation() {
        boolean bisPortrait = false;

        Resources r = mContext.getResources();
        Configuration c = r.getConfiguration();

        if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(DEBUG) Log.d(TAG,"------ Orientation before Layout inflation = Portrait");

            bisPortrait = true;
        } else if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(DEBUG) Log.d(TAG,"----- Orientation before Layout inflation = Landscape");
        } else if (c.orientation == Configuration.ORIENTATION_SQUARE) {
            {
                if(DEBUG)
                    Log.d(TAG,"------ Orientation before Layout inflation = Square");
            }
        } else {
            if(DEBUG) Log.d(TAG,"------ Orientation before Layout inflation = Undefined");
        }

        return bisPortrait;
    }
    public int getCarDockDayNightMode() {
        // The setting is stored as a string and defaults to 2, which callers treat as automatic; a
        // non-numeric stored value makes parseInt throw NumberFormatException.
        String mode = mPrefs.getString("display_mode", "2");
        int dayNightmode = Integer.parseInt(mode);
        return dayNightmode;
    }

    public boolean isCarDockDayNightAutoMode() {
        // Auto is the fallback: any mode other than exactly day or night, for example 2, counts as
        // automatic.
        boolean bisAutoMode = true;
        int dayNightmode = getCarDockDayNightMode();
        if (dayNightmode == CARDOCK_DAY_MODE || dayNightmode == CARDOCK_NIGHT_MODE) {
            bisAutoMode = false;
        }
        return bisAutoMode;
    }
    /**
     * Classifies the current local time against the cached window; the start minute counts as day
     * and the end minute as night. With window 6:30 to 18:15: 05:59 is night by the first branch,
     * 06:10 night by the second, 06:45 day by the third, 12:00 day by the fourth, 18:10 day by the
     * fifth, and 18:15 or 22:00 night by the final else.
     */
    public int GetAutoDayNightMode() {
        int mode = 0;
        Log.d(TAG,"GetAudoDayNightMode()");
        // auto day/night switch
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        // Date.getHours and getMinutes give 0-23 and 0-59 in the default time zone.
        int hour = date.getHours();
        int minutes = date.getMinutes();
        if (DEBUG) {
            Log.d(TAG,"GetAudoDayNightMode hour "+ hour +  " minutes " + minutes +
                    " mDayModeStartHour " + mDayModeStartHour +  " mDayModeStartMinutes " + mDayModeStartMinutes +
                    " mDayModeEndHour " + mDayModeEndHour + " mDayModeEndMinutes " + mDayModeEndMinutes) ;
        }
        // Every clock hour is at least 0, so this branch covers any time before the sunrise hour.
        if ((hour >= 0) && (hour < mDayModeStartHour)) {
            mode = CARDOCK_NIGHT_MODE;
        } else if ((hour == mDayModeStartHour) && (minutes < mDayModeStartMinutes)) {
            mode = CARDOCK_NIGHT_MODE;
        } else if ((hour == mDayModeStartHour) && (hour < mDayModeEndHour) && (minutes >= mDayModeStartMinutes)) {
            mode = CARDOCK_DAY_MODE;
        } else if ((hour > mDayModeStartHour) && (hour < mDayModeEndHour)) {
            mode = CARDOCK_DAY_MODE;
        } else if ((hour == mDayModeEndHour) && (minutes < mDayModeEndMinutes)) {
            mode = CARDOCK_DAY_MODE;
        } else {
            mode = CARDOCK_NIGHT_MODE;
        }
        if (DEBUG) {
            Log.d(TAG,"GetAudoDayNightMode mode :" + mode);
        }

        return mode;
    }

    /* get car dock speed unit settings from default preferences */
    public int getSpeedUnit() {
        Log.d(TAG,"getSpeedUnit()");
        // Get saved settings for speed_unit, if no, use default
        String default_mode =
                mContext.getResources().getString(R.string.default_speed_unit_value);
        // The fallback comes from the default_speed_unit_value resource and the stored string is
        // parsed as an int; a non-numeric value throws NumberFormatException.
        String speedUnitValue = mPrefs.getString("speed_unit", default_mode);
        int speedUnitMode = Integer.parseInt(speedUnitValue);
        return speedUnitMode;
    }

    /* set speed unit settings based on resource file in case it is different from previous one */
    public void setSpeedUnit() {
        Log.d(TAG,"setSpeedUnit()");
        // Check the default Speed Unit set in resources.
        // If changed, then change the settings for Speed Unit in
        // SharedPreferences
        String newDefault =
                mContext.getResources().getString(R.string.default_speed_unit_value);
        // Returns no until a default has been recorded, so the first call writes both keys unless
        // the resource value is itself no.
        String prevDefault = mPrefs.getString("default_speed_unit", "no");
        // A changed resource default also overwrites speed_unit, replacing any unit the user
        // picked; a stored default of 0 and a resource now reading 1 sets both keys to 1.
        if (!newDefault.equals(prevDefault)) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("default_speed_unit", newDefault);
            editor.putString("speed_unit", newDefault);
            editor.apply();
        }
    }

    // Get the status of application
    public boolean getAppStatus() {
        // Returns false when nothing has been saved yet.
        boolean bStatus = mPrefs.getBoolean("app_status", false);
        return bStatus;
    }
    // check whether car dock is foreground
    public boolean isVehicleModeRunning() {
        // Looks only at the top activity of the most recent task and compares its package name;
        // any exception from that lookup, such as an empty task list, is swallowed and leaves the
        // result false.
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        boolean vehicleModeRunning = false;
        if (am != null) {
            try {
                ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
                Log.d(TAG, "componentInfo is " + componentInfo.toString());
                vehicleModeRunning = componentInfo.getPackageName().equals("com.motorola.smartcardock");
            } catch (Exception e) {

            }
        }

        return vehicleModeRunning;
    }
    // Save the application status
    public void setAppStatus(Boolean bStatus) {
        // The Boolean is unboxed by putBoolean, so passing null throws NullPointerException.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("app_status", bStatus);
        editor.apply();
    }
    // Set the latest destroy mode
    public void setDestroyMode(int nMode) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("destroy_mode", nMode);
        editor.apply();
    }

    // Get the latest destroy mode
    public int getDestroyMode() {
        // Returns 0 when no destroy mode has been saved.
        int nDestroyMode = mPrefs.getInt("destroy_mode", 0);
        return nDestroyMode;
    }

    // If show Add app checkbox
    public Boolean whetherShowAddApp() {
        Log.d(TAG,"whetherShowAddApp()");
        // A missing key reads as true.
        Boolean show = mPrefs.getBoolean(SHOW_ADDAPP, true);
        return show;
    }

    // If show disclaimer
    public Boolean whetherShowDisclaimer() {
        Log.d(TAG,"whetherShowDisclaimer()");
        // A missing key reads as true; the disclaimer dialog's Accept button writes the checkbox
        // state here.
        Boolean show = mPrefs.getBoolean(SHOW_DISCLAIMER, true);
        return show;
    }

    // If disclaimer confirmed thru Accept
    public Boolean whetherDisclaimerConfirmed() {
        Log.d(TAG,"whetherDisclaimerConfirmed()");
        // Reset to false each time the disclaimer dialog is shown and set to true only by its
        // Accept button, so false also covers a dialog closed any other way.
        Boolean confirmed = mPrefs.getBoolean(DISCLAIMER_CONFIRMED, false);
        return confirmed;
    }

    // If TTS is disabled
    public Boolean whetherDisableTTS() {
        Log.d(TAG,"whetherDisableTTS()");
        // A missing key reads as false, so TTS stays enabled by default.
        Boolean disable = mPrefs.getBoolean(DISABLE_TTS, false);
        return disable;
    }

    // If show traffic is true
    public Boolean whetherShowTraffic() {
        Log.d(TAG,"whetherShowTraffic()");
        // A missing key reads as false; enableTraffic is the writer in this class.
        Boolean show = mPrefs.getBoolean(SHOW_TRAFFIC, false);
        return show;
    }

    public Boolean whetherShowDirectSpeed() {
        // A missing key reads as true.
        Boolean show = mPrefs.getBoolean("show_speed_direct", true);
        Log.d(TAG,"whetherShowDirectSpeed(), return = "
                            + show);
                    return show;
    }
    /**
     * The compass flag is honored only while the direct speed view is on; otherwise false is
     * returned without reading show_compass_heading.
     */
    public Boolean whetherShowCompassInTopview() {
        Boolean show = false;
        if (!whetherShowDirectSpeed()) {
            show = false;
        } else {
            show = mPrefs.getBoolean("show_compass_heading", false);
            Log.d(TAG,"whetherShowCompassInTopview(), return = "
                            + show);
                    return show;
        }
        return show;
    }
    // If add fav stations is true
    public Boolean whetherShowAddFavStations() {
        Log.d(TAG,"whetherShowAddFavStations()");
        // A missing key reads as true.
        Boolean show = mPrefs.getBoolean(SHOW_FAVSTATIONS, true);
        return show;
    }
    // If show No Favorites dailog is true
    public Boolean whetherShowNoFavContactsDialog() {
        Log.d(TAG,"whetherShowNoFavContactsDialog()");
        // A missing key reads as true; the key is public so other code can write the same flag.
        Boolean show = mPrefs.getBoolean(SHOW_NO_FAVORITES_DIALOG, true);
        return show;
    }
    // Set enable traffic to show or hide
    public void enableTraffic(Boolean enable) {
        // apply() writes to disk asynchronously, but the in-memory value seen by
        // whetherShowTraffic changes at once.
        Log.d(TAG,"enableTraffic():" + enable);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(SHOW_TRAFFIC, enable);
        editor.apply();
    }

    /**
     * Each setter call already updates its cached field; the reload then re-reads all four from
     * the files, which apply() has updated in memory, so fields and storage agree.
     */
    public void setDayNightTime(int sunrisehour,int sunriseminutes,int sunsethour,int sunsetminutes) {
        Log.d(TAG,"setDayNightTime()");
        setPreferenceSunRiseAndSunSetTime(SUN_RISE_FILE,KEY_SUNRISE_HOUR,sunrisehour);
        setPreferenceSunRiseAndSunSetTime(SUN_RISE_FILE,KEY_SUNRISE_MINUTES,sunriseminutes);
        setPreferenceSunRiseAndSunSetTime(SUN_SET_FILE,KEY_SUNSET_HOUR,sunsethour);
        setPreferenceSunRiseAndSunSetTime(SUN_SET_FILE,KEY_SUNSET_MINUTES,sunsetminutes);
        loadDayNightTime();
        if (DEBUG) {
            Log.d(TAG,"SmartCarDockSettingUtil setDayNightTime  sunrise "+ mDayModeStartHour +
                    ":" + mDayModeStartMinutes +" sunset " + mDayModeEndHour + ":" + mDayModeEndMinutes);
        }
    }

    /**
     * Sun times are stored as decimal strings in the file named by preFileName; the local mPrefs
     * shadows the field, so this method never touches the main preferences file.
     */
    public int getPreferenceSunRiseAndSunSetTime(String preFileName, String sunRiseSetKey) {
        Log.d(TAG,">>>getPreferenceSunRiseAndSunSetTime>>>>");
        int iDefValue = 0;
        SharedPreferences mPrefs =
                mContext.getSharedPreferences(preFileName,Context.MODE_PRIVATE);

        String defValue;
        // These defaults give a 6:00 to 18:00 day window when nothing was stored.
        if(sunRiseSetKey.equals(KEY_SUNRISE_HOUR)) {
            defValue = mPrefs.getString(sunRiseSetKey, "6");
        }else if(sunRiseSetKey.equals(KEY_SUNRISE_MINUTES)||
                sunRiseSetKey.equals(KEY_SUNSET_MINUTES)) {
            defValue = mPrefs.getString(sunRiseSetKey, "0");
        }else if(sunRiseSetKey.equals(KEY_SUNSET_HOUR)) {
            defValue = mPrefs.getString(sunRiseSetKey, "18");
        }else {
            Log.d(TAG,">>>getPreferenceSunRiseAndSunSetTime>>>> something wrong");
            // An unrecognized key has no default, so with nothing stored defValue is null and the
            // parsing below throws.
            defValue = mPrefs.getString(sunRiseSetKey, null);
        }
        if(DEBUG) {
            // Double.valueOf only feeds the log line; the returned value comes from
            // Integer.valueOf below.
            Log.d(TAG,">>>getPreferenceSunRiseAndSunSetTime>return "
                    + "value = " +Double.valueOf(defValue));
        }
        iDefValue = Integer.valueOf(defValue);
        return iDefValue;
    }

    /**
     * Writes the value as a string, matching how getPreferenceSunRiseAndSunSetTime reads it, then
     * updates the matching cached field so GetAutoDayNightMode sees the new time at once; an
     * unknown key is written but changes no field.
     */
    public void setPreferenceSunRiseAndSunSetTime(String preFileName, String sunRiseSetKey, int defValue) {
        Log.d(TAG,">>>>>>>>setPreferenceInformationName>>>set Value="+defValue);
        SharedPreferences.Editor editor = mContext.getSharedPreferences(preFileName,Context.MODE_PRIVATE).edit();
        editor.putString(sunRiseSetKey, String.valueOf(defValue));
        editor.apply();
        if(sunRiseSetKey.equals(KEY_SUNRISE_HOUR)) {
            mDayModeStartHour = defValue;
        }else if(sunRiseSetKey.equals(KEY_SUNRISE_MINUTES)) {
            mDayModeStartMinutes = defValue;
        }else if(sunRiseSetKey.equals(KEY_SUNSET_HOUR)) {
            mDayModeEndHour = defValue;
        }else if(sunRiseSetKey.equals(KEY_SUNSET_MINUTES)) {
            mDayModeEndMinutes= defValue;
        }
    }

    // Check whether the package has a launch intent
    public boolean checkPackage( String pkgName) {
        Intent launchIntent = null;

        PackageManager pm = mContext.getPackageManager();

        // A package counts as present only if it has a launcher entry; an installed package
        // without one also reports false.
        launchIntent = pm.getLaunchIntentForPackage(pkgName);
        if(launchIntent == null) {
            Log.d(TAG, pkgName +":package NOT exist");
        }
         else{
             Log.d(TAG, pkgName + ":package exist");
        }

        return launchIntent != null;
    }
    
    /**
     * Only the GPS provider is consulted; the network provider, checked by
     * isNetworkLocServOnBySetting, does not count here.
     */
    public Boolean isLocServOnBySetting() {
        Boolean enabled;
        //check gps loc sevice
        enabled = isGpsLocServOnBySetting();
        Log.v(TAG, "isLocServOnBySetting, enabled="+enabled);
        return enabled;
    }

    public Boolean isGpsLocServOnBySetting() {
        Boolean enabled = false;
        Log.v(TAG, "begin call Settings.Secure.getString(getContentResolver()...\n");    
        // LOCATION_PROVIDERS_ALLOWED holds a comma-separated provider list and may be null or
        // empty.
        String allowedProvidersBySettings = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        Log.v(TAG, "allowedProvidersBySettings="+allowedProvidersBySettings+"\n");
        if (allowedProvidersBySettings!= null) {
            // The four tests match gps only as a whole token: alone, in the middle, first or last.
            // For network,gps the endsWith test matches; a longer token that merely contains gps
            // matches none of them.
            enabled = allowedProvidersBySettings.equals(LocationManager.GPS_PROVIDER)
                    || allowedProvidersBySettings.contains("," + LocationManager.GPS_PROVIDER + ",")
                    || allowedProvidersBySettings.startsWith(LocationManager.GPS_PROVIDER + ",")
                    || allowedProvidersBySettings.endsWith("," + LocationManager.GPS_PROVIDER);
            Log.v(TAG, "isGpsLocServOnBySetting, enabled="+enabled); 
        }
        return enabled;
    }

    /**
     * Reads the provider list, flips the GPS token in or out, and writes the list back to secure
     * settings.
     */
    public void toggleGpsLocServOnBySetting() {
        Boolean enabled = false;
        Log.v(TAG, "begin call toggleGpsLocServOnBySetting...\n");
        Log.v(TAG, "begin call Settings.Secure.getString(getContentResolver()...\n");    
        String allowedProvidersBySettings = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        enabled = isGpsLocServOnBySetting();
        Log.v(TAG, "allowedProvidersBySettings="+allowedProvidersBySettings+"\n");
        if(enabled){
            //disable current gps loc service
            Log.v(TAG, "toggleGpsLocServOnBySetting: turnning off gps...\n");
            // The three replacements remove the token wherever it sits: gps,network becomes
            // network after the first, network,gps becomes network after the second, and a lone
            // gps becomes empty after the third.
            if (allowedProvidersBySettings.contains(LocationManager.GPS_PROVIDER + ",")) {
                allowedProvidersBySettings = allowedProvidersBySettings.replace(LocationManager.GPS_PROVIDER + ",", "");
            }
            if (allowedProvidersBySettings.contains("," + LocationManager.GPS_PROVIDER)) {
                allowedProvidersBySettings = allowedProvidersBySettings.replace("," + LocationManager.GPS_PROVIDER, "");
            }
            if (allowedProvidersBySettings.contains(LocationManager.GPS_PROVIDER)) {
                allowedProvidersBySettings = allowedProvidersBySettings.replace(LocationManager.GPS_PROVIDER, "");
            }
            Log.v(TAG, "allowedProvidersBySettings="+allowedProvidersBySettings+"\n");
            // Disk writes are allowed only around the putString call and the previous thread
            // policy is restored right after, so StrictMode checks elsewhere on this thread stay
            // as they were.
            StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
            StrictMode.ThreadPolicy newPolicy = (new StrictMode.ThreadPolicy.Builder(oldPolicy)).permitDiskWrites().build();
            StrictMode.setThreadPolicy(newPolicy);
            Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, allowedProvidersBySettings);
            StrictMode.setThreadPolicy(oldPolicy);

        }else {        
            //enable gps loc service 
            Log.v(TAG, "toggleGpsLocServOnBySetting: turnning on gps...\n");
            // An empty or missing list gets gps alone; otherwise ,gps is appended, so network
            // becomes network,gps.
            if(allowedProvidersBySettings != null && !allowedProvidersBySettings.equals("")){
                allowedProvidersBySettings += ","; 
                allowedProvidersBySettings += LocationManager.GPS_PROVIDER;
            }
            else {
                allowedProvidersBySettings = LocationManager.GPS_PROVIDER;
            }
            Log.v(TAG, "allowedProvidersBySettings="+allowedProvidersBySettings+"\n");
            StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
            StrictMode.ThreadPolicy newPolicy = (new StrictMode.ThreadPolicy.Builder(oldPolicy)).permitDiskWrites().build();
            StrictMode.setThreadPolicy(newPolicy);
            Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, allowedProvidersBySettings);
            StrictMode.setThreadPolicy(oldPolicy);
        }
        if (allowedProvidersBySettings!= null) {
            enabled = allowedProvidersBySettings.equals(LocationManager.GPS_PROVIDER)
                    || allowedProvidersBySettings.contains("," + LocationManager.GPS_PROVIDER + ",")
                    || allowedProvidersBySettings.startsWith(LocationManager.GPS_PROVIDER + ",")
                    || allowedProvidersBySettings.endsWith("," + LocationManager.GPS_PROVIDER);
            Log.v(TAG, "isGpsLocServOnBySetting, enabled="+enabled); 
        }
        return;
    }
    
    /**
     * Same whole-token match as isGpsLocServOnBySetting, applied to the network provider name.
     */
    public Boolean isNetworkLocServOnBySetting() {
        Boolean enabled = false;
        Log.v(TAG, "begin call Settings.Secure.getString(getContentResolver()...\n");    
        String allowedProvidersBySettings = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        Log.v(TAG, "allowedProvidersBySettings="+allowedProvidersBySettings+"\n");
        if (allowedProvidersBySettings!= null) {
            enabled = allowedProvidersBySettings.equals(LocationManager.NETWORK_PROVIDER)
                    || allowedProvidersBySettings.contains("," + LocationManager.NETWORK_PROVIDER + ",")
                    || allowedProvidersBySettings.startsWith(LocationManager.NETWORK_PROVIDER + ",")
                    || allowedProvidersBySettings.endsWith("," + LocationManager.NETWORK_PROVIDER);
            Log.v(TAG, "isNetworkLocServOnBySetting, enabled="+enabled); 
        }
        return enabled;
    }

    /**
     * OK opens the system location source settings and Cancel just closes the dialog; a failure to
     * start the settings screen is logged and ignored.
     */
    public void handleLocServOff() {
        Log.v(TAG, "handleLocServOff is called");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.to_enable_location_title);
        builder.setMessage(R.string.to_enable_location_msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent goLocationIntent = new Intent();
                goLocationIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                try {
                    mContext.startActivity(goLocationIntent);
                } catch (Exception exception) {
                    Log.d(TAG, "exception on launching moto music" + exception.toString());
                }
                return;
            }
          });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
          });
        builder.create().show();
    }

    /**
     * Builds a fresh dialog from dlg_addapp on each call; the checkbox starts from the boolean
     * stored under pref, defaulting to true, and OK writes its state back to that same key, so the
     * caller chooses which flag the dialog controls.
     */
    public void showAddAppDlg(String title, String dialogText, final String pref) {
        Log.v(TAG, "showAddAppDlg is called");

        // Closing and nulling any earlier dialog here means the null check before create always
        // builds a new instance with this call's title and text.
        dismissAddAppDlg();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View addappDlgLayout = inflater.inflate(R.layout.dlg_addapp, null,false);

        TextView TextViewAddApp = (TextView)addappDlgLayout.findViewById(R.id.TxtAddApp);
        final CheckBox alwaysShowCheckBox =
                (CheckBox)addappDlgLayout.findViewById(R.id.dlgAddAppCheckBox);

        // This listener only logs; the checkbox state is read when OK is pressed.
        alwaysShowCheckBox.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (DEBUG) {
                    Log.d(TAG,"showAddAppDlg alwaysShowCheckBox.onClick(). check status is "
                            + alwaysShowCheckBox.isChecked());
                }
            }
        });

        builder.setTitle(title);
        builder.setView(addappDlgLayout);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mAddAppDialog.dismiss();
                // The checked state is saved as-is: checked stores true and unchecked stores false
                // under pref.
                Boolean showAddApp = alwaysShowCheckBox.isChecked();
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean(pref, showAddApp);
                editor.apply();
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the search key while the dialog is up; every other key
                // is passed on.
                return event.getKeyCode() == KeyEvent.KEYCODE_SEARCH;
            }
        });

        if (mPrefs.getBoolean(pref, true)) {
            alwaysShowCheckBox.setChecked(true);
        } else {
            alwaysShowCheckBox.setChecked(false);
        }
        TextViewAddApp.setText(dialogText);

        if (mAddAppDialog == null) {
            mAddAppDialog = builder.create();
        }
        mAddAppDialog.show();
    }

    public void dismissAddAppDlg() {
        Log.v(TAG, "dismissAddAppDlg is called");
        if (mAddAppDialog != null) {
            mAddAppDialog.dismiss();
            mAddAppDialog = null;
        }
    }

    /**
     * Accept records the checkbox under SHOW_DISCLAIMER and marks the disclaimer confirmed, while
     * cancelling sends the given activity's task to the back.
     */
    public void showDisclaimerDlg(SmartCarDockActivity mActivity) {
        Log.v(TAG, "showDisclaimerDlg is called");

        dismissDisclaimerDlg();

        /* replace "this" in the funtion */
        final Activity cancelActivity = mActivity;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        
        LayoutInflater inflater =
                (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View disclaimerDlgLayout =
                inflater.inflate(R.layout.dlg_disclaimer, null, false);

        final CheckBox alwaysShowCheckBox =
                (CheckBox)disclaimerDlgLayout.findViewById(R.id.dlgDisclaCheckBox);

        alwaysShowCheckBox.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (DEBUG) {
                    Log.d(TAG,"showDisclaimerDlg alwaysShowCheckBox.onClick(). check status is "
                            + alwaysShowCheckBox.isChecked());
                }
            }
        });

        builder.setTitle(mContext.getString(R.string.Disclaimer_title));
        builder.setView(disclaimerDlgLayout);

        // Confirmation is cleared before the dialog appears, so until Accept is pressed
        // whetherDisclaimerConfirmed reports false even if it was accepted earlier.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(DISCLAIMER_CONFIRMED, false);
        editor.apply();

        builder.setPositiveButton(mContext.getString(R.string.Accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The null check covers the field having already been cleared by
                // dismissDisclaimerDlg before the button ran.
                if (mDisclaimerDialog != null) {
                    mDisclaimerDialog.dismiss();
                    mDisclaimerDialog = null;
                }
                Boolean showDisclaimer = alwaysShowCheckBox.isChecked();
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean(SHOW_DISCLAIMER, showDisclaimer);
                editor.putBoolean(DISCLAIMER_CONFIRMED, true);
                editor.apply();
            }
        });

        // Cancelling, for example with the back key, leaves DISCLAIMER_CONFIRMED false and moves
        // the activity's whole task to the back.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                cancelActivity.moveTaskToBack(true);
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only the search key is consumed; back still reaches the dialog and triggers the
                // cancel listener above.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    result = true;
                    Log.d(TAG, "Click search button");
                }
                return result;
            }
        });

        // The checkbox mirrors the stored flag, which defaults to true.
        if (whetherShowDisclaimer()) {
            alwaysShowCheckBox.setChecked(true);
        } else {
            alwaysShowCheckBox.setChecked(false);
        }

        if (mDisclaimerDialog == null) {
            mDisclaimerDialog = builder.create();
        }
        mDisclaimerDialog.show();
    }

    public void dismissDisclaimerDlg() {
        Log.v(TAG, "dismissDisclaimerDlg is called");
        if (mDisclaimerDialog != null) {
            mDisclaimerDialog.dismiss();
            mDisclaimerDialog = null;
        }
    }
    /**
     * Builds a SunCalculator for the location using the device's current time-zone id.
     */
    private SunCalculator getCalendar(Location location) {
        String toId = Time.getCurrentTimezone();
        SunCalculator calculator = new SunCalculator(location, toId);
        return calculator;
    }

    /**
     * Computes today's sunrise or sunset for the location and returns only the hour or only the
     * minutes, chosen by which of the four sun-time keys is passed; each call computes the full
     * time again, and an unknown key logs and returns 0.
     */
    public int getTime(Location location, String sunRiseSetKey) {
        int hourminutes = 0;
        double time;
        SunCalculator calculator = getCalendar(location);

        // Calendar.getInstance gives the current date, so each call reflects today's sun times.
        Calendar now = Calendar.getInstance();
        if (sunRiseSetKey.equals(KEY_SUNRISE_HOUR)) {
            time = calculator.computeSunriseTime(90.8333, now);
            hourminutes = SunCalculator.timeToHours(time);
        } else if (sunRiseSetKey.equals(KEY_SUNRISE_MINUTES)) {
            time = calculator.computeSunriseTime(90.8333, now);
            hourminutes = SunCalculator.timeToMinutes(time);
        } else if (sunRiseSetKey.equals(KEY_SUNSET_HOUR)) {
            time = calculator.computeSunsetTime(90.8333, now);
            hourminutes = SunCalculator.timeToHours(time);
        } else if (sunRiseSetKey.equals(KEY_SUNSET_MINUTES)) {
            time = calculator.computeSunsetTime(90.8333, now);
            hourminutes = SunCalculator.timeToMinutes(time);
        }  else {
            Log.d(TAG," something wrong with input parameter ");
        }
        if (DEBUG) {
            Log.d(TAG,">>>>>updatelocation>>>>> " + sunRiseSetKey + " value " + hourminutes);
        }
        return hourminutes;
    }

    public boolean isEmpty(String str) {
        // Whitespace-only strings count as empty; the null and length checks come first so trim is
        // never called on null.
        return str == null || str.length() == 0 || str.trim().length() == 0;
    }

    /**
     * Strips common separators, then requires that only digits remain: (12) 34-56 becomes 123456
     * and passes, while 12-AB becomes 12AB and fails.
     */
    public boolean isMessagableNumber(String number) {
        return isNumber(cleanUpPhoneNumber(number));
    }

    private String cleanUpPhoneNumber(String number) {
        // Empty or blank input maps to the empty string, which isNumber then rejects.
        if(isEmpty(number)) {
            return EMPTY_STRING;
        }
        return number.replace(SPACE, "").replace(".", "").replace("-", "").replace("+", "")
                .replace("(", "").replace(")", "").replace("/", "");
    }

    public boolean isNumber(String number) {
        // The emptiness check is needed because the pattern's star also matches an empty string.
        return isEmpty(number) ? false : NUMBER_PATTERN.matcher(number).matches();
    }

    /**
     * update bluetooth button view state based on BluetoothAdapter state.
     * @param intent the intent with bluetooth adapter's state.
     * @param bluetoothButton the button which needs to be updated.
     * @param isDayMode current car dock mode.
     */
    public void updateBluetoothState(Intent intent, ImageButton bluetoothButton, boolean isDayMode) {
        // A null button only logs; the intent is not read in that case.
        if (bluetoothButton == null) {
                Log.d(TAG,"updateBluetoothState().");
        } else {
            // The state comes from the intent extra, defaulting to STATE_OFF when absent. Only ON
            // and OFF change the icon, so transitional states leave it as it is, and only OFF
            // re-enables the button here.
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
            if (bluetoothState == BluetoothAdapter.STATE_ON) {
                bluetoothButton.setImageResource(R.drawable.ic_bluetooth_on);
            } else if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                bluetoothButton.setImageResource(R.drawable.ic_bluetooth_off);
                bluetoothButton.setEnabled(true);
            }
        }
    }

    /**
     * Sets the icon from the adapter's current enabled state rather than from a broadcast; a null
     * button only logs.
     */
    public void setBluetoothButton(ImageButton bluetoothButton, boolean isDayMode) {
        if (bluetoothButton == null) {
                Log.d(TAG,"updateBluetoothState().");
        }else if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            bluetoothButton.setImageResource(R.drawable.ic_bluetooth_on);
        } else {
            bluetoothButton.setImageResource(R.drawable.ic_bluetooth_off);
        }
    }

    // handle Bluetooth button click event
    public void handleClickBluetooth(ImageButton bluetoothButton, Handler handler,
            int msgType, boolean isDayMode) {
        // Only logs when either argument is null, and does nothing when the device has no default
        // adapter.
        if (bluetoothButton == null || handler == null) {
            Log.d(TAG,"handleClickBluetooth(), input is null.");
        } else {
            Log.d(TAG, "handleClickBluetooth() start.");
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter != null) {
                // Any pending msgType message is dropped first so repeated clicks do not stack
                // delayed messages; the button stays disabled until updateBluetoothState sees
                // STATE_OFF or showBluetoothSetting re-enables it.
                handler.removeMessages(msgType);
                bluetoothButton.setEnabled(false);
                if (bluetoothAdapter.isEnabled()) {
                    // The icon is set right away to the requested state, before the adapter has
                    // finished switching.
                    bluetoothAdapter.disable();
                    bluetoothButton.setImageResource(R.drawable.ic_bluetooth_off);
                } else {
                    bluetoothAdapter.enable();
                    bluetoothButton.setImageResource(R.drawable.ic_bluetooth_on);
                    // Only enabling schedules msgType, 5000 ms later, for the handler to act on.
                    handler.sendEmptyMessageDelayed(msgType,
                            5000L);
                }
                Toast.makeText(mContext,
                    mContext.getString(R.string.updating_bluetooth_setting),
                    Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * With no bonded devices, opens the system Bluetooth settings screen by explicit component; in
     * every case it then syncs the icon with the adapter and re-enables the button.
     */
    public void showBluetoothSetting(ImageButton bluetoothButton, boolean isDayMode) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        /**
         * Launch bluetooth settings page if there are no bonded devices
         */
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices != null) {
            if(pairedDevices.size() == 0) {
                if(DEBUG) {
                    Log.d(TAG, "Number of devices bonded is " + pairedDevices.size());
                }
                String BT_SETTINGS_ACTIVITY_PACKAGE = "com.android.settings";
                String BT_SETTINGS_ACTIVITY_CLASS= "com.android.settings.Settings$BluetoothSettingsActivity";
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(BT_SETTINGS_ACTIVITY_PACKAGE, BT_SETTINGS_ACTIVITY_CLASS);
                // FLAG_ACTIVITY_NEW_TASK lets the start succeed when mContext is not an activity;
                // a missing settings component or other start failure is logged and skipped.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );

                try {
                    mContext.startActivity(intent);
                } catch (Exception exception) {
                    Log.d(TAG, "launch settings app exception " + exception.toString());
                }
            }
        }

        // This refresh and the re-enable below run whether or not settings were launched.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            bluetoothButton.setImageResource(R.drawable.ic_bluetooth_on);
        } else {
            bluetoothButton.setImageResource(R.drawable.ic_bluetooth_off);
        }

        // restore button to be working
        bluetoothButton.setEnabled(true);
    }
}
