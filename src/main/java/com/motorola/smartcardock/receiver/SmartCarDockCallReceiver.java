/*
 * Keeps the number of the current call in a preference through SmartCarDockCallUtil. A ringing
 * state stores the caller's number, a new outgoing call stores the dialed number, and the idle
 * state clears it; off-hook only logs the stored value.
 */
package com.motorola.smartcardock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.smartcardock.utility.SmartCarDockCallUtil;

public class SmartCarDockCallReceiver extends BroadcastReceiver {

    private static final String TAG = "SmartCarDockCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        String voicecallNumber;

        // The two action checks are independent, so each intent is matched against both.
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            String pState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            Log.d(TAG, "BroadcastReceiver - call state = " + pState);

            if (pState != null) {
                if (pState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    // Get the number that we are getting a call from
                    voicecallNumber = intent
                            .getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    // If the incoming number extra is absent, null is stored.
                    SmartCarDockCallUtil.setCurrentCallNumberPreference(context, voicecallNumber);
                    Log.d(TAG, "BroadcastReceiver - RINGING. incoming number = "
                            + voicecallNumber);
                } else if (pState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    Log.d(TAG, "BroadcastReceiver - OFFHOOK. current call number = "
                            + SmartCarDockCallUtil.getCurrentCallNumberPreference(context));
                } else if (pState.equals("WAITING")) {
                    Log.d(TAG, "BroadcastReceiver - WAITING.");
                } else {
                    // Any other state, idle included, clears the stored number to null.
                    Log.d(TAG, "BroadcastReceiver - IDLE.");
                    SmartCarDockCallUtil.setCurrentCallNumberPreference(context, null);
                }
            }
        }
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            // Overwrites any number stored from an earlier ringing state.
            voicecallNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            SmartCarDockCallUtil.setCurrentCallNumberPreference(context, voicecallNumber);
            Log.d(TAG, "New outgoing call to number = " + voicecallNumber);
        }
    }
}
