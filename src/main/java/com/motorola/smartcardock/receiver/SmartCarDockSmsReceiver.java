/*
 * Opens the SMS notification screen for a newly stored text message, but only when all of these
 * hold: no call is active, no listed navigation service is running, whetherDisableTTS returns
 * false, vehicle mode or car UI mode is on, and no SMS notification is already showing. onReceive
 * records whether music was playing, keeps the intent and context in fields, and posts a message
 * delayed by 5000 ms. The handler then reads those fields and starts SmartCarDockSmsNotification
 * with the original intent plus the music flag.
 */
package com.motorola.smartcardock.receiver;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.motorola.smartcardock.sms.SmartCarDockSmsNotification;
import com.motorola.smartcardock.utility.SmartCarDockCallUtil;
import com.motorola.smartcardock.utility.SmartCarDockMusicUtils;
import com.motorola.smartcardock.utility.SmartCarDockSettingUtil;

import java.util.List;

public class SmartCarDockSmsReceiver extends BroadcastReceiver {

    private static final boolean DEBUG = true;
    private static final String TAG = SmartCarDockSmsReceiver.class.getSimpleName();
    private static final String SMS_BODY_RECV_ACTION =
        "android.provider.Telephony.SMS_RECEIVED";
    private static final String SMS_BODY_RECV_STORED_ACTION =
        "android.provider.Telephony.SMS_RECEIVED_STORED";
    /**
     * Written as octal 000, which is 0; the handler does not read the message code.
     */
    private static final int SMS_START_ACTIVITY = 000;

    /**
     * Set by onReceive and read only when the delayed message runs, so the handler launches
     * whatever intent and context are stored at that moment.
     */
    private Intent sms_intent = null;
    private Context cxt = null;
    private SmartCarDockMusicUtils mMusicUtils = null;
    private boolean isMusicPaused = false;
    private AudioManager mAudioManager = null;
    private SmartCarDockSettingUtil mSettingUtil = null;
    private UiModeManager mUiModeManager = null;

    /**
     * Created with the no-argument constructor, so messages run on the Looper of the thread that
     * creates this receiver.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(!isOtherMusicActive()) {
            }
            Log.d(TAG, "Starting SMS notification Activity");

            sms_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Passes on whether music was active when the message arrived.
            sms_intent.putExtra("com.motorola.smartcardock.playing", isMusicPaused);
            //target the SMS notification activity
            sms_intent.setComponent(new ComponentName
            ("com.motorola.smartcardock","com.motorola.smartcardock.sms.SmartCarDockSmsNotification"));

            // A launch failure is logged and dropped, with nothing retried.
            try {
                cxt.startActivity(sms_intent);
            } catch (Exception e) {
                Log.d(TAG, "exception on launching moto music" + e.toString());
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        // The service handles and helpers are rebuilt on every broadcast.
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mMusicUtils = new SmartCarDockMusicUtils(context.getApplicationContext());
        mSettingUtil = new SmartCarDockSettingUtil(context.getApplicationContext());
        mUiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

        // Every condition must hold; the car test passes if either vehicle mode is running or the
        // UI mode type is car.
        if ((((!SmartCarDockCallUtil.isCallActive(context)) && (!isNavigationrunning(context)))
             && (!mSettingUtil.whetherDisableTTS()))
             && ((mSettingUtil.isVehicleModeRunning())||
                 (mUiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR))
             && (!SmartCarDockSmsNotification.isSmsNotioficationActive())) {
            //check for SMS receive action to process

            if (SMS_BODY_RECV_STORED_ACTION.equals(intent.getAction())) {

                // Checked when the message arrives, five seconds before the screen opens, so later
                // changes in playback are not seen.
                if(mAudioManager.isMusicActive()) {
                    isMusicPaused = true;
                } else {
                    isMusicPaused = false;
                }

                Log.d(TAG, "Received SMS intent");

                sms_intent = intent;
                cxt = context;
                int ring_mode = mAudioManager.getRingerMode();
                if ((ring_mode == AudioManager.RINGER_MODE_SILENT)
                        || (ring_mode == AudioManager.RINGER_MODE_VIBRATE)) {
                    // Both ringer branches wait the same 5000 ms before the notification screen
                    // opens.
                    mHandler.sendEmptyMessageDelayed(SMS_START_ACTIVITY, 5000);
                } else {
                    mHandler.sendEmptyMessageDelayed(SMS_START_ACTIVITY, 5000);
                }
            }
        } else {
            Log.d(TAG, "receive SMS but not in CarDock mode" +
                    " or we are in Active call or we are in Navigation");
        }
    }

    private boolean isNavigationrunning(Context mContext) {
        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists every running service with no cap.
        List<ActivityManager.RunningServiceInfo> info = am.getRunningServices(Integer.MAX_VALUE);
        String serviceName = "com.google.android.maps.driveabout.app.NavigationService";
        String pkgName = "com.google.android.apps.maps";
        String brutPkgName = "brut.googlemaps";
        if (info != null) {
            for(int i=0;i<info.size();i++ ) {
                // Counts as running only when this exact service class runs under one of the two
                // package names.
                if (serviceName.equals(info.get(i).service.getClassName())) {
                    if (pkgName.equals(info.get(i).service.getPackageName())) {
                        return true;
                    } else if (brutPkgName.equals(info.get(i).service.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when the audio system reports music playing but this app's music helper is not, meaning
     * another player holds the audio.
     */
    private boolean isOtherMusicActive() {
	boolean ret = false;
	if (!(mMusicUtils.isPlaying()) && mAudioManager.isMusicActive()) {
	    ret = true;
	}
	return ret;
    }
}
