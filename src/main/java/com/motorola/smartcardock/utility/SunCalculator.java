package com.motorola.smartcardock.utility;

import android.location.Location;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Sunrise and sunset of a date at a location, as local clock hours (0 to 24, daylight saving
 * included) in the given time zone, after the almanac method of the US Naval Observatory.
 */
public class SunCalculator {
    private final double mLatitude;
    private final double mLongitude;
    private final TimeZone mTimeZone;

    public SunCalculator(Location location, String timeZoneId) {
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        // An unknown id gives the GMT zone rather than an error.
        mTimeZone = TimeZone.getTimeZone(timeZoneId);
    }

    public double computeSunriseTime(double zenith, Calendar date) {
        return computeTime(zenith, date, true);
    }

    public double computeSunsetTime(double zenith, Calendar date) {
        return computeTime(zenith, date, false);
    }

    /** Whole hours of a time, carried up when its minutes round to 60. */
    public static int timeToHours(double time) {
        int hours = (int) Math.floor(time);
        // For example, 6.999 has 59.94 minutes, which round to 60, so the hours become 7.
        return Math.round((time - hours) * 60) == 60 ? hours + 1 : hours;
    }

    /** Minutes past the hour of a time, rounded; 60 becomes 0 as the hour carries. */
    public static int timeToMinutes(double time) {
        // For example, 6.999 gives 0 here and 7 from timeToHours, so the time reads 7:00.
        int minutes = (int) Math.round((time - Math.floor(time)) * 60);
        return minutes == 60 ? 0 : minutes;
    }

    /**
     * Where the sun never sets that day, sunrise is 0 and sunset 24 (day all day); where it never
     * rises, both are 12 (night all day).
     */
    private double computeTime(double zenith, Calendar date, boolean sunrise) {
        Calendar local = Calendar.getInstance(mTimeZone);
        // The day of year is taken in the target zone, which can differ from the zone of the given
        // calendar.
        local.setTimeInMillis(date.getTimeInMillis());
        int dayOfYear = local.get(Calendar.DAY_OF_YEAR);
        // There are 15 degrees of longitude per hour; for example, longitude -75 gives -5.
        double lngHour = mLongitude / 15;
        // Rough event time: 6 am for sunrise and 6 pm for sunset, shifted by the longitude.
        double t = dayOfYear + ((sunrise ? 6 : 18) - lngHour) / 24;
        double meanAnomaly = 0.9856 * t - 3.289;
        double trueLongitude = normalize(meanAnomaly + 1.916 * sin(meanAnomaly)
                + 0.020 * sin(2 * meanAnomaly) + 282.634, 360);
        double rightAscension = normalize(Math.toDegrees(
                Math.atan(0.91764 * Math.tan(Math.toRadians(trueLongitude)))), 360);
        // atan returns -90 to 90 degrees; this moves the right ascension into the same quadrant as
        // the true longitude.
        rightAscension += Math.floor(trueLongitude / 90) * 90 - Math.floor(rightAscension / 90) * 90;
        rightAscension /= 15;
        double sinDec = 0.39782 * sin(trueLongitude);
        double cosDec = Math.cos(Math.asin(sinDec));
        // Outside -1 to 1, the sun does not reach this zenith that day.
        double cosH = (Math.cos(Math.toRadians(zenith)) - sinDec * sin(mLatitude))
                / (cosDec * Math.cos(Math.toRadians(mLatitude)));
        if (cosH < -1) {
            return sunrise ? 0 : 24;
        }
        if (cosH > 1) {
            return 12;
        }
        double hourAngle = Math.toDegrees(Math.acos(cosH));
        // Sunrise takes the morning side of the hour angle.
        hourAngle = (sunrise ? 360 - hourAngle : hourAngle) / 15;
        double localMeanTime = hourAngle + rightAscension - 0.06571 * t - 6.622;
        double universalTime = normalize(localMeanTime - lngHour, 24);
        // The offset at that instant, daylight saving included; there are 3600000 ms per hour.
        double offsetHours = mTimeZone.getOffset(date.getTimeInMillis()) / 3600000.0;
        // Keeps the result within 0 to 24; for example, 23 UT plus 2 hours gives 1.
        return normalize(universalTime + offsetHours, 24);
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double normalize(double value, double range) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, and adding range gives
        // 330.
        double result = value % range;
        return result < 0 ? result + range : result;
    }
}
