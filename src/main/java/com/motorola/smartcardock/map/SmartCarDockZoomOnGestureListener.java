/*
 * Gesture listener that zooms the given map in one level on each double tap and returns true so
 * the double tap counts as handled.
 */
package com.motorola.smartcardock.map;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class SmartCarDockZoomOnGestureListener extends GestureDetector.SimpleOnGestureListener {
    private MapView m_mapView = null;
    
    public SmartCarDockZoomOnGestureListener(MapView mapView) {
        m_mapView = mapView;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
      m_mapView.getController().zoomIn();
      return true;
    }
}
