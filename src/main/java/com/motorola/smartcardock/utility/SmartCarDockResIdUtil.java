package com.motorola.smartcardock.utility;

import com.motorola.smartcardock.R;

/**
 * Maps a compass heading type (0 unknown, 1 north, then clockwise to 8 north-west) to its icon.
 */
public class SmartCarDockResIdUtil {
    /**
     * The index is the heading type, so the order must stay unknown, N, NE, E, SE, S, SW, W, NW.
     */
    private static final int[] HEADING_ICONS = {
        R.drawable.ic_nav, R.drawable.ic_nav_n, R.drawable.ic_nav_ne, R.drawable.ic_nav_e,
        R.drawable.ic_nav_se, R.drawable.ic_nav_s, R.drawable.ic_nav_sw, R.drawable.ic_nav_w,
        R.drawable.ic_nav_nw };

    /** Both display modes share one icon set; any type outside 1 to 8 gives the plain icon. */
    public static int getHeadingIconId(int headingType, boolean isDayMode) {
        // Any type below 0 or above 8 falls back to index 0.
        if (headingType < 0 || headingType >= HEADING_ICONS.length) {
            headingType = 0;
        }
        return HEADING_ICONS[headingType];
    }
}
