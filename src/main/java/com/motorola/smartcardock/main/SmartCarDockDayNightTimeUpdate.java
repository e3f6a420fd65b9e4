/*
 * Sets the car dock's day and night times from the device's location and broadcasts whether it is
 * now day or night. The constructor picks the first enabled provider in the order network, GPS,
 * passive and registers for updates. The first fix reads sunrise and sunset for that location from
 * the setting utility and stores them as the day-mode window. It then checks the current mode,
 * sends a day or night broadcast and unregisters itself, so each instance handles one fix unless
 * quit stops it earlier.
 */
package com.motorola.smartcardock.main;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.motorola.smartcardock.utility.SmartCarDockSettingUtil;

public class SmartCarDockDayNightTimeUpdate implements LocationListener {
    private static final String TAG = SmartCarDockDayNightTimeUpdate.class.getSimpleName();
    private static final boolean DEBUG = true;
    private Context mContext;
    private LocationManager mLocationManager;
    private SmartCarDockSettingUtil mSettingUtil;
    
    /**
     * Sunrise and sunset for the latest fix, cast to int from getTime; sunrise bounds the start of
     * day mode and sunset its end.
     */
    private int mDayModeStartMinutes;
    private int mDayModeStartHour;
    private int mDayModeEndMinutes;
    private int mDayModeEndHour;
    
    public SmartCarDockDayNightTimeUpdate(Context context, SmartCarDockSettingUtil settingutil) {
        mContext = context;
        mSettingUtil = settingutil;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        String provider;
        // Network is tried before GPS; passive is the fallback when neither is enabled, in which
        // case a fix only arrives when some other app requests locations.
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else {
            provider = LocationManager.PASSIVE_PROVIDER;
        }
        if (DEBUG)
            Log.d(TAG, "provider available is " + provider);
        // Asks for updates at most every 60000 ms with a minimum distance of 0, so movement never
        // limits them; this registration needs a Looper on the constructing thread.
        mLocationManager.requestLocationUpdates(provider, 60000, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        changeDayNightbyUpdateIcon(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Reads four separate values from getTime for the same location, two for sunrise and two for
     * sunset.
     */
    private void changeDayNightbyUpdateIcon(Location location) {
        mDayModeStartHour = (int) mSettingUtil
                .getTime(location, "key_sunrise_hour");
        mDayModeStartMinutes = (int) mSettingUtil.getTime(location,
                "key_sunrise_minutes");
        mDayModeEndHour = (int) mSettingUtil.getTime(location,
                "key_sunset_hour");
        mDayModeEndMinutes = (int) mSettingUtil.getTime(location,
                "key_sunset_minutes");
        if (DEBUG)
            Log.d(TAG,
                    "onLocationChanged() sunrise = " + mDayModeStartHour + ":"
                            + mDayModeStartMinutes);
        if (DEBUG)
            Log.d(TAG,
                    "onLocationChanged() sunset = " + mDayModeEndHour + ":"
                            + mDayModeEndMinutes);
        // Stored before the day-mode check so that the check reads this fix's times rather than
        // older ones.
        mSettingUtil.setDayNightTime(mDayModeStartHour, mDayModeStartMinutes,
                mDayModeEndHour, mDayModeEndMinutes);
        // The mode that this fix's times give is broadcast, day or night.
        boolean checkdaymode = mSettingUtil.checkCarDockDayMode();
        Intent intent = new Intent();
        if (checkdaymode) {
            intent.setAction("com.motorola.smartcardock.daymode");
        } else {
            intent.setAction("com.motorola.smartcardock.nightmode");
        }
        mContext.sendBroadcast(intent);
        // one fix is enough, stop listening
        if (null != mLocationManager) {
            mLocationManager.removeUpdates(this);
        }
    }

    /**
     * Unregisters the listener and drops the manager reference; after this, no further fixes reach
     * changeDayNightbyUpdateIcon through this registration.
     */
    public void quit(){
        mLocationManager.removeUpdates(this);
        mLocationManager = null;
    }
}
