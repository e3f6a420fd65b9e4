/*
 * Exercises the dock's map screen under Robolectric: centring on fixes, the traffic and
 * outside-app buttons, the speed and direction readout, touch gestures, night dimming and the
 * overflow menu. Each screen is opened with GPS allowed in secure settings. Fixes are injected
 * through the shadow location manager, followed by an idle of the main looper. The readout is set
 * from another thread, so its checks poll the text instead of relying on a single idle. Preference
 * changes use commit, so their values are stored before the screen reads them.
 */
package com.motorola.smartcardock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.motorola.smartcardock.map.SmartCarDockMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.motorola.smartcardock_preferences", Context.MODE_PRIVATE);
    }

    private SmartCarDockMapActivity open() {
        // GPS is allowed before the activity is built, so the screen starts with the provider
        // already available.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
        return Robolectric.buildActivity(SmartCarDockMapActivity.class).setup().get();
    }

    private void fix(double lat, double lng, float speed, float bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Speed is in metres per second and bearing in degrees, as Location stores them.
        l.setSpeed(speed);
        l.setBearing(bearing);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the calculator thread to hand the readout to the screen. */
    private static String await(TextView view, String expected) {
        // Polls up to 200 times with a 10 ms sleep, about two seconds, and returns whatever text
        // is shown, so a mismatch reports the actual value.
        for (int i = 0; i < 200 && !expected.equals(view.getText().toString()); i++) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(10);
        }
        return view.getText().toString();
    }

    @Test
    public void centreTrafficAndOutsideButtons() {
        SmartCarDockMapActivity map = open();
        MapView mapView = map.findViewById(R.id.mapView);
        fix(41.88, -87.63, 0, 0);
        // Latitude 41.88 is 41,880,000 in microdegrees, which shows that the first fix centred the
        // map.
        assertEquals(41880000, mapView.getMapCenter().getLatitudeE6());

        // Moving the map away and clearing the allowed providers sets up the centre button's two
        // jobs: allowing GPS again and recentring on the last fix.
        mapView.getController().setCenter(new GeoPoint(0, 0));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
        map.findViewById(R.id.BtnCenterMeBkgd).performClick();
        assertEquals("gps", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        // -87.63 degrees is -87,630,000 microdegrees, the longitude of the earlier fix.
        assertEquals(-87630000, mapView.getMapCenter().getLongitudeE6());

        View traffic = map.findViewById(R.id.BtnTrafficBkgd);
        // The first click turns traffic on, saves the choice and swaps the button background. The
        // second click turns the overlay off and swaps the background back.
        traffic.performClick();
        assertTrue(mapView.isTraffic());
        assertTrue(prefs().getBoolean("show_traffic", false));
        assertEquals(R.drawable.button_focused, shadowOf(traffic.getBackground()).getCreatedFromResId());
        traffic.performClick();
        assertFalse(mapView.isTraffic());
        assertEquals(R.drawable.bg_followme, shadowOf(traffic.getBackground()).getCreatedFromResId());

        map.findViewById(R.id.BtnNavBkgd).performClick();
        Intent nav = shadowOf(map).getNextStartedActivity();
        assertEquals("com.google.android.maps.MapsActivity", nav.getComponent().getClassName());
        // The navigation button opens maps with a driving-directions query whose destination is
        // left empty.
        assertEquals("http://maps.google.com/?myl=saddr&dirflg=d&daddr=", nav.getDataString());
        map.findViewById(R.id.BtnGMapBkgd).performClick();
        assertEquals("com.google.android.maps.PlacesActivity",
            shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        map.findViewById(R.id.BtnBackBkgd).performClick();
        assertTrue(map.isFinishing());
    }

    @Test
    public void speedAndDirectionFollowFixesInTheChosenUnit() {
        SmartCarDockMapActivity map = open();
        fix(41.88, -87.63, 10, 100);
        // 10 m/s is about 22.37 mph and is shown as 22; a bearing of 100 degrees is shown as E.
        assertEquals("22", await(map.findViewById(R.id.speedVal), "22"));
        assertEquals("mph", ((TextView) map.findViewById(R.id.speedUnit)).getText().toString());
        assertEquals("E", ((TextView) map.findViewById(R.id.directionVal)).getText().toString());

        // Unit value 1 selects km/h. A fresh screen is opened after the change and the next fix is
        // checked in the new unit.
        prefs().edit().putString("speed_unit", "1").commit();
        map = open();
        fix(41.88, -87.63, 10, 350);
        // 10 m/s times 3.6 is 36 km/h, and a bearing of 350 degrees falls in the north sector.
        assertEquals("36", await(map.findViewById(R.id.speedVal), "36"));
        assertEquals("km/h", ((TextView) map.findViewById(R.id.speedUnit)).getText().toString());
        assertEquals("N", ((TextView) map.findViewById(R.id.directionVal)).getText().toString());
    }

    @Test
    public void gpsOffClearsTheReadout() {
        SmartCarDockMapActivity map = open();
        fix(41.88, -87.63, 10, 100);
        assertEquals("22", await(map.findViewById(R.id.speedVal), "22"));
        // Disabling the provider, with no new fix, is expected to replace the readout with dashes
        // and blank the unit.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals("--", ((TextView) map.findViewById(R.id.speedVal)).getText().toString());
        assertEquals("--", ((TextView) map.findViewById(R.id.directionVal)).getText().toString());
        assertEquals("", ((TextView) map.findViewById(R.id.speedUnit)).getText().toString());
    }

    @Test
    public void doubleTapZoomsInAndDragStopsFollowing() {
        SmartCarDockMapActivity map = open();
        MapView mapView = map.findViewById(R.id.mapView);
        long t = SystemClock.uptimeMillis();
        // A down, an up 50 ms later and a second down at 150 ms, all at the same point, form a
        // double tap. The test expects this to zoom to level 17.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(17, mapView.getZoomLevel());

        // The screen starts by following the location. A 200 pixel drag, well beyond the touch
        // slop, is expected to stop the following.
        assertTrue(map.mMyLocationOverlay.bringToCenter);
        mapView.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 400, MotionEvent.ACTION_MOVE, 300, 100, 0));
        assertFalse(map.mMyLocationOverlay.bringToCenter);
    }

    @Test
    public void nightBroadcastDimsTheMap() {
        SmartCarDockMapActivity map = open();
        // The display mode is changed after the screen opened, so the night broadcast handler must
        // read it when the broadcast arrives.
        prefs().edit().putString("display_mode", "1").commit();
        app.sendBroadcast(new Intent("com.motorola.smartcardock.nightmode"));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getResources().getColor(R.color.nightDimColor),
            ((ColorDrawable) map.findViewById(R.id.dimControl).getBackground()).getColor());
    }

    @Test
    public void moreButtonPopupAndMenuOpenSettingsOrExit() {
        // Without a hardware menu key the screen is expected to show its own More button, so this
        // must be set before the screen opens.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        SmartCarDockMapActivity map = open();
        View more = map.findViewById(R.id.BtnMoreBkgd);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the settings item, the same path a tap on
        // that item takes.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_settings));
        assertEquals("com.motorola.smartcardock.settings.SmartCardockSettingTopActivity",
            shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        // Exit is still reachable from the options menu and returns to the home launcher.
        assertTrue(shadowOf(map).clickMenuItem(R.id.menu_exit));
        assertTrue(shadowOf(map).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
