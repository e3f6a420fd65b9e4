/*
 * Serves as a base activity that subclasses extend. onCreate builds the shared setting, music and
 * animation helpers, reads the stored day or night mode, and registers one receiver and a
 * call-state listener; onDestroy undoes all of these. Broadcasts and call changes reach the screen
 * through mHandler on the main thread, which ends in updateMusicCallStatus and a delayed marquee
 * restart. A subclass calls intiateTitleLayout after each setContentView, because the colour,
 * status and Bluetooth code works on the views bound there. The overflow popup and the options
 * menu both end in onOptionsItemSelected.
 */
package com.motorola.smartcardock.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.settings.SmartCardockSettingActivity;
import com.motorola.smartcardock.settings.SmartCardockSettingTopActivity;
import com.motorola.smartcardock.utility.AppUtils;
import com.motorola.smartcardock.utility.SmartCarDockAnimUtis;
import com.motorola.smartcardock.utility.SmartCarDockAutoModeAlarmUtils;
import com.motorola.smartcardock.utility.SmartCarDockCallUtil;
import com.motorola.smartcardock.utility.SmartCarDockMusicUtils;
import com.motorola.smartcardock.utility.SmartCarDockSettingUtil;

/**
 * Base of the car dock screens: the shared utilities, the bottom title bar with back, Bluetooth
 * and the call or music status line, day and night colours, the common menu, and the receivers
 * that pass on day/night and reset broadcasts to handleAutoModeUpdate and handleResetAll.
 */
public class SmartCarDockActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SmartCarDockActivity";

    /** mHandler messages: 0 is a pending status refresh and 2 the Bluetooth follow-up. */
    protected static final int MSG_UPDATE_STATUS = 0;
    /**
     * Restarts the scrolling of the status line; only updateMusicCallStatus posts it.
     */
    private static final int MSG_MARQUEE = 1;
    protected static final int MSG_SHOW_BT_SETTING = 2;
    /**
     * Wait before a status refresh runs, so that a burst of music broadcasts collapses into one
     * refresh.
     */
    private static final long STATUS_DELAY = 500;
    /**
     * Pause after the status text changes before the marquee starts again.
     */
    private static final long MARQUEE_DELAY = 1000;
    /**
     * Number of button_textviewN ids that setButtonTextColor tries, so ids 0 to 5.
     */
    private static final int BUTTON_TEXT_COUNT = 6;

    protected Context mContext;
    protected SmartCarDockSettingUtil mSettingUtil;
    protected SmartCarDockMusicUtils mMusicUtils;
    protected SmartCarDockAnimUtis mAnimUtils;
    protected TelephonyManager mTelephonyManager;
    /**
     * Starts as day until onCreate reads the stored setting. In this class only onCreate and
     * handleAutoModeUpdate change it, and every colour and Bluetooth icon call passes it along.
     */
    protected boolean mIsDayMode = true;
    protected TextView mTitleText;
    protected ImageButton mBluetoothButton;
    /**
     * Bound for subclasses; this class does not read it.
     */
    protected View mMainLayout;

    private View mStatusLayout;
    private ImageView mStatusIcon;
    private TextView mStatusPart1;
    private TextView mStatusPart2;
    private View mStatusTitleLayout;
    private HorizontalScrollView mStatusScrollView;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private DockEventReceiver mEventReceiver;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread. Receiver and phone callbacks post here before they touch views.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_STATUS:
                updateMusicCallStatus();
                break;
            case MSG_MARQUEE:
                // The status views stay null until intiateTitleLayout has bound them.
                if (mStatusTitleLayout != null) {
                    mAnimUtils.setAnimRepeatCount(0);
                    mAnimUtils.repeatTrackAnimation(mStatusTitleLayout, mStatusScrollView);
                }
                break;
            case MSG_SHOW_BT_SETTING:
                if (mBluetoothButton != null) {
                    mSettingUtil.showBluetoothSetting(mBluetoothButton, mIsDayMode);
                }
                break;
            }
        }
    };

    /**
     * Posts an immediate refresh without the 500 ms delay, so the line switches between call and
     * music as soon as the call state changes.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            mHandler.sendEmptyMessage(MSG_UPDATE_STATUS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mSettingUtil = new SmartCarDockSettingUtil(this);
        // Mode is read before any view is bound, so intiateTitleLayout colours with it at once.
        mIsDayMode = mSettingUtil.checkCarDockDayMode();
        mMusicUtils = new SmartCarDockMusicUtils(this);
        mAnimUtils = new SmartCarDockAnimUtis(this);
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Lets the dock screen show over a keyguard that has no security.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        mEventReceiver = new DockEventReceiver();
        // Day, night and reset actions go to the subclass hooks and the Bluetooth action goes to
        // the icon. The four music actions fall through to the delayed status refresh in
        // DockEventReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(SmartCarDockAutoModeAlarmUtils.DAY_MODE_ACTIVE_ACTION);
        filter.addAction(SmartCarDockAutoModeAlarmUtils.NIGHT_MODE_ACTIVE_ACTION);
        filter.addAction(SmartCardockSettingActivity.RESET_TO_DEFAULT);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(SmartCarDockMusicUtils.MUSIC_META_CHANGED);
        filter.addAction(SmartCarDockMusicUtils.PLAYSTATE_CHANGED);
        filter.addAction(SmartCarDockMusicUtils.PLAYBACK_COMPLETE);
        filter.addAction(SmartCarDockMusicUtils.MUSIC_PAUSE_TIMEOUT);
        registerReceiver(mEventReceiver, filter);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Nothing is cleared here: subclasses go on using the utilities and views after this returns.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Receiver and listener are removed before the handler queue is cleared, so no new refresh
        // can be posted after the clear.
        unregisterReceiver(mEventReceiver);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        mHandler.removeCallbacksAndMessages(null);
        // Stops a marquee that an earlier MSG_MARQUEE may have started.
        mAnimUtils.abortRepeatTrackAnimation();
        mMusicUtils.cleanUp();
    }

    /** Applies the display mode that a day or night broadcast announces. */
    protected void handleAutoModeUpdate(Intent intent) {
        // Takes up the sunrise and sunset stored since this screen started, e.g. by a location fix.
        mSettingUtil.loadDayNightTime();
        // Only the flag changes here and nothing is repainted, so an override calls
        // refershLayoutTitle or its own colour code after super.
        mIsDayMode = mSettingUtil.checkCarDockDayMode();
    }

    /** Called when the settings were restored to their defaults. */
    protected void handleResetAll() {
    }

    /** Binds the title bar of the current content view; call it after each setContentView. */
    protected void intiateTitleLayout() {
        // findViewById gives null for any id the current layout lacks. A null mStatusLayout later
        // turns updateMusicCallStatus into a no-op.
        mTitleText = (TextView) findViewById(R.id.title);
        mBluetoothButton = (ImageButton) findViewById(R.id.bluetooth_button);
        mMainLayout = findViewById(R.id.main_layout);
        mStatusLayout = findViewById(R.id.call_music_layout);
        mStatusIcon = (ImageView) findViewById(R.id.callorplay_icon);
        mStatusPart1 = (TextView) findViewById(R.id.callorplay_title_part1);
        mStatusPart2 = (TextView) findViewById(R.id.callorplay_title_part2);
        mStatusTitleLayout = findViewById(R.id.callorplay_title_lyt);
        mStatusScrollView = (HorizontalScrollView) findViewById(R.id.callorplay_scrollview);
        // The status block and each of its parts go to one shared case in onClick; ids missing
        // from the layout are skipped below.
        int[] clickable = { R.id.back_button, R.id.bluetooth_button, R.id.overflow_menu,
            R.id.call_music_layout, R.id.callorplay_icon, R.id.callorplay_title_lyt,
            R.id.callorplay_title_part1, R.id.callorplay_title_part2 };
        for (int id : clickable) {
            View v = findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        // Colours the newly bound views right away, so a layout swap keeps the current mode.
        applyTitleColors();
    }

    /** Re-applies the day or night look of the title bar. */
    protected void refershLayoutTitle() {
        applyTitleColors();
    }

    private void applyTitleColors() {
        setTitleTextColor();
        mSettingUtil.setBluetoothButton(mBluetoothButton, mIsDayMode);
    }

    protected void setTitleTextColor() {
        int color = getModeColor();
        // Status text takes the title colour; for example, in day mode all three get mDayColor.
        for (TextView text : new TextView[] { mTitleText, mStatusPart1, mStatusPart2 }) {
            if (text != null) {
                text.setTextColor(color);
            }
        }
    }

    protected void setButtonTextColor() {
        int color = getModeColor();
        // Ids are looked up by name, button_textview0 to button_textview5. getIdentifier returns 0
        // for a name that does not exist, and that matches no view, so absent buttons are skipped.
        for (int i = 0; i < BUTTON_TEXT_COUNT; i++) {
            TextView text = (TextView) findViewById(getResources().getIdentifier(
                "button_textview" + i, "id", getPackageName()));
            if (text != null) {
                text.setTextColor(color);
            }
        }
    }

    private int getModeColor() {
        // Both colours are fields of mSettingUtil, so they follow whatever it has loaded.
        return mIsDayMode ? mSettingUtil.mDayColor : mSettingUtil.mNightColor;
    }

    /**
     * Shows the current call, else the playing or recently paused music, in place of the title,
     * then restarts the marquee of the status line.
     */
    protected void updateMusicCallStatus() {
        // Null when intiateTitleLayout has not run or the layout has no status block; then nothing
        // is shown or scheduled.
        if (mStatusLayout == null) {
            return;
        }
        boolean show = true;
        // A call takes precedence over music: while a call is off-hook the line shows the caller,
        // even if music is also loaded.
        if (SmartCarDockCallUtil.isCallActive(this)) {
            String name = SmartCarDockCallUtil.getCurrentCallName(this);
            mStatusIcon.setImageResource(R.drawable.ic_call_small);
            mStatusPart1.setText("");
            // The name is looked up from the number SmartCarDockCallUtil stored. With no stored
            // number or no matching contact, the unknown-contact text is shown.
            mStatusPart2.setText(name != null ? name : getString(R.string.unknown_contact));
        } else if (mMusicUtils.updateAllowed()) {
            boolean playing = mMusicUtils.isPlaying();
            mStatusIcon.setImageResource(playing ? R.drawable.ic_play_small : R.drawable.ic_pause_small);
            // Radio shows only the station name, in part 2, with part 1 blank, laid out like a
            // call.
            if (mMusicUtils.isInternetRadioPlaying()) {
                mStatusPart1.setText("");
                mStatusPart2.setText(mMusicUtils.getIRPlayingStationName());
            } else {
                // Artist and track are split over two views, for example "Artist - " in part 1 and
                // "Track" in part 2.
                mStatusPart1.setText(mMusicUtils.getArtistName() + " - ");
                mStatusPart2.setText(mMusicUtils.getTrackName());
            }
        } else {
            show = false;
        }
        // The status line and the title take turns in the same bar.
        mStatusLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (mTitleText != null) {
            mTitleText.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        // Each refresh drops the pending marquee message and any running animation, so two
        // animations never overlap. The marquee restarts after MARQUEE_DELAY only when the line is
        // shown.
        mHandler.removeMessages(MSG_MARQUEE);
        mAnimUtils.abortRepeatTrackAnimation();
        if (show) {
            mHandler.sendEmptyMessageDelayed(MSG_MARQUEE, MARQUEE_DELAY);
        }
    }

    /** Shows the component's icon, or the default icon when it has none or is not installed. */
    protected void loadAppIcon(ComponentName component, ImageView view, int defaultIconResId) {
        try {
            // getActivityIcon throws when the component is not installed; any exception falls back
            // to the default icon.
            view.setImageDrawable(getPackageManager().getActivityIcon(component));
        } catch (Exception e) {
            view.setImageResource(defaultIconResId);
        }
    }

    /** Shows the component's label, or the default text when it has none or is not installed. */
    protected void setAppName(ComponentName component, TextView view, int defaultStringResId) {
        if (view == null) {
            return;
        }
        CharSequence label = null;
        try {
            PackageManager pm = getPackageManager();
            // loadLabel falls back to the application's label when the activity has none.
            label = pm.getActivityInfo(component, 0).loadLabel(pm);
        } catch (Exception e) {
            Log.d(TAG, "no label for " + component);
        }
        // An empty label counts as none.
        if (label == null || label.length() == 0) {
            view.setText(defaultStringResId);
        } else {
            view.setText(label);
        }
    }

    protected void freeAppIcon(ImageView view) {
        Drawable d = view.getDrawable();
        if (d != null) {
            d.setCallback(null);
        }
        view.setImageDrawable(null);
    }

    /**
     * Builds a launcher intent for one explicit class; FLAG_ACTIVITY_NEW_TASK lets it start in its
     * own task.
     */
    protected void startActivitySafely(String packageName, String className) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(packageName, className);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(this, intent);
    }

    /** Starts the activity, telling the user instead of failing when it cannot be started. */
    public static void startActivitySafely(Context context, Intent intent) {
        try {
            // Any exception, such as ActivityNotFoundException or SecurityException, is caught, so
            // callers never see a launch failure.
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "exception on launching activity " + e.toString());
            Toast.makeText(context, R.string.app_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /** Handles the title bar; subclasses pass on every view they do not handle. */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_button:
            onBackPressed();
            break;
        case R.id.bluetooth_button:
            // The helper receives mHandler and MSG_SHOW_BT_SETTING, so any follow-up it posts
            // lands in mHandler and opens the Bluetooth setting in the mode current at that time.
            mSettingUtil.handleClickBluetooth(mBluetoothButton, mHandler, MSG_SHOW_BT_SETTING,
                mIsDayMode);
            break;
        case R.id.overflow_menu:
            // The popup inflates the same menu as the options menu and hands items to
            // onOptionsItemSelected, so both paths act alike.
            PopupMenu popup = new PopupMenu(this, v);
            popup.inflate(R.menu.common_menu);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
            popup.show();
            break;
        case R.id.call_music_layout:
        case R.id.callorplay_icon:
        case R.id.callorplay_title_lyt:
        case R.id.callorplay_title_part1:
        case R.id.callorplay_title_part2:
            // Follows the same order as the status text: a call comes before music, and with
            // neither a tap does nothing.
            if (SmartCarDockCallUtil.isCallActive(this)) {
                SmartCarDockCallUtil.showCallScreen(mContext);
            } else if (mMusicUtils.updateAllowed()) {
                mMusicUtils.launchCurrentlyPlayingMusicActivity(this);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_settings:
            // A failed launch shows a long toast; the item counts as handled either way.
            try {
                startActivity(new Intent(this, SmartCardockSettingTopActivity.class));
            } catch (Exception e) {
                Toast.makeText(this, R.string.preference_fail, Toast.LENGTH_LONG).show();
            }
            return true;
        case R.id.menu_exit:
            // Brings up the normal home screen without calling finish.
            AppUtils.launchHomeScreen(mContext);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Passes day/night broadcasts to handleAutoModeUpdate and the reset broadcast to
     * handleResetAll, keeps the Bluetooth icon in step and refreshes the status line.
     */
    public class DockEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SmartCarDockAutoModeAlarmUtils.DAY_MODE_ACTIVE_ACTION.equals(action)
                || SmartCarDockAutoModeAlarmUtils.NIGHT_MODE_ACTIVE_ACTION.equals(action)) {
                // Day and night both reach the same hook; the base hook works out the mode from
                // stored times, not from the action.
                handleAutoModeUpdate(intent);
            } else if (SmartCardockSettingActivity.RESET_TO_DEFAULT.equals(action)) {
                handleResetAll();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The icon follows the state carried by the broadcast and is drawn in the current
                // mode.
                mSettingUtil.updateBluetoothState(intent, mBluetoothButton, mIsDayMode);
            } else {
                // Music broadcasts and any other action are coalesced. Each one removes the
                // pending refresh and posts it again 500 ms later; for example, a meta change
                // followed 100 ms later by a play-state change refreshes once, at 600 ms.
                mHandler.removeMessages(MSG_UPDATE_STATUS);
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, STATUS_DELAY);
            }
        }
    }
}
