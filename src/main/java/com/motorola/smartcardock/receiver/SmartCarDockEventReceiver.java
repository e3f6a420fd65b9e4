/*
 * Turns dock broadcasts into app state. Docking in a car sets the launched-by flag and starts
 * SmartCarDockMainActivity, undocking clears the flag and cancels the app's notification, and desk
 * docking is ignored. A separate launcher action starts the same activity, without the dock extra
 * and without touching the flag.
 */
package com.motorola.smartcardock.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.main.SmartCarDockMainActivity;
import com.motorola.smartcardock.utility.AppUtils;

public class SmartCarDockEventReceiver extends BroadcastReceiver {

    /**
     * Dock state constants
     */
    static final int DOCKED_NONE = Intent.EXTRA_DOCK_STATE_UNDOCKED;
    /**
     * Mirrors the Intent dock-state values so they can serve as case labels.
     */
    static final int DOCKED_DESK = Intent.EXTRA_DOCK_STATE_DESK;
    static final int DOCKED_CAR  = Intent.EXTRA_DOCK_STATE_CAR;

    private static final String TAG = SmartCarDockEventReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "DockEventReceiver - onReceive()");
        NotificationManager mCarDockNotificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(Intent.ACTION_DOCK_EVENT)) {
                // A dock intent without a state extra is treated as undocking.
                switch (intent.getIntExtra(Intent.EXTRA_DOCK_STATE, DOCKED_NONE)) {
                    case DOCKED_NONE: {
                        AppUtils.setLaunchedByHD(false);
                        // The notification id is the integer id of the sm_app_name string
                        // resource, so the code that posts it must use the same id.
                        mCarDockNotificationMgr.cancel(R.string.sm_app_name);
                        break;
                    }

                    case DOCKED_DESK: {
                        // We are interested only in Car dock
                        break;
                    }

                    case DOCKED_CAR: {
                        Log.d(TAG, "DOCKED_CAR intent received. ");
                        AppUtils.setLaunchedByHD(true);
                        Intent iMainIntent = new Intent(Intent.ACTION_MAIN);
                        iMainIntent.setClass(context, SmartCarDockMainActivity.class);
                        // Tells the activity a car dock started it; the launcher path below leaves
                        // this extra out.
                        iMainIntent.putExtra("dock_state", DOCKED_CAR);
                        // A receiver's context is not an activity, so starting an activity from it
                        // needs FLAG_ACTIVITY_NEW_TASK.
                        iMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(iMainIntent);
                        break;
                    }
                }
            } else if (action.equals("com.motorola.smartcardock.LAUNCHER")) {
                // Launch the main activity
                Intent iMainIntent = new Intent(Intent.ACTION_MAIN);
                // Started without changing the launched-by flag.
                iMainIntent.setClass(context, SmartCarDockMainActivity.class);
                iMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(iMainIntent);
            }
    }
}
