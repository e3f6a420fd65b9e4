// Stand-in for the Google Maps add-on library's Overlay, which no registry serves: something
// drawn over a MapView that may take its touches.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true when the touch is handled and later overlays should not see it. */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
