// Stand-in for the Google Maps add-on library's Projection, which no registry serves: places a
// GeoPoint on the map view's screen.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    /** Fills out (or a new point when out is null) with the screen pixel of the point. */
    Point toPixels(GeoPoint in, Point out);
}
