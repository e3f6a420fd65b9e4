/*
 * Runs the car-dock internet radio screen: five favorite station slots, a play/stop button, and a
 * status panel that shows the playing track or the current caller. Slot data lives in shared
 * preferences, and background tasks check it against the music provider's internet radio table.
 * Playback is driven by broadcasts to the music service, and its replies come back through
 * mStatusListener, which is registered only between onStart and onStop. mPlayingFavorite,
 * mWhichFavorite, the updateFavorite flag and the mPd progress dialog are shared by the click
 * handlers, the async tasks, the phone state listener and the receiver, all on the UI thread.
 */
package com.motorola.smartcardock.music;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.main.SmartCarDockActivity;
import com.motorola.smartcardock.utility.SmartCarDockCallUtil;

/**
 *  Smart Car Dock Internet Radio Activity
 */
@SuppressWarnings("deprecation")
public class SmartCarDockIrActivity extends SmartCarDockActivity implements View.OnClickListener, View.OnLongClickListener{

    private static final String TAG = "SmartCardockIrActivity";
    /**
     * Turns most debug logging on or off; a few Log calls below ignore it and always log.
     */
    private static boolean DEBUG = true;

    /**
     * mHandler answers QUIT with a dialog that cannot be cancelled and whose button finishes the
     * activity.
     */
    private static final int QUIT = 0;

    /**
     * Message codes handled by mHandler; INITIALIZE_UI is posted from initializeUI, and
     * SHOW_BT_SETTING is handed to the setting utility together with mHandler.
     */
    private static final int TRACK_ANIMATION= 1;
    private static final int INITIALIZE_UI = 2;
    private static final int SHOW_BT_SETTING = 3;
    /**
     * Broadcast actions that mStatusListener listens for, all added to the filter in onStart.
     */
    private static final String IR_INVALID_STATION_URL = "com.android.music.irinvalidstationurl";

    private static final String MUSIC_PLAYBACK_COMPLETE = "com.android.music.playbackcomplete";
    private static final String MUSIC_META_CHANGED = "com.android.music.metachanged";
    private static final String  IR_META_CHANGED = "com.android.music.irmetachanged";
    private static final String  PLAYSTATE_CHANGED = "com.android.music.playstatechanged";

    private ImageButton mBluetoothButton = null;

    /**
     * Parallel arrays indexed by slot 0 to 4, bound again by inflateLayout each time the content
     * view is replaced; their length has to match NUM_OF_FAVORITES.
     */
    private FrameLayout[] mFavButton = {null,null,null,null,null};
    private ToggleButton[] mFavToggle = {null,null,null,null,null};
    private TextView[] mFavText = {null,null,null,null,null};
    private ImageView[] mFavImage = {null,null,null,null,null};

    private TextView mTrackName = null;
    private TextView mArtistName = null;
    private LinearLayout mMusicCallStatusView = null;

    private ImageButton mBackButton;
    private TextView mPlayStopText;
    private ImageView mPauseView;
    private TextView mTitle;
    private ImageView mPlayIcon;
    private HorizontalScrollView scrollView;
    private LinearLayout mPauseButton;
    private RelativeLayout mCallOrMusicLayout;


    /**
     * Theme currently applied; onResume compares it with the day-mode setting to decide whether to
     * inflate again, and inflateLayout also rewrites it.
     */
    private boolean isDay = true;

    private String mCurrentCallName = null;



    /**
     * The dialog most recently made by showProgress, or null; pickFavoriteStation reads
     * isShowing() on it to tell whether the user has already cancelled the wait.
     */
    private ProgressDialog mPd = null;
    private SmartCarDockFavoriteAdapter mAdapter = null;

    private ContentResolver mCr = null;

    /**
     * Slot that the station picker will write to; click and long click set it before the picker
     * task starts.
     */
    private int mWhichFavorite = -1;
    /**
     * Slot whose toggle is checked as playing, or -1 for none.
     */
    private int mPlayingFavorite = -1;

    /**
     * Set when a start has been asked for; the next PLAYSTATE_CHANGED seen while radio is playing
     * clears it, refreshes the UI and dismisses the progress dialog, just once.
     */
    private boolean updateFavorite = false;

    private Toast mToast;

    /**
     * Extra key that carries the station URL in the IR_GETPLAYLIST broadcast.
     */
    private static final String IR_STAION_URL_STRING_KEY = "ir_url_key";

    private final static String IR_START = "com.motorola.music.irstart";
    private final static String IR_STOP = "com.motorola.music.irstop";
    private final static String IR_PLAYLIST_EMPTY = "com.android.music.irplaylistempty";
    private final static String IR_GETPLAYLIST = "com.motorola.music.irgetplaylist";


    /**
     * Column names in the internet radio provider; the same strings are the keys of the station
     * Bundles passed to setIradioFavoriteStationInfo.
     */
    private final static String IRADIO_ID = "station_id";
    private final static String IRADIO_NAME = "name";
    private final static String IRADIO_DESC = "desc";
    private final static String IRADIO_STATION_BITRATE = "bitRate";
    private final static String IRADIO_URL = "station_url";

    /**
     * Preference keys for each slot, indexed by slot number; a stored value of "-1", which is also
     * the default when the key is unset, marks the slot as empty.
     */
    private static final String[] IRADIO_FAVORITE_STATION_ID = {"station_id1", "station_id2", "station_id3", "station_id4",
                                                            "station_id5"};
    private static final String[] IRADIO_FAVORITE_STATION_NAME = {"station_name1", "station_name2", "station_name3","station_name4",
                                                            "station_name5"};
    private static final String[] IRADIO_FAVORITE_STATION_DESC = {"station_desc1", "station_desc2", "station_desc3", "station_desc4",
                                                            "station_desc5"};
    private static final String[] IRADIO_FAVORITE_STATION_URL = {"station_url1", "station_url2", "station_url3", "station_url4",
                                                            "station_url5"};


    private static final Uri IRARIO_CONTENT_URI = Uri.parse("content://com.motorola.motmusic/internetradio");

    /**
     * Passed as the mode to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE.
     */
    private static final int MODE_IRADIO = 0;

    /**
     * Milliseconds to wait after the status text changes before the marquee animation starts.
     */
    private static final int MARQUEE_ANIMATION_DELAY = 1000;

    private static final int NUM_OF_FAVORITES = 5;

    /**
     * repeat mode normal (no repeat)
     */
    public static final int REPEAT_NONE = 0;
    /**
     * repeat current
     */
    public static final int REPEAT_CURRENT = 1;
    /**
     * repeat all
     */
    public static final int REPEAT_ALL = 2;

    /**
     * no shuffle
     */
    public static final int SHUFFLE_NONE = 0;
    /**
     * normal shuffle
     */
    public static final int SHUFFLE_NORMAL = 1;


    /**
     * Registered in onCreate and removed in onDestroy, so call-state changes are seen even while
     * the screen is stopped.
     */
    private CarDockPhoneStateListener mPhoneStateListener;


    /**
     * After the base class has handled the mode change, the title and button text colors are drawn
     * again for the new mode.
     */
    @Override
    protected void handleAutoModeUpdate(Intent intent) {
        if (DEBUG) Log.d(TAG, "handleAutoModeUpdate()");
        super.handleAutoModeUpdate(intent);
        refershLayoutTitle();
        setButtonTextColor();
    }


    /**
     * The layout is inflated before the phone listener is registered, because the listener's
     * callback reads views such as mPauseButton and the favorite buttons.
     */
    @Override
    public void onCreate(Bundle icicle) {

        if (DEBUG) Log.d("CarDockIRadioActivity","onCreate()");

        super.onCreate(icicle);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Window features have to be requested before any content is added, which is why this
        // comes before inflateLayout calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFormat(PixelFormat.RGB_565);

        inflateLayout();

        mCr = getContentResolver();

        mPhoneStateListener = new CarDockPhoneStateListener();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * The status receiver is registered here and removed in onStop, so playback broadcasts are
     * handled only while the screen is visible.
     */
    @Override
    public void onStart(){
        if (DEBUG) Log.d("CarDockIRadioActivity","onStart paused =false");

        super.onStart();

        IntentFilter f = new IntentFilter();
        f.addAction(MUSIC_META_CHANGED);
        f.addAction(MUSIC_PLAYBACK_COMPLETE);
        f.addAction(IR_META_CHANGED);
        f.addAction(IR_INVALID_STATION_URL);
        f.addAction(PLAYSTATE_CHANGED);
        f.addAction(IR_PLAYLIST_EMPTY);
        registerReceiver(mStatusListener, new IntentFilter(f));

    }


    /**
     * The layout is inflated again only when the day-mode setting differs from isDay; favorites
     * and status are refreshed on every resume.
     */
    @Override
    public void onResume(){

        super.onResume();

        // For example, leaving in day mode and resuming at night finds isDay true and the check
        // false, so isDay becomes false and the views are rebuilt.
        if (true == mSettingUtil.checkCarDockDayMode()) {
            if (!isDay){
                isDay = true;
                inflateLayout();
            }
        } else {
            if (isDay){
                isDay = false;
                inflateLayout();
            }
        }

        initializeUI();
    }



    /**
     * The playing slot and the pending-start flag are reset here; on resume, INITIALIZE_UI works
     * the playing slot out again from the station name.
     */
    @Override
    public void onPause(){

        if (DEBUG) Log.d("CarDockIRadioActivity","onPause");

        mPlayingFavorite = -1;

        updateFavorite = false;

        mSettingUtil.dismissAddAppDlg();

        super.onPause();

    }


    @Override
    public void onStop(){

        if (DEBUG) Log.d("CarDockIRadioActivity","onStop paused =true");

        unregisterReceiver(mStatusListener);

        super.onStop();

    }


    /**
     * Stops call-state callbacks and clears FLAG_DISMISS_KEYGUARD from the window before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        // The base class unregisters its own receivers in super.onDestroy.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /**
     * Only stores the intent so that getIntent() returns it; nothing on screen is refreshed.
     */
    @Override
    public void onNewIntent(Intent intent) {

            setIntent(intent);
    }



    /**
     * The whole view tree is rebuilt, so the slots are reloaded behind a progress dialog whose
     * cancel finishes the activity. The task's onPostExecute runs on the UI thread only after this
     * method returns, so the new dialog exists before the task dismisses it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {


        super.onConfigurationChanged(newConfig);

        if (DEBUG) Log.d(TAG, "onConfigurationChanged");

        inflateLayout();
        new updateFavorite().execute();
        clearProgress();
        showProgress();
        mPd.setOnCancelListener
        (
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog){
                        finish();
                    }
                }
        );

        // With radio playing, the status shows its metadata and the playing slot is looked up;
        // otherwise the idle status is drawn.
        if (mMusicUtils.isInternetRadioPlaying()) {
            updateMetaDataUi(true);
            new updateCurrentPlayingFavorite().execute();
        } else {
            updateMetaDataUi(false);
        }
        return;
    }



    /**
     * Starts the screen's refresh: metadata follows 500 ms later through INITIALIZE_UI, while the
     * updateFavorite task checks the stored slots behind a progress dialog. Cancelling that
     * dialog, for example with the back key, finishes the activity.
     */
    private void initializeUI() {
        // kick off our main UI setup task
        mHandler.sendEmptyMessageDelayed(INITIALIZE_UI, 500);

        new updateFavorite().execute();
        clearProgress();
        showProgress();
        mPd.setOnCancelListener
        (
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog){
                        finish();
                    }
                }
        );

    }

    /**
     * Passing null makes the status panel ignore taps; passing this sends taps to onClick, which
     * opens the call screen while a call is active.
     */
    private void setStatusPanelCickable(View.OnClickListener l) {
        mPlayIcon.setOnClickListener(l);
        mTrackName.setOnClickListener(l);
        mArtistName.setOnClickListener(l);
        mCallOrMusicLayout.setOnClickListener(l);
    }

    /**
     * Turns a tapped view into a slot index, or handles Bluetooth and status-panel taps directly.
     * Haptic feedback is given for every view except a status-panel tap with no active call; views
     * that reach the default case, such as the scroll view, only give feedback. For example,
     * tapping the third favorite layout sets position 2 and calls clickFavorite(2).
     */
    @Override
    public void onClick(View v) {
         int position = -1;
         boolean hapticKey = true;
         switch (v.getId()) {

            case R.id.iradio_fav1_layout: {
                position = 0;
                break;
            }
            case R.id.iradio_fav2_layout:
                position = 1;
                break;
            case R.id.iradio_fav3_layout:
                position = 2;
                break;

            case R.id.iradio_fav4_layout:
                position = 3;
                break;

            case R.id.iradio_fav5_layout:
                position = 4;
                 break;

            case R.id.bluetooth_button:
                mSettingUtil.handleClickBluetooth(mBluetoothButton, mHandler, SHOW_BT_SETTING, isDay);
                break;

            case R.id.callorplay_icon:
            case R.id.callorplay_title_part1:
            case R.id.callorplay_title_part2:
            case R.id.call_music_layout:
                if (SmartCarDockCallUtil.isCallActive(getApplicationContext())) {
                    SmartCarDockCallUtil.showCallScreen(mContext);
                } else {
                    hapticKey = false;
                }
                break;

            default:
                break;
        }


         if (true == hapticKey) {
             v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
         }

         if(position != -1) {
             clickFavorite(position);
         }

    }

    /**
     * A long press always opens the station picker for that slot, even when the slot already holds
     * a station, so the pick overwrites it. Returning true consumes the event so no click follows;
     * an unknown view only sets mWhichFavorite to -1.
     */
    @Override
    public boolean onLongClick(View v) {

        int position = -1;
        switch (v.getId()) {

            case R.id.iradio_fav1_layout:{
                position = 0;
                break;
            }
            case R.id.iradio_fav2_layout:
                position = 1;
                break;

            case R.id.iradio_fav3_layout:
                position = 2;
                break;

            case R.id.iradio_fav4_layout:
                    position = 3;
                break;

            case R.id.iradio_fav5_layout:
                position = 4;
                break;

             default :
                 break;
        }

        mWhichFavorite = position;

        if (position != -1) {
            mFavToggle[position].setChecked(false);
            // The task's onPostExecute cannot run before this method returns, so showProgress has
            // already set mPd by the time the task checks mPd.isShowing().
            new pickFavoriteStation().execute();
            showProgress();
        }
        return true;
    }

    /**
     * setContentView replaces every view, so each view field and listener is bound again here. Day
     * and night use the same layout and differ only in the text colors applied at the end. The
     * play/stop label and icon start from the current radio state.
     */
    private void inflateLayout() {

        isDay = mSettingUtil.checkCarDockDayMode();

        setContentView(R.layout.sm_iradio_music_day);

        mCallOrMusicLayout = (RelativeLayout) findViewById(R.id.call_music_layout);

        mTitle = (TextView)findViewById(R.id.title);
        mTitle.setText(R.string.InternetRadio);

        mBackButton = (ImageButton) findViewById(R.id.back_button);
        mBackButton.setOnClickListener(mBackListener);

        mBluetoothButton = (ImageButton)findViewById(R.id.bluetooth_button);
        mBluetoothButton.setOnClickListener(this);
        mSettingUtil.setBluetoothButton(mBluetoothButton, isDay);

        mPlayStopText = (TextView)findViewById(R.id.button_textview1);


        mPauseButton = (LinearLayout)findViewById(R.id.iradio_play_pause_layout);
        mPauseView = (ImageView)findViewById(R.id.iradio_play_pause_liveicon_imageview);
        mPauseButton.requestFocus();
        mPauseButton.setOnClickListener(mPauseListener);
        if (mMusicUtils.isInternetRadioPlaying()) {
            mPlayStopText.setText(R.string.stop);
            mPauseView.setImageResource(R.drawable.ic_music_stop);
        } else {
            mPlayStopText.setText(R.string.play);
            mPauseView.setImageResource(R.drawable.ic_music_play);
        }


        mFavButton[0] = (FrameLayout)findViewById(R.id.iradio_fav1_layout);
        mFavButton[1] = (FrameLayout)findViewById(R.id.iradio_fav2_layout);
        mFavButton[2] = (FrameLayout)findViewById(R.id.iradio_fav3_layout);
        mFavButton[3] = (FrameLayout)findViewById(R.id.iradio_fav4_layout);
        mFavButton[4] = (FrameLayout)findViewById(R.id.iradio_fav5_layout);

        mFavToggle[0] = (ToggleButton)findViewById(R.id.iradio_fav1_toggle);
        mFavToggle[1] = (ToggleButton)findViewById(R.id.iradio_fav2_toggle);
        mFavToggle[2] = (ToggleButton)findViewById(R.id.iradio_fav3_toggle);
        mFavToggle[3] = (ToggleButton)findViewById(R.id.iradio_fav4_toggle);
        mFavToggle[4] = (ToggleButton)findViewById(R.id.iradio_fav5_toggle);


        mFavText[0] = (TextView)findViewById(R.id.button_textview0);
        mFavText[1] = (TextView)findViewById(R.id.button_textview2);
        mFavText[2] = (TextView)findViewById(R.id.button_textview3);
        mFavText[3] = (TextView)findViewById(R.id.button_textview4);
        mFavText[4] = (TextView)findViewById(R.id.button_textview5);


        mFavImage[0] = (ImageView)findViewById(R.id.iradio_fav1_imageview);
        mFavImage[1] = (ImageView)findViewById(R.id.iradio_fav2_imageview);
        mFavImage[2] = (ImageView)findViewById(R.id.iradio_fav3_imageview);
        mFavImage[3] = (ImageView)findViewById(R.id.iradio_fav4_imageview);
        mFavImage[4] = (ImageView)findViewById(R.id.iradio_fav5_imageview);


        // Every slot gets both handlers; onClick and onLongClick work out the slot from the view
        // id.
        for (int i=0;i<NUM_OF_FAVORITES;i++){
            mFavButton[i].setOnClickListener(this);
        }

        for (int i=0;i<NUM_OF_FAVORITES;i++){
            mFavButton[i].setOnLongClickListener(this);
        }

        mTrackName = (TextView) findViewById(R.id.callorplay_title_part2);
        mArtistName = (TextView) findViewById(R.id.callorplay_title_part1);

        mMusicCallStatusView = (LinearLayout)findViewById(R.id.callorplay_title_lyt);
        mMusicCallStatusView.setOnClickListener(this);

        mPlayIcon = (ImageView)findViewById(R.id.callorplay_icon);
        mPlayIcon.setOnClickListener(this);

        scrollView = (HorizontalScrollView)findViewById(R.id.callorplay_scrollview);
        scrollView.setOnClickListener(this);

        mBackButton.setImageResource(R.drawable.ic_back);
        mTrackName.setTextColor(isDay ? mSettingUtil.mDayColor : mSettingUtil.mNightColor);
        mArtistName.setTextColor(isDay ? mSettingUtil.mDayColor : mSettingUtil.mNightColor);
        mTitle.setTextColor(isDay ? mSettingUtil.mDayColor : mSettingUtil.mNightColor);

    }
    /**
     * Handles delayed UI updates, the track animation and dialogs.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            // Resets the repeat count and starts the marquee across the status panel.
            case TRACK_ANIMATION:
                mAnimUtils.setAnimRepeatCount(0);
                mAnimUtils.repeatTrackAnimation(mMusicCallStatusView, scrollView);
                break;

            case QUIT:
                AlertDialog.Builder b = new AlertDialog.Builder(SmartCarDockIrActivity.this);
                b.setTitle(R.string.service_start_error_title)
                 .setMessage(R.string.service_start_error_msg)
                 .setPositiveButton(R.string.service_start_error_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
                b.setCancelable(false);
                b.show();
                break;

            // Reads the day mode again and draws either the playing metadata with the checked
            // slot, or the idle status.
            case INITIALIZE_UI:

                isDay = mSettingUtil.checkCarDockDayMode();

                 if (mMusicUtils.isInternetRadioPlaying())   {
                     updateMetaDataUi(true);
                     new updateCurrentPlayingFavorite().execute();
                 } else {
                     updateMetaDataUi(false);
                 }
                break;
            // Posted through the handler and code that onClick passes to handleClickBluetooth.
            case SHOW_BT_SETTING:
                mSettingUtil.showBluetoothSetting(mBluetoothButton, isDay);
                break;
            default:
                break;
            }
        }
    };


    /**
     * One Toast is reused, so a new message replaces the text of the one on screen and does not
     * queue behind it.
     */
    private void showToast(int resid)
    {
        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        mToast.setText(resid);
        mToast.show();
    }

    private OnClickListener mBackListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            finish();
        }
    };


    /**
     * Shown when the picker query returns no stations. If any slot is already filled, the message
     * says there are no more favorites to add; otherwise it says none exist. OK opens the station
     * browser in a new task and only logs if it cannot be started; Cancel checks the playing slot
     * again.
     */
    private void showNoFavoriteDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        if (isFavoriteStationSaved()) {
            builder.setMessage(R.string.no_more_favorite_station);
        } else {
            builder.setMessage(R.string.no_favorite_station);
        }
        builder.setTitle(R.string.choose_favorite);
        builder.setPositiveButton(mContext.getString(R.string.ok),
               new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog,int which){
                    Intent intent = new Intent("com.motorola.motmusic.internetradio.BROWSESTATIONS");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try{
                        mContext.startActivity(intent);
                    }catch(Exception e) {
                          Log.d(TAG, "exception on launching activity" + e.toString());
                      }
                    }
               });
        builder.setNegativeButton(mContext.getString(R.string.cancel),
               new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog,int which){
                       new updateCurrentPlayingFavorite().execute();
                   }
               });
        AlertDialog dialog = builder.create();
        dialog.show();
    }



    /**
     * Toggles playback by broadcast. Stopping clears the status and unchecks the playing slot at
     * once. Starting shows a progress dialog and sets updateFavorite, so the following
     * PLAYSTATE_CHANGED dismisses the dialog; cancelling the dialog sends IR_STOP instead. The
     * broadcast is sent only after the UI has been updated.
     */
    private OnClickListener mPauseListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Stop the radio if it is playing, otherwise start it
            Intent playstopIntent = new Intent();
            if (mMusicUtils.isInternetRadioPlaying())   {
                playstopIntent.setAction(IR_STOP);
                updateMetaDataUi(false);
                if (mPlayingFavorite != -1) {
                    mFavToggle[mPlayingFavorite].setChecked(false);
                    mPlayingFavorite = -1;
                }
            } else {
                playstopIntent.setAction(IR_START);
                updateFavorite = true;
                showProgress();
                mPd.setOnCancelListener(new DialogInterface.OnCancelListener(){
                   public void onCancel(DialogInterface dialog){
                      Intent intent = new Intent();
                      intent.setAction(IR_STOP);
                      sendBroadcast(intent);
                      updateMetaDataUi(false);
                      new updateCurrentPlayingFavorite().execute();
                   }
                });

            }
            sendBroadcast(playstopIntent);
        }
    };

    /**
     * An empty slot only unchecks its toggle and, if the setting allows, opens the picker. A
     * filled slot always stops playback first and then starts its station unless it was the one
     * playing. Example: slot 1 playing, tap slot 3, so stop, uncheck 1, and since 1 differs from
     * 3, broadcast slot 3's URL with mPlayingFavorite set to 3. Tapping slot 3 again stops, and 3
     * equals 3, so it stays stopped.
     */
    private void clickFavorite(int position) {

        mWhichFavorite = position;

        if (getIradioFavoriteStationId(position).equals("-1")) {
            mFavToggle[position].setChecked(false);
            if (mSettingUtil.whetherShowAddFavStations()) {
                new pickFavoriteStation().execute();
                showProgress();
            }
        } else {

            Intent stopIntent = new Intent(IR_STOP);
            sendBroadcast(stopIntent);

            // The playing slot is remembered before it is cleared, so a tap on the station that
            // is playing stops it instead of starting it again.
            int playingFavorite = mPlayingFavorite;
            if (mPlayingFavorite != -1) {
                mFavToggle[mPlayingFavorite].setChecked(false);
                mPlayingFavorite = -1;
            }

            if (playingFavorite != mWhichFavorite) {
                // The toggle of the new slot is not checked here; PLAYSTATE_CHANGED later runs
                // updateCurrentPlayingFavorite, which checks it by station name.
                Intent intent = new Intent(IR_GETPLAYLIST);
                intent.putExtra(IR_STAION_URL_STRING_KEY, getIradioFavoriteStationUrl(position));
                sendBroadcast(intent);

                mPlayingFavorite = position;
                updateFavorite = true;
                updateMetaDataUi(false);
                showProgress();
                // Cancelling the wait stops the stream that was asked for and works out the
                // checked slot again.
                mPd.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dialog){
                        Intent intent = new Intent();
                        intent.setAction(IR_STOP);
                        sendBroadcast(intent);
                        updateMetaDataUi(false);
                        new updateCurrentPlayingFavorite().execute();
                    }
                 });
            } else {
                mPlayingFavorite = -1;
                mFavToggle[position].setChecked(false);
            }
            Log.d(TAG, "station id is=" + getIradioFavoriteStationId(position));
        }

    }

    /**
     * With update true, shows "artist - track", or "Unknown" when radio is playing without a track
     * name, and switches the button to stop. With update false, an active call shows the caller's
     * name, found in the background; otherwise the panel is hidden and the button returns to play.
     * An active call always gives the call icon and a clickable panel.
     */
    private void updateMetaDataUi(boolean update) {

        if (update) {

            String trackname = mMusicUtils.getTrackName();
            if (trackname == null) {
                if (mMusicUtils.isInternetRadioPlaying()) {
                    mTrackName.setText("Unknown");
                } else {
                    mCallOrMusicLayout.setVisibility(View.GONE);
                    mTitle.setVisibility(View.VISIBLE);
                }
            } else {

                mCallOrMusicLayout.setVisibility(View.VISIBLE);
                mTitle.setVisibility(View.GONE);
                mArtistName.setText(mMusicUtils.getArtistName() + " - ");
                mTrackName.setText(trackname);
            }

            setStatusPanelCickable(null);
            mPlayStopText.setText(R.string.stop);
            mPauseView.setImageResource(R.drawable.ic_music_stop);

            mPlayIcon.setVisibility(View.VISIBLE);

            if (true == SmartCarDockCallUtil.isCallActive(getApplicationContext())){
                mPlayIcon.setImageResource(R.drawable.ic_call_small);

                mCallOrMusicLayout.setVisibility(View.VISIBLE);
                mTitle.setVisibility(View.GONE);

                setStatusPanelCickable(this);

            } else {

                if (mMusicUtils.isInternetRadioPlaying()){
                    mPlayIcon.setImageResource(R.drawable.ic_play_small);
                }else {
                    mPlayIcon.setImageResource(R.drawable.ic_pause_small);
                }
            }

        } else {
            if (SmartCarDockCallUtil.isCallActive(getApplicationContext())) {

                new updateCurrentCallContact().execute();

                mCallOrMusicLayout.setVisibility(View.VISIBLE);
                mTitle.setVisibility(View.GONE);

                mPlayIcon.setVisibility(View.VISIBLE);
                mPlayIcon.setImageResource(R.drawable.ic_call_small);
                setStatusPanelCickable(this);

            } else {

                setStatusPanelCickable(null);
                mPlayIcon.setVisibility(View.INVISIBLE);
                mCallOrMusicLayout.setVisibility(View.GONE);
                mTitle.setVisibility(View.VISIBLE);
                mPlayStopText.setText(R.string.play);
                mPauseView.setImageResource(R.drawable.ic_music_play);
            }
        }


        // Any queued start is removed and a running marquee stopped before one new start is
        // posted, so the animation begins from the new text only once.
        mHandler.removeMessages(TRACK_ANIMATION);
        mAnimUtils.abortRepeatTrackAnimation();
        mHandler.sendEmptyMessageDelayed(TRACK_ANIMATION, MARQUEE_ANIMATION_DELAY);
    }

    /**
     * A stored name of "-1" means the slot is empty: it gets its default label and the blank icon;
     * otherwise the station name and the filled icon.
     */
    private void updateFavoriteUi(int position) {

        String station_name = getIradioFavoriteStationName(position);

        if (!station_name.equals("-1")) {
            mFavText[position].setText(station_name);
            mFavImage[position].setImageResource(R.drawable.ic_favorite);
        } else {
            String favorite = null;

            switch (position) {

               case 0:
                   favorite = getString(R.string.favorite1);
                   break;
               case 1:
                   favorite = getString(R.string.favorite2);
                   break;
               case 2:
                   favorite = getString(R.string.favorite3);
                   break;
               case 3:
                   favorite = getString(R.string.favorite4);
                   break;
               case 4:
                   favorite = getString(R.string.favorite5);
                   break;
            }

            if (favorite != null) {
                mFavText[position].setText(favorite);
                mFavImage[position].setImageResource(R.drawable.ic_favorite_blank);

            }
        }
    }

    /**
     * Writes the four fields of the Bundle under the slot's keys; the bitrate is not stored. A
     * Bundle holding "-1" in every field empties the slot. apply() updates the in-memory
     * preferences at once, so reads that follow see the new values.
     */
    private void setIradioFavoriteStationInfo(int position, Bundle station) {
        Editor editor = getSharedPreferences(
            "com.motorola.smartcardock_preferences", MODE_IRADIO).edit();

        Log.d(TAG, "station id =" + station.getString(IRADIO_ID));
        editor.putString(IRADIO_FAVORITE_STATION_ID[position], station.getString(IRADIO_ID));
        editor.putString(IRADIO_FAVORITE_STATION_NAME[position], station.getString(IRADIO_NAME));
        editor.putString(IRADIO_FAVORITE_STATION_DESC[position], station.getString(IRADIO_DESC));
        editor.putString(IRADIO_FAVORITE_STATION_URL[position], station.getString(IRADIO_URL));
        editor.apply();
    }

    /**
     * Each getter opens the same preference file and returns "-1" when the slot's key has never
     * been written.
     */
    private String getIradioFavoriteStationId(int position) {
        SharedPreferences prefs  = getSharedPreferences(
                  "com.motorola.smartcardock_preferences", MODE_IRADIO);

        String stationId = prefs.getString(IRADIO_FAVORITE_STATION_ID[position], "-1");
        return stationId;

    }

    private String getIradioFavoriteStationName(int position) {
        SharedPreferences prefs  = getSharedPreferences(
                  "com.motorola.smartcardock_preferences", MODE_IRADIO);

        String stationName = prefs.getString(IRADIO_FAVORITE_STATION_NAME[position], "-1");
        return stationName;
    }

    private String getIradioFavoriteStationUrl(int position) {
        SharedPreferences prefs  = getSharedPreferences(
                  "com.motorola.smartcardock_preferences", MODE_IRADIO);

        String stationUrl = prefs.getString(IRADIO_FAVORITE_STATION_URL[position], "-1");
        return stationUrl;

    }


    /**
     * A new dialog is made on every call and mPd points to it; clearProgress dismisses only the
     * dialog that mPd points to.
     */
    private void showProgress() {

        mPd=new ProgressDialog(mContext);
        mPd.setMessage(getString(R.string.please_wait));
        mPd.show();
    }


    /**
     * Does nothing when no dialog is referenced.
     */
    private void clearProgress() {
        if (mPd != null) {
            mPd.dismiss();
            mPd = null;
        }
    }

    /**
     * Checks the stored slots against the provider off the UI thread and then redraws every slot.
     * Any filled slot whose station no longer comes back as a favorite is emptied; a null cursor
     * or zero rows empties all five.
     */
    private class updateFavorite extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {

            if (DEBUG) Log.d(TAG, "updateFavorite - BEGIN");


            // The all "-1" Bundle is the empty value written into slots that fail the check.
            String[] projection = new String[]{IRADIO_ID, IRADIO_NAME, IRADIO_DESC};

            Bundle bundle = new Bundle();
            bundle.putString(IRADIO_ID,"-1");
            bundle.putString(IRADIO_NAME,"-1");
            bundle.putString(IRADIO_DESC,"-1");
            bundle.putString(IRADIO_URL,"-1");

            // Example: slots 0 and 2 hold ids 12 and 40, giving "(station_id==12 OR
            // station_id==40) AND (favorite != 0)". With no filled slot the selection stays empty.
            StringBuilder builder = new StringBuilder();
               for (int i=0; i<NUM_OF_FAVORITES; i++ ){
                   String stationID = getIradioFavoriteStationId(i);

                   if (!stationID.equals("-1")) {
                       if (builder.length() == 0) {
                           builder.append("(" + IRADIO_ID + "==" + stationID);
                       } else {
                           builder.append(" OR " + IRADIO_ID + "==" + stationID);
                       }
                   }
               }

               if (builder.length() > 0)
                   builder.append(") AND (favorite != 0)");

               String selection = builder.toString();
               if (DEBUG) Log.d(TAG, "Selection for Query = "+ selection);

               Cursor c = mCr.query(IRARIO_CONTENT_URI, projection,
                   selection ,null ,null);
               if (c != null) {
                   if (c.getCount() > 0) {
                       // For each slot the cursor is scanned again from its first row; a slot that
                       // is already empty is simply written as empty again.
                       for (int i=0;i<NUM_OF_FAVORITES;i++){
                           String station = getIradioFavoriteStationId(i);
                           c.moveToFirst();
                           boolean found = false;
                           for (int count=0; count<c.getCount(); count++) {
                               if (station.equals(c.getString(c.getColumnIndex(IRADIO_ID)))) {
                                   found = true;
                                   break;
                               }
                               c.moveToNext();
                           }
                           if (!found) {
                               setIradioFavoriteStationInfo(i,bundle);
                           }
                       }
                   } else {
                       if (DEBUG) Log.d(TAG, "No Favorite station found");
                       for (int i=0;i<NUM_OF_FAVORITES;i++){
                           setIradioFavoriteStationInfo(i,bundle);
                       }
                   }
                   c.close();

               } else {
                   for (int i=0;i<NUM_OF_FAVORITES;i++){
                       setIradioFavoriteStationInfo(i,bundle);
                   }
               }
               Log.d(TAG, "updateFavorite - End of Function");
        return null;
        }

        /**
         * Runs on the UI thread after the check: every slot label is redrawn and the wait dialog
         * that initializeUI or onConfigurationChanged showed is dismissed.
         */
        protected void onPostExecute(Void result) {


            for (int i=0; i<NUM_OF_FAVORITES;i++) {
                updateFavoriteUi(i);
            }

            clearProgress();

            if (DEBUG) Log.d(TAG, "updateFavorite - END");
        }

    }

    /**
     * Works out which slot is playing by comparing the service's station name with the stored
     * names. onPreExecute unchecks every toggle and clears mPlayingFavorite, and onPostExecute
     * checks the slot found, if any. A null or empty station name leaves every slot unchecked.
     */
    private class updateCurrentPlayingFavorite extends AsyncTask<Void, Void, Void> {

        // Found on the background thread and handed to mPlayingFavorite on the UI thread.
        private int mFoundFavorite = -1;

        @Override
        protected void onPreExecute() {

            for (int i=0; i<NUM_OF_FAVORITES;i++) {
                mFavToggle[i].setChecked(false);
            }
            mPlayingFavorite = -1 ;
        }

        protected Void doInBackground(Void... params) {

            String currentStationName = mMusicUtils.getIRPlayingStationName();

            if (currentStationName != null && currentStationName.length() != 0) {
                // Example: "Jazz FM 101" playing with slot 2 named "Jazz FM" matches through
                // contains, so slot 2 is chosen unless an earlier filled slot also matches.
                for (int i=0; i<NUM_OF_FAVORITES; i++ ){
                    // The match is loose: equal names, or either name containing the other. The
                    // first matching set slot wins; unset slots ("-1") are skipped.
                    if (!getIradioFavoriteStationId(i).equals("-1") &&
                        (currentStationName.equals(getIradioFavoriteStationName(i)) ||
                        currentStationName.contains(getIradioFavoriteStationName(i)) ||
                        getIradioFavoriteStationName(i).contains(currentStationName))) {
                                 mFoundFavorite = i;
                                 if (DEBUG) Log.d(TAG, "Found Playing Favorite "+mFoundFavorite);
                                 break;
                    }
                }
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            mPlayingFavorite = mFoundFavorite;
            if (mPlayingFavorite != -1 ) {
                mFavToggle[mPlayingFavorite].setChecked(true);
                if (DEBUG) Log.d(TAG, "Updated playing Favorite "+mPlayingFavorite);

            }

        }
    }

     /**
      * Queries favorite stations that are not already in a slot, for example "favorite != 0 AND
      * station_id != 12 AND station_id != 40". If the wait dialog is no longer showing, the user
      * has cancelled, so the cursor is closed and nothing is shown. Otherwise rows open a list
      * dialog, zero rows open the no-favorite dialog, and a null cursor shows an error toast.
      */
     private class pickFavoriteStation extends AsyncTask<Void, Void, Cursor> {

        protected Cursor doInBackground(Void... params) {

            String[] projection = new String[]{IRADIO_ID,IRADIO_NAME,IRADIO_DESC,IRADIO_URL,IRADIO_STATION_BITRATE};
            StringBuilder builder = new StringBuilder();

            builder.append("favorite != 0");
            String station;

            for (int i=0; i<NUM_OF_FAVORITES; i++ ){
                station = getIradioFavoriteStationId(i);
                if(!station.equals("-1"))
                    builder.append(" AND " + IRADIO_ID + " != " + station);
            }

            String selection = builder.toString();

            Cursor cursor = mCr.query(IRARIO_CONTENT_URI, projection, selection, null, null);

            return cursor;
        }

        protected void onPostExecute(final Cursor cursor) {
            if (!mPd.isShowing()) {
                if (cursor!= null)
                    cursor.close();
            } else {
                if (cursor != null) {
                    try {
                        if (cursor.getCount() != 0) {

                          // The dialog's adapter reads from the cursor, so the cursor stays open
                          // until the dialog is dismissed.
                          mAdapter = new SmartCarDockFavoriteAdapter(mContext, R.layout.list_favorite_iradio_stations,cursor,0);

                          AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                             .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface arg0, int position) {
                                     // The adapter item is cast to a Bundle and stored with the
                                     // same keys that the slot getters read, in the slot chosen by
                                     // click or long click.
                                     Bundle bundle =  (Bundle)mAdapter.getItem(position);
                                     setIradioFavoriteStationInfo(mWhichFavorite, bundle);
                                     updateFavoriteUi(mWhichFavorite);
                                 }
                             })
                             .setTitle(R.string.choose_favorite);
                          AlertDialog dialog = builder.create();
                          // Closing the cursor here ties its lifetime to the dialog; the playing
                          // slot is checked again because the long press unchecked it.
                          dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                              public void onDismiss(DialogInterface dialog) {
                                cursor.close();
                                new updateCurrentPlayingFavorite().execute();
                              }
                          });
                          dialog.show();

                          clearProgress();


                        }else {

                          cursor.close();
                          showNoFavoriteDialog();
                          clearProgress();

                        }
                    } catch(Throwable e) {
                        throw e;
                    }
                } else {
                    showToast(R.string.error_fav_station);
                    clearProgress();
                }
            }
       }

   }


    /**
     * Fetches the current caller's name off the UI thread and shows it where the track name goes,
     * with the artist part blank; a null name shows "Unknown". The marquee is restarted for the
     * new text.
     */
    private class updateCurrentCallContact extends AsyncTask<Void, Void, String> {


        protected String doInBackground(Void... v) {
            return SmartCarDockCallUtil.getCurrentCallName(getApplicationContext());
        }

        protected void onPostExecute(String name) {

            if (name != null) {
               mCurrentCallName = name;
            } else {
               mCurrentCallName = "Unknown";
            }

            mArtistName.setText("");
            mTrackName.setText(mCurrentCallName);
            mAnimUtils.abortRepeatTrackAnimation();
            mHandler.sendEmptyMessageDelayed(TRACK_ANIMATION, MARQUEE_ANIMATION_DELAY);
        }
    }

    /**
     * Any state other than idle, ringing or off-hook, disables play/stop and the favorite buttons,
     * checks the playing slot again and shows the call status. Going idle enables the pause button
     * and the favorites again, sets updateFavorite so the next PLAYSTATE_CHANGED refreshes the
     * screen, and redraws the status from the radio state.
     */
    public class CarDockPhoneStateListener extends PhoneStateListener {

      @Override
      public void onCallStateChanged(int state, String remoteNumber) {
          if (state != TelephonyManager.CALL_STATE_IDLE) {
              mPauseButton.setClickable(false);
              mPlayStopText.setClickable(false);
              for (int i=0; i<NUM_OF_FAVORITES; i++)
                  mFavButton[i].setEnabled(false);
              new updateCurrentPlayingFavorite().execute();
              updateMetaDataUi(false);
          } else if (state == TelephonyManager.CALL_STATE_IDLE) {
              mPauseButton.setClickable(true);
              for (int i=0; i<NUM_OF_FAVORITES; i++)
                  mFavButton[i].setEnabled(true);
                updateFavorite = true;
                if (mMusicUtils.isInternetRadioPlaying()) {
                     updateMetaDataUi(true);
                } else {
                     updateMetaDataUi(false);
                }
          }
      }
   }

   /**
    * Handles the playback service's replies on the UI thread. A metadata change with the
    * streaming-error extra ends the wait, unchecks the slot and shows a connection toast; a
    * metadata change without it refreshes the status and the checked slot. An invalid URL offers
    * the station browser. A play-state change matters only while radio plays and a start is
    * pending. An empty playlist ends the wait and unchecks the slot.
    */
   private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            // Music and radio metadata changes are handled the same way.
            if (action.equals(MUSIC_META_CHANGED) || action.equals(IR_META_CHANGED)) {

                if (DEBUG) Log.d(TAG, "META DATA CHANGE RECEIVED");

                if (intent.hasExtra("ir_streaming_error")) {

                    if (DEBUG) Log.d(TAG, "Errror playing internet radio");
                    clearProgress();
                    if (mPlayingFavorite != -1) {
                        mFavToggle[mPlayingFavorite].setChecked(false);
                        mPlayingFavorite = -1;
                    }
                    updateMetaDataUi(false);
                    showToast(R.string.connection_error);
                }else {
                    updateMetaDataUi(true);
                    new updateCurrentPlayingFavorite().execute();
                }

            } else if (action.equals(IR_INVALID_STATION_URL)) {
                clearProgress();
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.choose_radio_station);
                builder.setMessage(R.string.no_staion);
                builder.setPositiveButton(mContext.getString(R.string.ok),
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog,int which){
                            Intent intent = new Intent("com.motorola.motmusic.internetradio.BROWSESTATIONS");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try{
                                mContext.startActivity(intent);
                            }catch(Exception e) {
                                  Log.d(TAG, "exception on launching activity" + e.toString());
                              }
                            }
                       });
                builder.setNegativeButton(mContext.getString(R.string.cancel), null);

                AlertDialog dialog = builder.create();
                dialog.show();
            }else if (action.equals(PLAYSTATE_CHANGED)) {

                if (DEBUG) Log.v(TAG, "Recevied Play state change ");
                if (mMusicUtils.isInternetRadioPlaying()) {

                    // The flag makes the first play-state change after a start dismiss the wait
                    // dialog; later changes while playing are only logged.
                    if (updateFavorite) {
                        updateFavorite = false;
                        updateMetaDataUi(true);
                        new updateCurrentPlayingFavorite().execute();
                        clearProgress();
                    }
                } else {
                    Log.d(TAG, "INTERNET RADIO IS NOT PLAYING!!!");
                }
            } else if (action.equals(IR_PLAYLIST_EMPTY)) {
                clearProgress();
                showToast(R.string.ir_cannot_play);
                if (mPlayingFavorite != -1) {
                        mFavToggle[mPlayingFavorite].setChecked(false);
                        mPlayingFavorite = -1;
                }
            }
        }
    };

    /**
     * Returns true as soon as any slot holds an id other than "-1"; with all five empty it returns
     * false.
     */
    private boolean isFavoriteStationSaved() {
        boolean stored = false;
        for (int i=0; i<NUM_OF_FAVORITES; i++ ){
            if (!getIradioFavoriteStationId(i).equals("-1")) {
                stored = true;
                break;
            }
        }
        return stored;
    }



}
