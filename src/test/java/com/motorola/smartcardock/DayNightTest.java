/*
 * Checks the dock's day and night handling under Robolectric, starting with the sun-time
 * arithmetic and then how a location fix and the minute tick recolour open screens. The helpers
 * build a network-provider location, format a computed time as unpadded hours and minutes, and
 * compute one day's sunrise and sunset for a place in its own zone. The screen tests first set a
 * day/night window that opens screens in day colour, then feed a fix through the shadow location
 * manager. They idle the main looper so queued callbacks run before any check. Several tests also
 * move the default zone and the shadow clock to Chicago local hours.
 */
package com.motorola.smartcardock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.motorola.smartcardock.main.SmartCarDockMainActivity;
import com.motorola.smartcardock.main.SmartCarDockOtherAppsActivity;
import com.motorola.smartcardock.utility.SmartCarDockSettingUtil;
import com.motorola.smartcardock.utility.SunCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DayNightTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /**
     * Hours and minutes are joined without zero padding, so six hours and two minutes prints as
     * 6:2; the expected strings below rely on this.
     */
    private static String clock(double time) {
        return SunCalculator.timeToHours(time) + ":" + SunCalculator.timeToMinutes(time);
    }

    /**
     * The month argument is one-based and is turned into Calendar's zero-based month. The calendar
     * is set to local noon in the given zone, so the day stays the same when it is read from
     * another zone.
     */
    private static String sun(double lat, double lng, String zone, int y, int m, int d) {
        Calendar date = new GregorianCalendar(TimeZone.getTimeZone(zone));
        date.set(y, m - 1, d, 12, 0, 0);
        SunCalculator calc = new SunCalculator(at(lat, lng), zone);
        return clock(calc.computeSunriseTime(90.8333, date)) + "-"
            + clock(calc.computeSunsetTime(90.8333, date));
    }

    @Test
    public void sunTimesAreLocalClockTimesWithHalfHourZonesAndPolarDays() {
        // Chicago is on daylight saving time in summer, so the expected values are local clock
        // times rather than standard-time or UTC values.
        assertEquals("5:16-20:29", sun(41.8781, -87.6298, "America/Chicago", 2024, 6, 21));
        // This zone is offset from UTC by a half hour, which must carry through to the minutes of
        // the result.
        assertEquals("6:2-19:19", sun(19.076, 72.8777, "Asia/Kolkata", 2024, 6, 21));
        assertEquals("5:41-20:6", sun(-33.8688, 151.2093, "Australia/Sydney", 2024, 12, 21));
        // At this latitude, north of the Arctic Circle, the sun does not set in summer and does
        // not rise in winter. The expected results are the whole day from 0:0 to 24:0 and an empty
        // span from noon to noon.
        assertEquals("0:0-24:0", sun(69.6492, 18.9553, "Europe/Oslo", 2024, 6, 21));
        assertEquals("12:0-12:0", sun(69.6492, 18.9553, "Europe/Oslo", 2024, 12, 21));
        // 5.9999 hours is 5 hours and 59.994 minutes; the minutes round to 60 and the test expects
        // that to carry into 6:0 rather than show 5:60.
        assertEquals("6:0", clock(5.9999));
    }

    @Test
    public void fixStoresSunTimesAndTimeTickRecoloursOpenScreens() {
        // The sunset computed below uses Calendar.getInstance, which takes the default zone, so
        // the zone is set first to match the location.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        SmartCarDockSettingUtil util = new SmartCarDockSettingUtil(app);
        // With these arguments the home screen is expected to open in day colour, which the
        // assertion below checks before any fix.
        util.setDayNightTime(0, 0, 24, 0);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SmartCarDockMainActivity main = Robolectric.buildActivity(SmartCarDockMainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.title);
        assertEquals(util.mDayColor, title.getCurrentTextColor());

        Location chicago = at(41.8781, -87.6298);
        shadowOf(lm).simulateLocation(chicago);
        // Idling runs the location callback posted to the main looper, and that callback is what
        // stores the sunset.
        ShadowLooper.idleMainLooper();
        double sunset = new SunCalculator(chicago, "America/Chicago")
            .computeSunsetTime(90.8333, Calendar.getInstance());
        // The stored hour and minute are strings. They are matched against the same rounding
        // helpers applied to a sunset computed separately for today.
        SharedPreferences stored = app.getSharedPreferences("sun_set.txt", Context.MODE_PRIVATE);
        assertEquals(String.valueOf(SunCalculator.timeToHours(sunset)), stored.getString("key_sunset_hour", null));
        assertEquals(String.valueOf(SunCalculator.timeToMinutes(sunset)), stored.getString("key_sunset_minutes", null));

        // These arguments replace the window with one the next tick is expected to treat as night,
        // so the check does not depend on the real time of day.
        util.setDayNightTime(24, 0, 24, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
        // The tick must both broadcast the night-mode action and recolour the title and first tile
        // text of the home screen that is already open.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
            .anyMatch(i -> "com.motorola.smartcardock.nightmode".equals(i.getAction())));
        assertEquals(util.mNightColor, title.getCurrentTextColor());
        assertEquals(util.mNightColor, ((TextView) main.findViewById(R.id.button_textview1)).getCurrentTextColor());
    }

    /** Sets the default zone to Chicago and the clock to June 21, 2026 at the given hour. */
    private static void chicagoClock(int hour) {
        TimeZone chicago = TimeZone.getTimeZone("America/Chicago");
        TimeZone.setDefault(chicago);
        Calendar clock = new GregorianCalendar(chicago);
        clock.set(2026, Calendar.JUNE, 21, hour, 0, 0);
        SystemClock.setCurrentTimeMillis(clock.getTimeInMillis());
    }

    @Test
    public void nightAfterAFixRecoloursAScreenOpenedBeforeIt() {
        chicagoClock(12);
        SmartCarDockSettingUtil util = new SmartCarDockSettingUtil(app);
        util.setDayNightTime(0, 0, 24, 0);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SmartCarDockOtherAppsActivity apps = Robolectric.buildActivity(SmartCarDockOtherAppsActivity.class)
            .setup().get();
        // The home screen is started after the other-apps screen, so the other-apps screen already
        // exists when the fix arrives.
        Robolectric.buildActivity(SmartCarDockMainActivity.class).setup();
        shadowOf(lm).simulateLocation(at(41.8781, -87.6298));
        ShadowLooper.idleMainLooper();

        // 21:00 is after the Chicago summer sunset of about 20:29 taken from the fix, so the next
        // tick should turn the dock to night.
        chicagoClock(21);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
        assertEquals(util.mNightColor, ((TextView) apps.findViewById(R.id.title)).getCurrentTextColor());
    }

    @Test
    public void fixAfterSunsetTurnsTheDockToNight() {
        // At 22:00 the dock still opens in day colour. Only the fix, which gives a sunset near
        // 20:29, shows it is already night, and no tick is sent.
        chicagoClock(22);
        SmartCarDockSettingUtil util = new SmartCarDockSettingUtil(app);
        util.setDayNightTime(0, 0, 24, 0);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SmartCarDockMainActivity main = Robolectric.buildActivity(SmartCarDockMainActivity.class).setup().get();
        assertEquals(util.mDayColor, ((TextView) main.findViewById(R.id.title)).getCurrentTextColor());
        shadowOf(lm).simulateLocation(at(41.8781, -87.6298));
        ShadowLooper.idleMainLooper();
        assertEquals(util.mNightColor, ((TextView) main.findViewById(R.id.title)).getCurrentTextColor());
    }
}
