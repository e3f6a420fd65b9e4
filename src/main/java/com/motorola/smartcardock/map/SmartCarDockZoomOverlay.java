/*
 * Map overlay that feeds every touch to a GestureDetector wrapping
 * SmartCarDockZoomOnGestureListener, so a double tap zooms in, and returns the detector's result
 * as whether the event was consumed.
 */
package com.motorola.smartcardock.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class SmartCarDockZoomOverlay extends Overlay {
    private GestureDetector m_gestureDetector = null;
    
    public SmartCarDockZoomOverlay(Context context, MapView mapView) {
        m_gestureDetector = new GestureDetector(context, new SmartCarDockZoomOnGestureListener(mapView));
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return m_gestureDetector.onTouchEvent(e);
    }
}
