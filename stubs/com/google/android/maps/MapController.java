// Stand-in for the Google Maps add-on library's MapController, which no registry serves: moves
// and zooms its MapView.
package com.google.android.maps;

public final class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    /** Sets the zoom level, kept within the map's range, and returns the level set. */
    public int setZoom(int zoomLevel) {
        return mMapView.setZoomLevel(zoomLevel);
    }

    /** Zooms in one level; false when the map is already at its closest level. */
    public boolean zoomIn() {
        int before = mMapView.getZoomLevel();
        return setZoom(before + 1) != before;
    }

    public void setCenter(GeoPoint point) {
        mMapView.setMapCenter(point);
    }

    /** Moves to the point; there are no tiles to animate, so it gets there at once. */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }
}
