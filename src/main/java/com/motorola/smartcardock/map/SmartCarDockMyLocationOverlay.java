/*
 * Draws the device's position as a custom icon centred on the fix, then lets MyLocationOverlay
 * draw its own marker. drawMyLocation skips null fixes and fixes at exactly 0,0. On the first
 * drawn fix it loads the icon, its size and a Point, and it projects each later fix into that same
 * Point. onTouchEvent clears the public bringToCenter flag when the map is dragged and never
 * consumes a touch.
 */
package com.motorola.smartcardock.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;
import com.motorola.smartcardock.R;

public class SmartCarDockMyLocationOverlay extends MyLocationOverlay{

  private Drawable drawable;
  private int width;
  private int height;
  private Point center;
  public boolean bringToCenter = true;
  private static final String TAG = "SmartCarDockMyLocationOverlay";
  private Paint circlePaint;

  public SmartCarDockMyLocationOverlay(Context context, MapView mapView) {
    super(context, mapView);
  }

  @Override
  protected void drawMyLocation(Canvas canvas, MapView mapView,
                                Location lastFix, GeoPoint myLocation, long when) {
      // With no fix, the method only logs: nothing is drawn and super is not called.
      if(lastFix == null){
          Log.d(TAG, "lastFix is null, return");
      }else{
          double lati = lastFix.getLatitude();
          double longi = lastFix.getLongitude();
          lastFix.getAccuracy();
          // A fix at exactly 0,0 is a placeholder and is not drawn.
          if(lati == 0 && longi ==0 ){
              Log.d(TAG, "lastFix.lati==0 or longi==0, return");
              return;
          }
          // A null drawable means nothing is set up yet, so the icon, its intrinsic size and the
          // center Point are created once and reused on every later frame.
          if (drawable == null) {
              circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
              circlePaint.setStrokeWidth(2);
              circlePaint.setColor(0x186666ff);
              circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
              drawable = mapView.getContext().getResources().getDrawable(R.drawable.ic_map_my_location);
              width = drawable.getIntrinsicWidth();
              height = drawable.getIntrinsicHeight();
              center = new Point();
          }
          float[] distance = new float[1];
          Projection projection = mapView.getProjection();
          Location.distanceBetween(lati, longi, lati, longi + 1, distance);
          // Writes the pixel position into the reused center Point instead of allocating one per
          // frame.
          projection.toPixels(myLocation, center);

          // drawable need to be center
          drawable.setBounds(  center.x - width / 2, center.y - height / 2,
                  center.x + width / 2, center.y + height / 2);
          // Example: a 40x40 icon at pixel 100,200 gets bounds 80,180 to 120,220. super draws
          // afterwards, so its marker lands on top of this icon.
          drawable.draw(canvas);
          super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
      }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event, MapView mapView) {
      final int action = event.getAction();
      if(action == MotionEvent.ACTION_DOWN){
          Log.d(TAG, "mapview touchevent down");
      }else if(action == MotionEvent.ACTION_UP){
          Log.d(TAG, "mapview touchevent up");
      }else if(action == MotionEvent.ACTION_MOVE){
              // A drag turns bringToCenter off, and nothing in this class turns it back on.
              bringToCenter = false;
      }
    // Returning false leaves the event for other overlays and the map, so panning and tapping keep
    // working.
    return false;
  }
}
