/*
 * Holds a route as an ordered list of map points plus a separately set current point. Points are
 * appended with addPointToLinePlot, and getLinePlot hands out the live list. The copy constructor
 * shares the source route's list object, so points added through either route show up in both. The
 * copy's current point starts null.
 */
package com.motorola.smartcardock.map;

import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class SmartCarDockRoute {

    public static final String TAG = "Route";
    private static final boolean DEBUG = true;

    private GeoPoint mCurrentGeoPoint = null;

    private ArrayList<GeoPoint> linePlot;

    public SmartCarDockRoute() {
        if (DEBUG) Log.d(TAG, "Route Constructor");
        if (DEBUG) Log.d(TAG, "new ArrayList for Placemark and GeoPoint");
        linePlot = new ArrayList<GeoPoint>();
    }

    public SmartCarDockRoute(SmartCarDockRoute newRoute) {
        if (DEBUG) Log.d(TAG, "Route Constructor");
        if (DEBUG) Log.d(TAG, "get Placemark and GeoPoint");
        linePlot = newRoute.getLinePlot();
    }

    public ArrayList<GeoPoint> getLinePlot() {
        return linePlot;
    }

    public void addPointToLinePlot(GeoPoint newGP) {
        if (DEBUG) Log.d(TAG, "addPointToLinePlot");
        linePlot.add(newGP);
    }

    public void setCurrentGeoPoint(GeoPoint currentGP) {
        mCurrentGeoPoint = currentGP;
    }

    public GeoPoint getCurrentGeoPoint() {
        return mCurrentGeoPoint;
    }
}
