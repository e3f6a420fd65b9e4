package com.motorola.smartcardock.utility;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Process-wide helpers: the dock launch flag, the screen wakelock while charging, leaving the car
 * dock for the normal home screen, and dropping view drawables on destroy.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";

    /** Set when the car dock started the app, cleared on undock. */
    private static volatile boolean sLaunchedByHD = false;

    /**
     * Created once by updateWakelock and reused for the rest of the process.
     */
    private static PowerManager.WakeLock sWakeLock = null;

    public static boolean isLaunchedByHD() {
        return sLaunchedByHD;
    }

    public static void setLaunchedByHD(boolean launchedByHD) {
        sLaunchedByHD = launchedByHD;
    }

    /**
     * Keeps the screen on while the battery intent reports a power source, and lets it go when
     * unplugged. A null intent changes nothing.
     */
    public static synchronized void updateWakelock(Context context, Intent batteryIntent) {
        if (batteryIntent == null) {
            return;
        }
        // Any non-zero power source, such as AC, USB or wireless, counts as plugged.
        boolean plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        if (sWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The lock keeps the screen bright. ON_AFTER_RELEASE keeps it on a little after
            // release instead of letting it go dark at once.
            sWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, TAG);
            // One release undoes all acquires; the isHeld checks below keep it to at most one
            // acquire anyway.
            sWakeLock.setReferenceCounted(false);
        }
        if (plugged && !sWakeLock.isHeld()) {
            sWakeLock.acquire();
        } else if (!plugged && sWakeLock.isHeld()) {
            sWakeLock.release();
        }
    }

    /** Leaves the car dock screens for the normal home screen. */
    public static void launchHomeScreen(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(home);
        } catch (Exception e) {
            Log.d(TAG, "exception on launching home " + e.toString());
        }
    }

    /** Drops the backgrounds and images of a view tree so their bitmaps can be freed. */
    public static void nullViewDrawablesRecursive(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are cleared first, then the view itself.
                nullViewDrawablesRecursive(group.getChildAt(i));
            }
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
    }
}
