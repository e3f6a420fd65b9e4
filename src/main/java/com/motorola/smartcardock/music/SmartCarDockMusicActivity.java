/*
 * Shows the dock's music controls, passes each button to the inherited mMusicUtils and keeps the
 * play/pause, shuffle and repeat views in step with the player. onCreate binds the views and then
 * registers a receiver for music metadata, play-state and buffering broadcasts, which onDestroy
 * unregisters. onResume rebuilds the layout when the day-mode setting changed and re-reads
 * shuffle, repeat and play state. Transport clicks post a delayed message to mPlayHandler so the
 * icon refreshes after the player reacts. Every view-updating method relies on inflateLayout
 * having bound the view fields first.
 */
package com.motorola.smartcardock.music;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.main.SmartCarDockActivity;
import com.motorola.smartcardock.utility.SmartCarDockCallUtil;
import com.motorola.smartcardock.utility.SmartCarDockMusicUtils;

public class SmartCarDockMusicActivity extends SmartCarDockActivity implements View.OnClickListener {
    /**
     * Gates the LOG helper and the receiver's debug logging. The Log.e calls in toggleShuffle and
     * cycleRepeat run either way.
     */
    private static boolean DEBUG = true;
    private static final String TAG = "SmartCarDockMusicActivity";
    /**
     * Compared with the SIM operator name in inflateLayout. A match leaves the bluetooth button
     * alone and selects the musicPlayer title.
     */
    private static final String VERIZON = "Verizon";
    private static final int DOCKED_AUTO_MODE = 2;
    /**
     * Message code that onClick sends and mPlayHandler handles to refresh the play/pause icon.
     */
    private static final int UPDATE_PLAY_PAUSE = 1;
    private int dockMode;
    /**
     * Set in inflateLayout from the music source and the operator; it picks between the music and
     * musicPlayer titles.
     */
    private boolean isSecondLevelScreen;
    /**
     * Created once and reused, so a new notice replaces the text of the toast on screen instead of
     * queuing another one.
     */
    private Toast mToast;


    /**
     * Repeat values written to and compared with mMusicUtils.getRepeatMode(); cycleRepeat steps
     * through them.
     */
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;
    /**
     * Shuffle values for mMusicUtils. Only SHUFFLE_NORMAL checks the shuffle toggle.
     */
    public static final int SHUFFLE_NONE = 0;

    public static final int SHUFFLE_NORMAL = 1;

    private LinearLayout mSkipBack = null;
    private LinearLayout mSkipNext = null;
    private LinearLayout mPause = null;
    private ImageView mPause_v = null;
    private TextView mPauseText = null;

    private ToggleButton mShuffle = null;
    private FrameLayout mShuffleButton = null;
    private FrameLayout mRepeat = null;
    private ToggleButton mRepeatToggle = null;
    private ImageView mRepeatImage = null;
    private TextView mRepeatText = null;
    private LinearLayout mMixThis = null;

    /**
     * Non-null only while a buffering wait dialog is on screen; showProgress and clearProgress
     * keep it that way.
     */
    private ProgressDialog mPd = null;
    /**
     * Built on the activity's main thread, so its messages run there and may touch views. It reads
     * isPlaying when the message is handled, not when it was sent.
     */
    private Handler mPlayHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_PLAY_PAUSE:
                    boolean playing = mMusicUtils.isPlaying();
                    updatePlayPauseIcons(playing);
                    break;
            }
        }
    };
    /**
     * Metadata, play-state and completion broadcasts re-read the real play state. Buffering
     * broadcasts drive the wait dialog from their status extra.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                if (DEBUG)
                    Log.d(TAG, "onReceive() action is null.");
                return;
            }
            if (DEBUG)
                Log.d(TAG, "onReceive() action=" + action);
            if (action.equals("com.android.music.metachanged")
                    || action.equals("com.android.music.playstatechanged")
                    || action.equals("com.android.music.playbackcomplete")) {
                updatePlayPauseIcons(mMusicUtils.isPlaying());
            } else if (msg(action, SmartCarDockMusicUtils.CMP_BUFFERING_CHANGE)) {
                // Without the extra, the broadcast is ignored instead of being read as the default
                // 0.
                if (!intent.hasExtra(SmartCarDockMusicUtils.EXTRA_BUFFERING_STATUS)) {
                    return;
                }

                int nBufferingStatus = intent
                        .getIntExtra(SmartCarDockMusicUtils.EXTRA_BUFFERING_STATUS, 0);

                if (DEBUG)
                    Log.d(TAG, "buffering status " + nBufferingStatus);

                // A buffering start shows the wait dialog with a play icon; a buffering end clears
                // it with a pause icon; any other value changes nothing.
                switch (nBufferingStatus) {
                    case SmartCarDockMusicUtils.CMP_INIT_BUFFERING_START:
                        showProgress();
                        updatePlayPauseIcons(false);
                        break;

                    case SmartCarDockMusicUtils.CMP_INIT_BUFFERING_END:
                        clearProgress();
                        updatePlayPauseIcons(true);
                        break;

                    case SmartCarDockMusicUtils.CMP_MEDIA_BUFFERING_START:
                        showProgress();
                        updatePlayPauseIcons(false);
                        break;

                    case SmartCarDockMusicUtils.CMP_MEDIA_BUFFERING_END:
                        clearProgress();
                        updatePlayPauseIcons(true);
                        break;

                    default:
                        break;
                }
            }
        }

        // Null-safe string match used for the buffering action.
        private boolean msg(String msg, String what) {
            return (msg != null && msg.equals(what));
        }
    };

    @Override
    protected void handleAutoModeUpdate(Intent intent) {
        if (DEBUG)
            Log.d(TAG, "handleAutoModeUpdate()");
        // Superclass handling runs first, then the title and button text colour are refreshed for
        // the new mode.
        super.handleAutoModeUpdate(intent);
        refershLayoutTitle();
        setButtonTextColor();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LOG("onCreate");
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGB_565);

        // Views are bound before the receiver is registered, so a broadcast that arrives at once
        // finds the icon fields set.
        inflateLayout();
        IntentFilter f = new IntentFilter();
        f.addAction("com.android.music.metachanged");
        f.addAction("com.android.music.playstatechanged");
        f.addAction("com.android.music.playbackcomplete");
        f.addAction(SmartCarDockMusicUtils.CMP_BUFFERING_CHANGE);
        // Stays registered for the activity's whole life; the matching unregisterReceiver call is
        // in onDestroy.
        registerReceiver(mStatusListener, f);
    }

    @Override
    protected void onResume() {

        LOG("onResume");
        super.onResume();

        // Compares the cached day-mode flag with the current setting. On a mismatch the flag is
        // flipped and every view is rebuilt and rebound.
        if (mIsDayMode != mSettingUtil.checkCarDockDayMode()) {
            /*Toggle to new layout*/
            mIsDayMode = !mIsDayMode;
            inflateLayout();
        }
        // Set buttons image based on shuffle and repeat status
        setShuffleButtonImage();
        setRepeatButtonImage();

        // Runs after any re-inflation, so the freshly built icon shows whether music is playing
        // right now.
        boolean playing = mMusicUtils.isPlaying();
        updatePlayPauseIcons(playing);
    }

    @Override
    protected void onPause() {

        LOG("onPause");
        super.onPause();
        // Dismisses any buffering dialog so it is not left over the hidden activity; the next
        // buffering start shows a new one.
        clearProgress();
    }

    @Override
    protected void onDestroy() {

        LOG("onDestroy");
        super.onDestroy();

        // Clears the keyguard-dismiss flag from the window as the activity is torn down.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        unregisterReceiver(mStatusListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LOG("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onClick(View v) {
        LOG("onClick");

        // Every click gives virtual-key haptic feedback, including clicks passed on to the
        // superclass.
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        switch (v.getId()) {
            case R.id.music_skip_back:
                mMusicUtils.prevSong();
                // The 300 ms delay gives the player time to change track before mPlayHandler reads
                // isPlaying. Play/pause and skip forward use the same delay.
                mPlayHandler.sendEmptyMessageDelayed(UPDATE_PLAY_PAUSE, 300);
                break;

            case R.id.music_pause:
                // Play local music by default.
            mMusicUtils.setPlayBackType(MediaPlaybackType.LOCAL_CONTENT.ordinal());
                // LOCAL_CONTENT.ordinal() is 1, so the enum's order fixes the value sent. The same
                // two calls are made whether or not music is playing, and the icon is then
                // refreshed from the real state.
                mMusicUtils.startMusicService();

                mPlayHandler.sendEmptyMessageDelayed(UPDATE_PLAY_PAUSE, 300);
                break;

            case R.id.music_skip_forward:
                mMusicUtils.nextSong();
                mPlayHandler.sendEmptyMessageDelayed(UPDATE_PLAY_PAUSE, 300);
                break;

            case R.id.music_shuffle_button:
                // Sets normal shuffle whatever the current mode is, unlike the music_shuffle
                // toggle, which flips it.
                mMusicUtils.setShuffleMode(SHUFFLE_NORMAL);
                showToast(R.string.shuffle_done_notif);
                break;

            case R.id.music_shuffle:
                toggleShuffle();
                break;

            case R.id.music_repeat_button:
                cycleRepeat();
                break;

            // Opens a library chosen by the current source: the CMP2 browser, the TW app or, for
            // any other source, the system playlist picker.
            case R.id.music_library:
                // If CMP2 is the source, open its music browser
                if(mMusicUtils.getMusicScource() == SmartCarDockMusicUtils.MusicSource.MUSIC_CMP2.ordinal()) {
                    Intent music_lib_intent = new Intent();
                    music_lib_intent.setComponent(new ComponentName("com.motorola.motmusic",
                            "com.motorola.motmusic.MotoMusicBrowserActivityGroup"));
                    // NEW_TASK starts the other app's activity in its own task.
                    music_lib_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If the target app is not installed, startActivity throws. The exception is
                    // logged and the click otherwise does nothing.
                    try {
                       startActivity(music_lib_intent);
                    }
                    catch(Exception e) {
                       Log.d(TAG,"exception on launching music"+ e.toString());
                    }
                }
                // If TW is playing, get to his music library
                else if(mMusicUtils.getMusicScource() == SmartCarDockMusicUtils.MusicSource.MUSIC_TW.ordinal()) {
                    Intent Tw_intent = new Intent();
                    Tw_intent.setComponent(new ComponentName("com.motorola.cmp", "com.motorola.cmp.MainActivity"));
                    Tw_intent.putExtra("set_tab", "lib_main");
                    Tw_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                   startActivity(Tw_intent);
                   }
                   catch(Exception e) {
                    Log.d(TAG,"exception on launching activity"+ e.toString());
                   }
                }
                // Otherwise, get to the playlist picker
                else {
                        // ACTION_PICK with the playlist directory type lets any installed app that
                        // handles playlists answer.
                        Intent music_lib_intent = new Intent(Intent.ACTION_PICK);
                    music_lib_intent
                            .setType("vnd.android.cursor.dir/playlist");
                    try {
                       startActivity(music_lib_intent);
                    }
                    catch(Exception e) {
                       Log.d(TAG,"exception on launching activity"+ e.toString());
                    }
                }
                break;

            default:
                // Ids not handled here go to the superclass's onClick.
                super.onClick(v);
                break;
        }
    }

    private void showProgress() {

        // A dialog still showing from an earlier status is dismissed before the new one replaces
        // mPd.
        clearProgress();
        mPd = new ProgressDialog(this);
        mPd.setMessage(getString(R.string.please_wait));
        // Cancelling the dialog, for example with the back key, calls startMusicService, the same
        // call the play/pause button makes.
        mPd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                mMusicUtils.startMusicService();
            }

        });
        mPd.show();
    }

    /**
     * Does nothing when no dialog is showing, so onPause and showProgress can call it
     * unconditionally.
     */
    private void clearProgress() {

        if (mPd != null) {
            mPd.dismiss();
            mPd = null;
        }
    }

    /**
     * Sets the content view and rebinds every view field and click listener. onCreate calls it,
     * and so does onResume after a day-mode change, so old view references are dropped each time.
     */
    private void inflateLayout() {
        LOG("inflateLayout");
        setContentView(R.layout.sm_music);

        mSkipBack = (LinearLayout) findViewById(R.id.music_skip_back);
        mSkipBack.setOnClickListener(this);
        mPause = (LinearLayout) findViewById(R.id.music_pause);
        mPause.setOnClickListener(this);
        mPause_v = (ImageView) findViewById(R.id.music_pause_play_v);
        mPauseText = (TextView) findViewById(R.id.button_textview1);
        mSkipNext = (LinearLayout) findViewById(R.id.music_skip_forward);
        mSkipNext.setOnClickListener(this);
        mShuffle = (ToggleButton) findViewById(R.id.music_shuffle);
        mShuffle.setOnClickListener(this);
        mShuffleButton = (FrameLayout) findViewById(R.id.music_shuffle_button);
        mShuffleButton.setOnClickListener(this);
        mRepeat = (FrameLayout) findViewById(R.id.music_repeat_button);
        mRepeat.setOnClickListener(this);
        mRepeatToggle = (ToggleButton) findViewById(R.id.music_repeat_toggle);
        mRepeatImage = (ImageView) findViewById(R.id.music_repat_v);
        mRepeatText = (TextView) findViewById(R.id.button_textview4);
        mMixThis = (LinearLayout) findViewById(R.id.music_library);
        mMixThis.setOnClickListener(this);

        // During an active call every control is made unclickable; otherwise all are enabled.
        if (SmartCarDockCallUtil.isCallActive(getApplicationContext())) {
            setButtonClickable(false);
        } else {
            setButtonClickable(true);
        }

        // Binds the title bar of the new layout before its bluetooth button and title are used.
        intiateTitleLayout();

        // the bluetooth button is not shown for CMP2 or on Verizon
        String simOperator = mTelephonyManager.getSimOperatorName();

        // Example: with source CMP2 or SIM operator Verizon, the title is musicPlayer and the
        // bluetooth button keeps whatever visibility the title layout gave it. Any other source
        // and operator shows the button and the music title.
        if (mMusicUtils.getMusicScource() == SmartCarDockMusicUtils.MusicSource.MUSIC_CMP2.ordinal()
                || (simOperator != null && simOperator.equals(VERIZON))) {
            isSecondLevelScreen = false;
        } else {
            mBluetoothButton.setVisibility(View.VISIBLE);
            isSecondLevelScreen = true;
        }
        if (isSecondLevelScreen) {
            mTitleText.setText(R.string.music);
        } else {

            mTitleText.setText(R.string.musicPlayer);
        }

    }

    /**
     * Covers the seven click targets wired in inflateLayout. The repeat toggle and the text views
     * have no listener and are left untouched.
     */
    private void setButtonClickable(boolean status) {
        mSkipBack.setClickable(status);
        mPause.setClickable(status);
        mSkipNext.setClickable(status);

        mShuffle.setClickable(status);
        mShuffleButton.setClickable(status);

        mRepeat.setClickable(status);

        mMixThis.setClickable(status);
    }

    private void LOG(String log) {

        if (DEBUG) {
            Log.d(TAG, log);
        }

    }

    /**
     * Flips between off and normal shuffle. Turning shuffle on while repeat-current is set moves
     * repeat to all; this is the counterpart of cycleRepeat turning shuffle off when it picks
     * repeat-current.
     */
    private void toggleShuffle() {
        int shuffle = mMusicUtils.getShuffleMode();
        if (shuffle == SHUFFLE_NONE) {
            Log.e(TAG,"shuffle is SHUFFLE NONE ");
            mMusicUtils.setShuffleMode(SHUFFLE_NORMAL);
            if (mMusicUtils.getRepeatMode() == REPEAT_CURRENT) {
                mMusicUtils.setRepeatMode(REPEAT_ALL);
                setRepeatButtonImage();
            }
            showToast(R.string.shuffle_on_notif);
        } else if (shuffle == SHUFFLE_NORMAL) {
            Log.e(TAG,"shuffle is SHUFFLE NORMAL ");
                mMusicUtils.setShuffleMode(SHUFFLE_NONE);
            showToast(R.string.shuffle_off_notif);
        } else {
            // An unknown mode is only logged; the toggle is still re-synced below and ends up
            // unchecked.
            Log.e("MediaPlaybackActivity", "Invalid shuffle mode: " + shuffle);
        }
        setShuffleButtonImage();
    }

    /**
     * Cycles none to all to current to none. For the CMP2 and TW sources, current is skipped, so
     * the cycle is none to all to none. Any other stored value, current included, resets to none.
     */
    private void cycleRepeat() {
        int mode = mMusicUtils.getRepeatMode();
        if (mode == REPEAT_NONE) {
            Log.e(TAG,"repeat is REPEAT NONE ");
            mMusicUtils.setRepeatMode(REPEAT_ALL);
            showToast(R.string.repeat_all_notif);
        } else if (mode == REPEAT_ALL) {
            Log.e(TAG,"repeat is REPEAT ALL ");

            // Repeat current is skipped for the CMP2 and TW sources
            if(mMusicUtils.getMusicScource() == SmartCarDockMusicUtils.MusicSource.MUSIC_CMP2.ordinal()
               || mMusicUtils.getMusicScource() == SmartCarDockMusicUtils.MusicSource.MUSIC_TW.ordinal()) {
                mMusicUtils.setRepeatMode(REPEAT_NONE);
                showToast(R.string.repeat_off_notif);
            }
            else {
                mMusicUtils.setRepeatMode(REPEAT_CURRENT);
                // Picking repeat-current turns shuffle off and re-syncs its toggle.
                if (mMusicUtils.getShuffleMode() != SHUFFLE_NONE) {
                    mMusicUtils.setShuffleMode(SHUFFLE_NONE);
                    setShuffleButtonImage();
                }
                showToast(R.string.repeat_current_notif);
            }
        } else {
            mMusicUtils.setRepeatMode(REPEAT_NONE);
            showToast(R.string.repeat_off_notif);
        }
        setRepeatButtonImage();
    }

    /**
     * Both repeat modes check the toggle. Only repeat-current shows the repeat-one icon and text;
     * any other value is shown as off.
     */
    private void setRepeatButtonImage() {
        int repeatmode = mMusicUtils.getRepeatMode();
        if (repeatmode == REPEAT_CURRENT) {
            mRepeatToggle.setChecked(true);
            mRepeatText.setText(R.string.repeat_current);
            mRepeatImage.setImageResource(R.drawable.ic_music_repeatone);
        } else if (repeatmode == REPEAT_ALL) {
            mRepeatToggle.setChecked(true);
            mRepeatText.setText(R.string.repeat_all);
            mRepeatImage.setImageResource(R.drawable.ic_music_repeat);
        } else {
            mRepeatText.setText(R.string.repeat);
            mRepeatToggle.setChecked(false);
            mRepeatImage.setImageResource(R.drawable.ic_music_repeat);
        }
    }

    /**
     * Only SHUFFLE_NORMAL checks the toggle; any other value unchecks it.
     */
    private void setShuffleButtonImage() {
        int shufflemode = mMusicUtils.getShuffleMode();
        if (shufflemode == SHUFFLE_NORMAL) {
            mShuffle.setChecked(true);
        } else {
            mShuffle.setChecked(false);
        }
    }

    /**
     * The button offers the opposite action: while playing it shows the pause icon and label, and
     * when stopped it shows play.
     */
    private void updatePlayPauseIcons(boolean playing) {
        if (playing) {
            mPause_v.setImageResource(R.drawable.ic_music_pause);
            mPauseText.setText(R.string.pause);
        } else {
            mPause_v.setImageResource(R.drawable.ic_music_play);
            mPauseText.setText(R.string.play);
        }
    }    

    /**
     * Reuses the single toast; the empty text set at creation is always replaced before show.
     */
    private void showToast(int resid) {
        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        mToast.setText(resid);
        mToast.show();
    }


    /**
     * Only ordinals are used, passed to setPlayBackType, so reordering the constants changes the
     * values sent (NONE is 0, LOCAL_CONTENT is 1).
     */
    private static enum MediaPlaybackType {
        NONE, LOCAL_CONTENT, REMOTE_CONTENT, FM_RADIO, INTERNET_RADIO, DLNA_LOCAL, DLNA_REMOTE, TYPE_END
    }

}
