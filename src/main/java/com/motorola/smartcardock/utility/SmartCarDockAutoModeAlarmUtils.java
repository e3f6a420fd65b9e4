/*
 * Watches the clock and broadcasts a day-mode or night-mode action whenever automatic day/night
 * switching is on and the computed mode changes. startAutoModeAlarmService reads the current mode
 * as a baseline and registers a receiver for time ticks and for time or date changes. Each event
 * recomputes the mode and sends a broadcast only on a change. stopAutoModeAlarmService unregisters
 * the receiver and must follow a start.
 */
package com.motorola.smartcardock.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class SmartCarDockAutoModeAlarmUtils {
    private static final String TAG = "CarDockAutoModeAlarmUtils";
    private static final boolean DEBUG = true;
    public final static String DAY_MODE_ACTIVE_ACTION =
        "com.motorola.smartcardock.daymode";
    public final static String NIGHT_MODE_ACTIVE_ACTION =
        "com.motorola.smartcardock.nightmode";
    private ClockEventReceiver mClockEventReceiver = null;
    private IntentFilter mClockEventFilter = null;
    private Context mContext = null;
    private Intent mDayModeIntent = new Intent(DAY_MODE_ACTIVE_ACTION);
    private Intent mNightModeIntent = new Intent(NIGHT_MODE_ACTIVE_ACTION);
    private SmartCarDockSettingUtil mSettingUtil = null;
    /**
     * Last mode seen. Comparing against it makes each switch produce one broadcast, and seeding it
     * at start means no broadcast is sent for the mode already in effect.
     */
    private int mLastMode = 0;
    
    public SmartCarDockAutoModeAlarmUtils(Context context) {
        mContext = context;
    }
    
    public void startAutoModeAlarmService() {
        if (DEBUG)
            Log.d(TAG, "startAutoModeAlarmService");
        if (mContext != null) {
            mSettingUtil = new SmartCarDockSettingUtil(mContext);        
            mLastMode = mSettingUtil.GetAutoDayNightMode();
            if (DEBUG) {
                Log.d(TAG, "startAutoModeAlarmService --> mLastMode" + mLastMode);
            }
            
            mClockEventReceiver = new ClockEventReceiver();
            mClockEventFilter = new IntentFilter();
            // ACTION_TIME_TICK arrives each minute, so a crossing of sunrise or sunset is noticed
            // within about a minute; the date and time actions cover manual clock changes.
            mClockEventFilter.addAction(Intent.ACTION_TIME_TICK);
            mClockEventFilter.addAction(Intent.ACTION_DATE_CHANGED);
            mClockEventFilter.addAction(Intent.ACTION_TIME_CHANGED);
            
            mContext.registerReceiver(mClockEventReceiver, mClockEventFilter);
        }
    }
    
    public void stopAutoModeAlarmService() {
        if (DEBUG)
            Log.d(TAG, "stopAutoModeAlarmService");
        // The receiver is nulled after unregistering, so a second stop call does nothing.
        if (mContext != null && mClockEventReceiver != null) {
            mContext.unregisterReceiver(mClockEventReceiver);
            mClockEventReceiver = null;
        }
    }
    
    /**
     * Relies on mSettingUtil created in startAutoModeAlarmService; it is reached only through the
     * receiver registered there.
     */
    private void checkAutoDayNightMode() {
        // Reloaded on each tick so that sunrise and sunset stored since the start are used.
        mSettingUtil.loadDayNightTime();
        if (mSettingUtil.isCarDockDayNightAutoMode()) {
            int mode = mSettingUtil.GetAutoDayNightMode();
            
            if (mode != mLastMode) {
                mLastMode = mode;
                boolean isDayMode = (mode == SmartCarDockSettingUtil.CARDOCK_DAY_MODE);
                Intent modeActiveIntent = isDayMode ? mDayModeIntent : mNightModeIntent;
                if (DEBUG) {
                    Log.d(TAG, "checkAutoDayNightMode --> sendBroadcast .. isDayMode:" + isDayMode);
                }                
                mContext.sendBroadcast(modeActiveIntent);
            }
        }
    }
    
    public class ClockEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent yields a null action, which matches none of the clock actions below.
            String action = (intent == null) ? null : intent.getAction();

            if (Intent.ACTION_TIME_TICK.equals(action) ||
                Intent.ACTION_DATE_CHANGED.equals(action) ||
                Intent.ACTION_TIME_CHANGED.equals(action)) {
                    checkAutoDayNightMode();
            }
        }
    }
}
