// Stand-in for the Google Maps add-on library's MapView, which no registry serves. It draws no
// map tiles: it keeps its centre, zoom level, traffic flag and overlays, lets the overlays draw
// and take touches, and projects points with the Web Mercator projection of map tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;
    private static final int TILE_SIZE = 256;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoomLevel = MIN_ZOOM;
    private boolean mTraffic;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public void setTraffic(boolean on) {
        mTraffic = on;
        invalidate();
    }

    public boolean isTraffic() {
        return mTraffic;
    }

    /**
     * No zoom controls appear in this stub, whereas the library's MapView shows built-in ones.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void displayZoomControls(boolean takeFocus) {
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    int setZoomLevel(int zoomLevel) {
        mZoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        invalidate();
        return mZoomLevel;
    }

    void setMapCenter(GeoPoint point) {
        mCenter = point;
        invalidate();
    }

    public Projection getProjection() {
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                if (out == null) {
                    out = new Point();
                }
                double[] p = world(in);
                double[] c = world(mCenter);
                out.set((int) Math.round(p[0] - c[0] + getWidth() / 2.0),
                    (int) Math.round(p[1] - c[1] + getHeight() / 2.0));
                return out;
            }
        };
    }

    /** World pixel of a point at the current zoom level. */
    private double[] world(GeoPoint point) {
        double size = TILE_SIZE * Math.pow(2, mZoomLevel);
        double lat = Math.toRadians(point.getLatitudeE6() / 1E6);
        double x = (point.getLongitudeE6() / 1E6 + 180) / 360 * size;
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
        return new double[] { x, y };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    /** The topmost overlay sees a touch first; one that returns true keeps it from the rest. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        return true;
    }

    /**
     * Children are never positioned here, unlike the library's MapView, which places them by its
     * layout params.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
