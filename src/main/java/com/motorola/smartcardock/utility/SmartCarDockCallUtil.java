package com.motorola.smartcardock.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Call state of the phone, the in-call screen, and the number of the current call that
 * SmartCarDockCallReceiver keeps.
 */
public class SmartCarDockCallUtil {
    private static final String TAG = "SmartCarDockCallUtil";
    private static final String CALL_PREFERENCES = "cardock_call";
    private static final String CURRENT_CALL_NUMBER = "current_call_number";

    /** True while a call is dialing, active or on hold; a ringing call does not count. */
    public static boolean isCallActive(Context context) {
        // Off-hook covers dialing, active and held calls.
        return getCallState(context) == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    public static boolean isCallRinging(Context context) {
        return getCallState(context) == TelephonyManager.CALL_STATE_RINGING;
    }

    private static int getCallState(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getCallState();
        } catch (SecurityException e) {
            // Without the phone state permission the call state reads as idle, so no call is ever
            // shown.
            Log.d(TAG, "no phone state permission");
            return TelephonyManager.CALL_STATE_IDLE;
        }
    }

    /** Brings the in-call screen to the front; it does nothing when there is no call. */
    public static void showCallScreen(Context context) {
        try {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            // false asks for the in-call screen without the dial pad.
            tm.showInCallScreen(false);
        } catch (Exception e) {
            Log.d(TAG, "exception on showing the call screen " + e.toString());
        }
    }

    /** The contact name of the current call's number, or null when there is none. */
    public static String getCurrentCallName(Context context) {
        return getContactName(context, getCurrentCallNumberPreference(context));
    }

    /** The name of the contact that has this phone number, or null when none has it. */
    public static String getContactName(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // Encoded so characters such as '+' or '#' stay part of the number in the path.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // A null cursor is allowed: try-with-resources skips closing it, and the check below
        // covers it.
        try (Cursor c = context.getContentResolver().query(uri,
                new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                // When several contacts share the number, the first row wins.
                return c.getString(0);
            }
        } catch (Exception e) {
            Log.d(TAG, "contact lookup failed " + e.toString());
        }
        return null;
    }

    /** Stores the number; null clears it. */
    public static void setCurrentCallNumberPreference(Context context, String number) {
        // putString with null removes the key. apply writes to disk later, but the in-memory value
        // changes at once.
        context.getSharedPreferences(CALL_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(CURRENT_CALL_NUMBER, number).apply();
    }

    public static String getCurrentCallNumberPreference(Context context) {
        return context.getSharedPreferences(CALL_PREFERENCES, Context.MODE_PRIVATE)
                .getString(CURRENT_CALL_NUMBER, null);
    }
}
