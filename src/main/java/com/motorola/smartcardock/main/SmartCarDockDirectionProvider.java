/*
 * Turns GPS bearings into one of eight compass sectors, with 0 meaning unknown, and reports the
 * sector to a registered listener. Each location callback posts the fix to a background
 * HandlerThread, where CalcuWithLocation updates mHeadingType. A message then goes to
 * mLiveHeadingHandler on the constructing thread, which reports the sector and arms a 5-second
 * timeout. mHeadingType is written on the background thread and read on the constructing thread.
 * Callers set the listener, call enableDirectionChange, later call disableDirectionChange, and
 * call quitLocationListener to end the thread.
 */
package com.motorola.smartcardock.main;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class SmartCarDockDirectionProvider implements LocationListener {
    private static final String TAG = SmartCarDockDirectionProvider.class.getSimpleName();
    private static final boolean DEBUG = true;
    private static final boolean VERBOSE = false;
    /**
     * direction live widget define
     */
    private static final int MSG_LOCA_CALCU = 0;
    private static final int MSG_UI_UPDATE = 1;
    /**
     * Tolerance for a zero position: a fix whose latitude and longitude both fall within 1E-15 of
     * 0 is ignored and leaves the previous sector in place.
     */
    private static final double NUTS_DOUBLE_VALUE = 1E-15;
    private onDirectionChangeListener mOnDirectionChangeListener;
    private Context mContext;

    public interface onDirectionChangeListener {
        public void onDirectionChanged(int direction);
    }

    private int mHeadingType = 0; // 0--8 , 0 is unknown
    private LocationManager mLocationManager;
    /**
     * Last bearing in degrees, as reported by Location.getBearing.
     */
    private float mHeading = 0;
    private volatile Looper mLocaCalcuLooper;
    HandlerThread mThread;
    private LocaCalcuHandler mLocaCalcuHandler;

    public SmartCarDockDirectionProvider(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        mThread = new HandlerThread("LocationCalculator");
        mThread.start();
        mLocaCalcuLooper = mThread.getLooper();
        // getLooper waits until the new thread has prepared its Looper, and returns null only if
        // the thread is not alive.
        if (mLocaCalcuLooper != null) {
            mLocaCalcuHandler = new LocaCalcuHandler(mLocaCalcuLooper);
        }
    }

    public void setOnDirectionChangeListener(onDirectionChangeListener l) {
        mOnDirectionChangeListener = l;
    }

    /**
     * A null location means the timeout fired, and it resets the sector to unknown. A fix without
     * a bearing keeps the previous sector, and the listener is still notified after either case.
     */
    private void CalcuWithLocation(Location location) {
        if (DEBUG)
            Log.d(TAG, ":CalcuWithLocation()");
        if (location == null) {
            // out-of-range angle yields the unknown direction
            mHeadingType = getDirectTypeFromAngle(400);
        } else {
            double mLatitude = location.getLatitude();
            double mLongitude = location.getLongitude();

            if ((Math.abs(mLatitude) < NUTS_DOUBLE_VALUE)
                    && (Math.abs(mLongitude) < NUTS_DOUBLE_VALUE)) {
                if (DEBUG)
                    Log.d(TAG, "return because of latitude or longitude ==0");
            } else {
                boolean hasBearing = location.hasBearing();
                if (DEBUG)
                    Log.d(TAG, "CalcuWithLocation hasBearing " + hasBearing);
                if (hasBearing == true) {
                    float newHeading = location.getBearing();
                    mHeading = newHeading;
                    mHeadingType = getDirectTypeFromAngle(mHeading);
                }
            }
        }
    }

    // 1 is north, then clockwise in 45 degree sectors up to 8
    private int getDirectTypeFromAngle(float heading) {
        if (DEBUG)
            Log.d(TAG, "getDirectTypeFromAngle");
        int mDirection = 0;
        // The north sector wraps around 0, so it takes two ranges; 360 is included. For example,
        // 100 falls in 67.5 to 112.5 and gives 3. Anything below 0 or above 360, such as 400,
        // matches no branch and stays 0.
        if ((heading >= 0 && heading < 22.5)
                || (heading >= 337.5 && heading <= 360)) {
            mDirection = 1;
        } else if (heading >= 22.5 && heading < 67.5) {
            mDirection = 2;
        } else if (heading >= 67.5 && heading < 112.5) {
            mDirection = 3;
        } else if (heading >= 112.5 && heading < 157.5) {
            mDirection = 4;
        } else if (heading >= 157.5 && heading < 202.5) {
            mDirection = 5;
        } else if (heading >= 202.5 && heading < 247.5) {
            mDirection = 6;
        } else if (heading >= 247.5 && heading < 292.5) {
            mDirection = 7;
        } else if (heading >= 292.5 && heading < 337.5) {
            mDirection = 8;
        }
        return mDirection;
    }

    public void enableDirectionChange() {
        Log.d(TAG, "enableDirectionChange");
        // GPS only, at most one update every 1000 ms, with any change in distance accepted.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                1000, 0, this);
    }

    public void disableDirectionChange() {
        Log.d(TAG, "disableDirectionChange");
        mLocationManager.removeUpdates(this);
        // Also cancels a pending 5-second timeout, so no unknown reset is posted once updates
        // stop.
        mLocaCalcuHandler.removeMessages(MSG_LOCA_CALCU);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the newest fix stays queued, and it replaces any pending timeout; the timeout is
        // armed again after this fix is handled.
        mLocaCalcuHandler.removeMessages(MSG_LOCA_CALCU);
        Message msgMessage =Message.obtain(mLocaCalcuHandler, MSG_LOCA_CALCU);
        msgMessage.obj = location;
        msgMessage.sendToTarget();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (DEBUG)
            Log.d(TAG, "onStatusChanged provider=" + provider + " status="
                    + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (DEBUG)
            Log.d(TAG, "onProviderEnabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (DEBUG)
            Log.d(TAG, "onProviderDisabled");
    }

    private final class LocaCalcuHandler extends Handler {
        public LocaCalcuHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOCA_CALCU: {
                CalcuWithLocation((Location) msg.obj);
                // Removing a queued UI update first means the listener hears one notification
                // carrying the latest sector.
                mLiveHeadingHandler.removeMessages(MSG_UI_UPDATE);
                mLiveHeadingHandler.sendEmptyMessage(MSG_UI_UPDATE);
                break;
            }
            }
        }
    }

    /**
     * Created by the no-argument Handler constructor while the field initializer runs, so it runs
     * on the Looper of the thread that constructs this provider.
     */
    private final Handler mLiveHeadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UI_UPDATE: {
                // without a new fix within 5 seconds the direction falls back to unknown
                Message msgUpdateLocation = mLocaCalcuHandler.obtainMessage(MSG_LOCA_CALCU);
                // The timeout rearms itself: a null calculation posts another UI update, which
                // schedules the next one. While no fixes arrive, the listener therefore receives 0
                // every 5 seconds.
                mLocaCalcuHandler.removeMessages(MSG_LOCA_CALCU);
                msgUpdateLocation.obj = null;
                mLocaCalcuHandler.sendMessageDelayed(msgUpdateLocation, 5 * 1000);
                if (mOnDirectionChangeListener != null){
                    mOnDirectionChangeListener.onDirectionChanged(mHeadingType);
                }
                break;
            }
            }
        }
    };
    
    /**
     * Only stops the calculation thread. Location updates are removed by disableDirectionChange,
     * and messages sent to a quit Looper are not delivered.
     */
    public void quitLocationListener(){
        if(mThread != null){
            mThread.quit();
            mThread = null;
        }
    }
}
