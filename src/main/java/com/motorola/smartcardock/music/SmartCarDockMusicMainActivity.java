/*
 * Runs the car dock's music home screen. onCreate reads the music source from mMusicUtils, folds
 * MUSIC_TW into MUSIC_ANDROID, and starts an app manager for six configurable buttons stored under
 * "musicSharedPref". It then inflates the day or night layout. Clicks on the status area open the
 * call screen during a call, or else the internet radio or local music screen, chosen by the
 * current playback type. A reset-all request only sets a flag, and the layout is rebuilt on the
 * next onResume.
 */
package com.motorola.smartcardock.music;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.main.SmartCarDockActivity;
import com.motorola.smartcardock.utility.SmartCarDockAppManager;
import com.motorola.smartcardock.utility.SmartCarDockCallUtil;

public class SmartCarDockMusicMainActivity extends SmartCarDockActivity {
    private static final String TAG = "SmartCarDockMusicMainActivity";
    private static final boolean DEBUG = true;
    

    /**
     * Passed in onCreate to setAppResourceInfo, together with the three resource-name prefixes
     * below.
     */
    static final int CARDOCK_MUSIC_TOTAL_APP_NUM = 6;

    static final String CARDOCK_MUSIC_BUTTON_RES_NAME = "music_app_layout";

    static final String CARDOCK_MUSIC_IMAGE_RES_NAME = "music_app_imageview";

    static final String CARDOCK_MUSIC_TEXT_RES_NAME = "button_textview";

    public final static String CARDOCK_MUSIC_SHAREDPREF = "musicSharedPref";

    /**
     * Holds a MusicSource ordinal read once in onCreate; a MUSIC_TW value is replaced there by
     * MUSIC_ANDROID's ordinal.
     */
    private int mMusicSource;

    private static final String mGoogleMusicPackage = "com.google.android.music";
    private static final String mGoogleMusicClass = "com.android.music.activitymanagement.TopLevelActivity";
	

    /**
     * Set true in onCreate, onResume and onRestoreInstanceState, and false in onPause,
     * onSaveInstanceState and onDestroy.
     */
    private boolean pipeKeys = true;
    
    // Alert warning message
    private AlertDialog mNoMusicFilesDialog = null;

    private SmartCarDockAppManager mAddAppManager = null;

	// need to update the layout
	protected boolean resetToDefault = false;	

	/**
	 * Action of the broadcast sent by stopInternetRadio; it names no target component.
	 */
	private static final String IR_STOP= "com.motorola.music.irstop";
    
    /**
     * Compared by ordinal with mMusicUtils.getPlayBackType(), so reordering the constants changes
     * which integer each one matches.
     */
    private static enum MediaPlaybackType {
        NONE,
        LOCAL_CONTENT,
        REMOTE_CONTENT,
        FM_RADIO,
        INTERNET_RADIO,
        DLNA_LOCAL,
        DLNA_REMOTE,
        TYPE_END
    }

    /**
     * Compared by ordinal with mMusicSource, so the declaration order must stay in line with the
     * values getMusicScource returns.
     */
    private static enum MusicSource {
        NONE,
        MUSIC_ANDROID,
        MUSIC_TW,
        MUSIC_CMP2,
		MUSIC_ANDROID2;
    }
        

	/**
	 * Acts only when the type is LOCAL_CONTENT (ordinal 1), and then calls startMusicService on
	 * mMusicUtils; for example, type 4 does nothing.
	 */
	private void stopLocalMusic (int playbackType) {
		if(playbackType == MediaPlaybackType.LOCAL_CONTENT.ordinal()) {
			mMusicUtils.startMusicService();
		}
	}

	/**
	 * Acts only for INTERNET_RADIO (ordinal 4), sending a broadcast with the IR_STOP action.
	 */
	private void stopInternetRadio (int playbackType) {
		if(playbackType == MediaPlaybackType.INTERNET_RADIO.ordinal()) {
			Intent i =  new Intent();
			i.setAction(IR_STOP);
			sendBroadcast(i);
		}
	}

    /**
     * Lets the base class apply the auto-mode change first, then refreshes the title and button
     * colors.
     */
    @Override
    protected void handleAutoModeUpdate(Intent msg) {
        Log.d(TAG, "handleAutoModeUpdate()");
        super.handleAutoModeUpdate(msg);
        refershLayoutTitle();
		setButtonTextColor();
    }	
	
	/**
	 * Shared listener that gives haptic feedback on every click. In the status area, an active
	 * call opens the call screen. Otherwise, when updates are allowed, internet radio playback
	 * opens the radio screen and local content opens the music screen; any other type does
	 * nothing.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            switch (v.getId()) {
                case R.id.status_hl_button:
                case R.id.callorplay_title_part1:
                case R.id.callorplay_title_part2:
                    if(DEBUG) Log.v(TAG, "Clicked music call status bar");
                    if(SmartCarDockCallUtil.isCallActive(getApplicationContext())) {
                        SmartCarDockCallUtil.showCallScreen(mContext);
                    }
                    else if(mMusicUtils.updateAllowed()) {
						if(mMusicUtils.getPlayBackType() == MediaPlaybackType.INTERNET_RADIO.ordinal()){
							launchIrActivity();
						}
						else if(mMusicUtils.getPlayBackType() == MediaPlaybackType.LOCAL_CONTENT.ordinal()){
							launchMusicActivity();
						}
                    }
                    break;
                case R.id.bluetooth_button:
                    mSettingUtil.handleClickBluetooth(mBluetoothButton,mHandler,MSG_SHOW_BT_SETTING,mIsDayMode);
                    break;
                case R.id.back_button:
                    finish();
                    break;
                case R.id.music_app_layout0:
                    Log.d(TAG, "mOnClickListener() music_app_layout0");
                    launchMusicActivity();
                    break;
                default :
                    if(DEBUG) Log.v(TAG, "onClickListener: hit default");
                    break;
            }
        }
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pipeKeys = true;
        super.onCreate(savedInstanceState);
        // Checked before the layout is built, so an incoming ring brings up the call screen at
        // once.
        showCallScreenIfRinging();
        mMusicSource = mMusicUtils.getMusicScource();
        Log.v(TAG, "Calling determineMusicSource, mMusicSource="+mMusicSource);
        // Example: a source of MUSIC_TW (2) becomes MUSIC_ANDROID (1), so later branches never see
        // 2.
        if(mMusicSource == MusicSource.MUSIC_TW.ordinal() ){
            mMusicSource = MusicSource.MUSIC_ANDROID.ordinal();
            Log.v(TAG, "reset mMusicSource="+mMusicSource);
        }
        Window window = getWindow();
        // Uses a 16-bit RGB_565 pixel format for the window surface.
        window.setFormat(android.graphics.PixelFormat.RGB_565);
        mAddAppManager = new SmartCarDockAppManager(this, mSettingUtil, CARDOCK_MUSIC_SHAREDPREF);
        mAddAppManager.setAppResourceInfo(CARDOCK_MUSIC_BUTTON_RES_NAME, CARDOCK_MUSIC_IMAGE_RES_NAME, CARDOCK_MUSIC_TEXT_RES_NAME,CARDOCK_MUSIC_TOTAL_APP_NUM);

		// The manager is configured and started before inflateLayout, which calls initAppViews on
		// it; onDestroy stops it.
		mAddAppManager.start();
	     
        mIsDayMode = mSettingUtil.checkCarDockDayMode();
        inflateLayout(mIsDayMode);
    }
    
    @Override
    public void onResume() {
        super.onResume();
		Log.d (TAG, "onResume() ");
        pipeKeys = true;
        // A pending reset rebuilds the whole layout; otherwise only the button text colors are
        // refreshed.
        if(resetToDefault) {
            inflateLayout (mIsDayMode);
            resetToDefault=false;
        } else {
			setButtonTextColor();
        }
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }
    
    @Override
    protected void onPause() {
        Log.d (TAG, "onPause() ");
        pipeKeys = false;
        super.onPause();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        pipeKeys = true;
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        pipeKeys = false;
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onDestroy() {
        pipeKeys = false;
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        
        // Dismissed so that the dialog does not outlive the activity's window.
        if (mNoMusicFilesDialog != null) {
            mNoMusicFilesDialog.dismiss();
            mNoMusicFilesDialog = null;
        }
        mAddAppManager.stop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }
    
    @Override
    protected void onActivityResult (int requestCode,
        int resultCode,
        Intent data) {
        Log.d(TAG, "onActivityResult()");
        // request codes of the app picker
        if(requestCode>=SmartCarDockAppManager.FIRST_APP_MANAGER_REQUEST_CODE
                && requestCode<=SmartCarDockAppManager.LAST_APP_MANAGER_REQUEST_CODE){
            mAddAppManager.onActivityPickerResult(requestCode,data);
        }
    }
    
    @Override
    protected void handleResetAll() {
        Log.d(TAG, "handleResetAll()");
        // The rebuild is deferred: onResume re-inflates the layout once it sees this flag.
        resetToDefault = true;
    }
    
    private void showToast(int resid) {
        Toast.makeText(mContext, getResources().getString(resid), Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        // Re-reads day mode and re-inflates the whole layout, so every view reference and app
        // button is rebuilt for the new configuration.
        mIsDayMode = mSettingUtil.checkCarDockDayMode();
        
        /** inflate the new layout */
        inflateLayout(mIsDayMode);
    }
    
    /**
     * Only logs package removals; a null action or any other action is ignored.
     */
    public static class AppPackageEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            Log.d(TAG, "AppPackageEventReceiver - onReceive()");
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    Log.d(TAG, "android.intent.action.PACKAGE_REMOVED received");
                }
            }
        }
    }
    

    /**
     * MUSIC_ANDROID2 (4) selects music_default_components and MUSIC_CMP2 (3) selects the cmp
     * array. Other sources set no default array before initAppViews runs.
     */
    public void initializeAppInfo() {
        Log.d (TAG, "initializeAppInfo() start");

		if(mMusicSource == MusicSource.MUSIC_ANDROID2.ordinal()) {
    	   mAddAppManager.setDefaultAppResId(R.array.music_default_components);
        } else if(mMusicSource == MusicSource.MUSIC_CMP2.ordinal()) {
    	   mAddAppManager.setDefaultAppResId(R.array.music_default_components_cmp);
        }
        mAddAppManager.initAppViews();
    }
    
    private void inflateLayout(boolean isDay) {
        Log.d(TAG, ">>>>inflateLayout()");
        mIsDayMode = isDay;
        // The content view must be set before initializeAppInfo and intiateTitleLayout, which work
        // on the views of this layout.
        setContentView(R.layout.sm_music_main);
        initializeAppInfo();
        
        intiateTitleLayout();
        mTitleText.setText(R.string.music);
		
		// Every pending callback and message is removed before the status refresh, so the
		// hasMessages(MSG_UPDATE_STATUS) check below is always false and updateMusicCallStatus()
		// always runs.
		mHandler.removeCallbacksAndMessages(null);

		if (!mHandler.hasMessages(MSG_UPDATE_STATUS)) {
			updateMusicCallStatus();
		}		
    }

    /**
     * Builds the dialog lazily once and reuses it, showing it only when it is not already visible.
     * OK starts an external music browser in a new task and logs any launch failure; Cancel just
     * closes the dialog.
     */
    private void showNoMusicFilesDialog() {
        
        if (mNoMusicFilesDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.choose_playlist);
            builder.setMessage(R.string.error_no_music_files);
            builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent launch_intent = new Intent(Intent.ACTION_MAIN);
                    launch_intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launch_intent.setClassName("com.motorola.motmusic", "com.motorola.motmusic.MotoMusicBrowserActivityGroup");
                    launch_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        mContext.startActivity(launch_intent);
                    }catch(Exception e) {
                        Log.d (TAG, "exception on launching activity" + e.toString());
                    }
                }
            });
            
            builder.setNegativeButton(mContext.getString(R.string.cancel), null);
            
            mNoMusicFilesDialog = builder.create();
        }
        
        if (!mNoMusicFilesDialog.isShowing()) {
            mNoMusicFilesDialog.show();
        }
    }
    
    /**
     * Checks run in this order. MUSIC_ANDROID2 launches the Google Music activity even during a
     * call. Otherwise an active call shows a toast. Otherwise available music starts the player
     * and then passes the playback type to stopInternetRadio. With no music, the no-files dialog
     * appears.
     */
    private void launchMusicActivity() {
    		
			if(mMusicSource == MusicSource.MUSIC_ANDROID2.ordinal()) {
    			startActivitySafely(mGoogleMusicPackage, mGoogleMusicClass);					
			} 
    		else if(SmartCarDockCallUtil.isCallActive(mContext)) {
            	showToast(R.string.music_disabled_during_active_voice_call);
    		}
			else if(mMusicUtils.isMusicAvailable()){
                Intent music_intent = new Intent();
        		music_intent.setAction(Intent.ACTION_VIEW);
        		ComponentName componentname;
        	    // The MUSIC_TW branch targets a component in another package. The else branch
        	    // opens this app's player and passes the source ordinal as "music_source".
        	    if (mMusicSource == MusicSource.MUSIC_TW.ordinal()) {
                    componentname = new ComponentName(
                        "com.motorola.cmp",
                        "com.motorola.cmp.player.CarDockMusicPlayerActivity" );
                } else {
                    componentname = new ComponentName(
                            "com.motorola.smartcardock",
                            "com.motorola.smartcardock.music.SmartCarDockMusicActivity" );
                    music_intent.putExtra("music_source",mMusicSource);
                }
           		music_intent.setComponent(componentname);
            	try{
                    startActivity(music_intent);
            	}catch(Exception e){
                    Log.d (TAG, "exception on launching moto music" + e.toString());
            	}
				// The playback type is read after the player launch is attempted, so radio is told
				// to stop even if startActivity threw.
				int playbackType = mMusicUtils.getPlayBackType();
				stopInternetRadio(playbackType);
		}
		else{
            showNoMusicFilesDialog();
        }
    }

    /**
     * An active call blocks the radio screen with a toast. Otherwise the radio activity starts
     * with the source extra, and, if music is playing, the playback type goes to stopLocalMusic.
     */
    private void launchIrActivity() {
		if(SmartCarDockCallUtil.isCallActive(mContext)) {
			showToast(R.string.ir_disabled_during_active_voice_call);
		} 
		else {
			Intent ir_intent = new Intent();
			ir_intent.setAction(Intent.ACTION_VIEW);
			ComponentName componentname = new ComponentName(
        					"com.motorola.smartcardock",
        					"com.motorola.smartcardock.music.SmartCarDockIrActivity" );
			ir_intent.putExtra("music_source",mMusicSource);
			ir_intent.setComponent(componentname);
        	startActivitySafely(mContext,ir_intent);
		
    		if (mMusicUtils.isPlaying()) {
    			int playbackType = mMusicUtils.getPlayBackType();
    			stopLocalMusic(playbackType);
    		}
        }
    }	

    /**
     * Only CALL_STATE_RINGING opens the call screen; idle and off-hook states leave the music
     * screen showing.
     */
    private void showCallScreenIfRinging() {
        TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tMgr.getCallState() == TelephonyManager.CALL_STATE_RINGING){
             SmartCarDockCallUtil.showCallScreen(mContext);
        }
    }
}
