// Stand-in for the Google Maps add-on library's MyLocationOverlay, which no registry serves: it
// follows the device's location through LocationManager and marks it on the map.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager mLocationManager;
    private final MapView mMapView;
    private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
    private Location mLastFix;
    private boolean mEnabled;

    public MyLocationOverlay(Context context, MapView mapView) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mMapView = mapView;
    }

    /** Listens to the GPS and network providers; false when neither can be used. */
    public synchronized boolean enableMyLocation() {
        mEnabled = false;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                mLocationManager.requestLocationUpdates(provider, 1000L, 0f, this);
                mEnabled = true;
            } catch (RuntimeException e) {
                // this provider is not there; try the next one
            }
        }
        return mEnabled;
    }

    public synchronized void disableMyLocation() {
        mLocationManager.removeUpdates(this);
        mEnabled = false;
    }

    public synchronized boolean isMyLocationEnabled() {
        return mEnabled;
    }

    public synchronized Location getLastFix() {
        return mLastFix;
    }

    public synchronized GeoPoint getMyLocation() {
        if (mLastFix == null) {
            return null;
        }
        return new GeoPoint((int) (mLastFix.getLatitude() * 1E6), (int) (mLastFix.getLongitude() * 1E6));
    }

    /** Runs the task now when a fix is known (true), else on the first fix (false). */
    public boolean runOnFirstFix(Runnable runnable) {
        synchronized (this) {
            if (mLastFix == null) {
                mFirstFixRunnables.add(runnable);
                return false;
            }
        }
        runnable.run();
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        List<Runnable> waiting;
        synchronized (this) {
            mLastFix = location;
            waiting = new ArrayList<Runnable>(mFirstFixRunnables);
            mFirstFixRunnables.clear();
        }
        for (Runnable runnable : waiting) {
            runnable.run();
        }
        mMapView.postInvalidate();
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

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Location fix = getLastFix();
        if (!shadow && fix != null) {
            drawMyLocation(canvas, mapView, fix, getMyLocation(), fix.getTime());
        }
    }

    /** Marks the location with a small dot. */
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation,
        long when) {
        Point p = mapView.getProjection().toPixels(myLocation, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF1E88E5);
        canvas.drawCircle(p.x, p.y, 6, paint);
    }
}
