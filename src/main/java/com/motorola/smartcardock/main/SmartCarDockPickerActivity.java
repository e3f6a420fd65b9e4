/*
 * Each time this activity resumes, it starts SmartCarDockMainActivity in a new task with the
 * car-dock state extra, then finishes, acting only as a pass-through.
 */
package com.motorola.smartcardock.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Forwards to SmartCarDockMainActivity in the car-docked state and finishes.
 */
public class SmartCarDockPickerActivity extends Activity {

    private static final boolean DEBUG = true;
    private static final String TAG = "SmartCarDockPickerActivity";

    static final int DOCKED_CAR = 2;

    public Context mContext = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (DEBUG)
            Log.d(TAG, "onResume() ");
        super.onResume();

        Intent carDockIntent = new Intent( Intent.ACTION_MAIN);
        carDockIntent.setClass(this, SmartCarDockMainActivity.class);
        // Sends DOCKED_CAR, which is 2, under the key dock_state, so the key and value must match
        // what the main activity reads.
        carDockIntent.putExtra("dock_state", DOCKED_CAR);
        carDockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(carDockIntent);
        // Finishing right after the launch keeps this activity off the back stack.
        finish();
    }


}
