/*
 * Tracks whether a Bluetooth headset is connected, using headset connection-state broadcasts, in a
 * static flag that isBluetoothOn reads from anywhere in the process. Each such broadcast is passed
 * on as an ordered BLUETOOTH_STATE broadcast.
 */
package com.motorola.smartcardock.receiver;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SmartCarDockBluetoothReceiver extends BroadcastReceiver {
    public static final String BLUETOOTH_STATE = "com.motorola.smartcardock.BLUETOOTH_STATE";
    private static final String TAG = "SmartCarDockBluetoothReceiver";
    private static boolean mBluetoothOn = false;

    @Override
    public void onReceive(Context context, Intent intent) {
	Log.d(TAG, "Received intent " + intent);
	if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
	    // A missing state extra counts as disconnected, so the flag turns off.
	    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,BluetoothProfile.STATE_DISCONNECTED);
	    Log.d(TAG, "ACTION_AUDIO_STATE_CHANGED" + state);

	    //Bluetooth counts as on only while the headset is connected
	    setBluetoothState(state == BluetoothProfile.STATE_CONNECTED);

	    Log.d(TAG, "bluetooth is on = " + isBluetoothOn());
	    sendBluetoothState(context);
	}


    }
    public static boolean isBluetoothOn() {
	Log.d(TAG, "isBluetoothOn = " + mBluetoothOn);
	return mBluetoothOn;
    }

    private static void setBluetoothState(boolean bVal) {
	Log.d(TAG, "setBluetoothState:bVal" + bVal);
	mBluetoothOn = bVal;
    }

    void sendBluetoothState(Context c) {
	Log.d(TAG, "sendBluetoothState");
	Intent send_intent = new Intent(BLUETOOTH_STATE);
	// Sent for every connection-state broadcast, including the connecting and disconnecting
	// states, which set the flag to false; no receiver permission is required.
	c.sendOrderedBroadcast(send_intent, null);
    }

}
