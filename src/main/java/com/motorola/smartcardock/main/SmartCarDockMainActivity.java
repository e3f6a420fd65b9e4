/*
 * The car-dock home screen: it shows six launch buttons, sends taps to launchers for navigation,
 * map destination, calling, music, voice search and other apps, and keeps a compass icon in step
 * with direction callbacks. onCreate inflates the layout and then registers receivers and starts
 * the day/night, auto-mode alarm and direction helpers; onDestroy stops them again. refreshUI and
 * the compass update do nothing until inflateLayout sets mIsInitialized. A car-dock broadcast
 * posts an ongoing notification that reopens the dock, and a locale change posts it again. The
 * destroy mode saved in onDestroy decides whether the next onCreate shows the disclaimer.
 */
package com.motorola.smartcardock.main;

import static com.motorola.smartcardock.settings.SmartCarDockSettingConstants.DESTROY_MODE_NORMAL;
import static com.motorola.smartcardock.settings.SmartCarDockSettingConstants.DESTROY_MODE_ORIENTATION;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.phone.FavoriteContactsInterface;
import com.motorola.smartcardock.phone.SmartCarDockFavoriteActivity;
import com.motorola.smartcardock.phone.SmartCarDockRecentActivity;
import com.motorola.smartcardock.phone.SmartCarDockVoiceMailActivity;
import com.motorola.smartcardock.utility.AppUtils;
import com.motorola.smartcardock.utility.SmartCarDockAutoModeAlarmUtils;
import com.motorola.smartcardock.utility.SmartCarDockCallUtil;
import com.motorola.smartcardock.utility.SmartCarDockMusicUtils;
import com.motorola.smartcardock.utility.SmartCarDockResIdUtil;

import java.util.List;

public class SmartCarDockMainActivity extends SmartCarDockActivity implements
    View.OnClickListener, SmartCarDockDirectionProvider.onDirectionChangeListener {

	static final private boolean DEBUG = true;
	private static final String TAG = SmartCarDockMainActivity.class
	    .getSimpleName();
	private static final String VERIZON = "Verizon";
	

	/**
	 * The starting value of 2 is replaced in onCreate by the smaller of the component array length
	 * and the number of rows in mAppLayoutIds, so at most one configurable slot is filled.
	 */
	private int mAppNum = 2;
	private ImageView compass_view;
	/**
	 * Each row holds the clickable view id, the image view id (index 1) and the text view id
	 * (index 2); a row lines up by index with mAppDefaultResIds and mAppComponents.
	 */
	private int[][] mAppLayoutIds = { {
	    R.id.top_mid_icon,
	    R.id.top_mid_image,
	    R.id.button_textview1 } };

	/**
	 * Per slot, index 0 is the default icon passed to loadAppIcon and index 1 is the default label
	 * passed to setAppName.
	 */
	private int[][] mAppDefaultResIds = {
	    { R.drawable.ic_nav, R.string.Navigation } };
	
	private String[] mAppComponents;
	private ImageView[] mAppImages;
	private TextView[] mAppTexts;

	private BroadcastReceiver mReceiver;
	private NotificationManager mCarDockNotificationMgr;
	private boolean mIsNotificationOn = false;
	private boolean mIsInitialized = false;
	/**
	 * Saved at the end of onCreate and compared with the current orientation in onDestroy to pick
	 * the destroy mode.
	 */
	private int m_nCreateOrientation = 0;

	/**
	 * Heading index passed to SmartCarDockResIdUtil.getHeadingIconId; it is set by
	 * onDirectionChanged and forced back to 0 in onCreate and whenever the compass is hidden.
	 */
	private int mHeadingType;
	private SmartCarDockDayNightTimeUpdate mLocationLister;
	private SmartCarDockDirectionProvider mDirectionProvider;
	private boolean mShowCompass;
	private SmartCarDockAutoModeAlarmUtils mAutoModeAlarmUtils;

	/**
	 * Static, so every instance shares it; favoriteContactInit sets it, favoriteContactDeInit
	 * clears it, and other screens read it through getFavoriteContactsInterfaceInstance, where it
	 * can be null.
	 */
	private static FavoriteContactsInterface favContactsIF = null;

	/**
	 * After the base class handles the auto-mode intent, the title and button text colours are
	 * applied again so they follow the new mode.
	 */
	@Override
	protected void handleAutoModeUpdate(Intent intent) {
		super.handleAutoModeUpdate(intent);
		Log.d(TAG, "handleAutoModeUpdate()");
		refershLayoutTitle();
		setButtonTextColor();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUG)
			Log.d(TAG, "onCreate");

		// Runs before the layout is built, so an incoming call brings up the call screen first.
		showCallScreenIfRinging();
		mHeadingType = 0;

		//To ensure that the pixel format is fixed
		getWindow().setFormat(PixelFormat.RGB_565);
		// Setup notification manager
		mCarDockNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// shared setting
		mSettingUtil.setAppStatus(true);

		mAppComponents = getResources().getStringArray(
		    R.array.cardock_main_components);
		// Example: with three entries in cardock_main_components and one row in mAppLayoutIds,
		// mAppNum = min(3, 1) = 1.
		mAppNum = Math.min(mAppComponents.length, mAppLayoutIds.length);

		mAppImages = new ImageView[mAppNum];
		mAppTexts = new TextView[mAppNum];

		// Needs mAppComponents, mAppNum and both view arrays, so it must come after the lines
		// above.
		inflateLayout(mIsDayMode);
		registerReceivers();

		// Read the dock state passed by the launcher, then reset it
		Intent newIntent = getIntent();
		int nDockState = 0;
		if (null != newIntent) {
			nDockState = newIntent.getIntExtra("dock_state", 0);

			// Clears the extra so a later read of this same intent sees 0 and not a car-dock
			// start.
			newIntent.putExtra("dock_state", 0);
		}

		// A start from a car dock always shows the disclaimer; otherwise it is shown only when the
		// last destroy was not marked as an orientation change.
		if (nDockState == Intent.EXTRA_DOCK_STATE_CAR) {
			showDisclaimerDialog();
		} else {
			if (mSettingUtil.getDestroyMode() == DESTROY_MODE_NORMAL) {
				showDisclaimerDialog();
			}
		}

		mSettingUtil.setSpeedUnit();
		mLocationLister = new SmartCarDockDayNightTimeUpdate(this, mSettingUtil);
		mAutoModeAlarmUtils = new SmartCarDockAutoModeAlarmUtils(this);
		// Stopped again in onDestroy.
		mAutoModeAlarmUtils.startAutoModeAlarmService();

		mDirectionProvider = new SmartCarDockDirectionProvider(this);
		mDirectionProvider.setOnDirectionChangeListener(this);

		favoriteContactInit(mContext);
		// Runs refreshUI again one second after creation, on top of the call made in onResume.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshUI();
			}
		}, 1000);

		m_nCreateOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DEBUG)
			Log.d(TAG, "onResume");
		mSettingUtil.setAppStatus(true);

		if (!mSettingUtil.whetherDisclaimerConfirmed()) {
			mSettingUtil.showDisclaimerDlg(SmartCarDockMainActivity.this);
		}
		mShowCompass = mSettingUtil.whetherShowCompassInTopview();
		// Direction updates are switched on only when the compass is shown and GPS is on in the
		// settings; onPause checks the same two values to switch them off.
		if (mShowCompass && mSettingUtil.isGpsLocServOnBySetting()) {
			mDirectionProvider.enableDirectionChange();
		}

		refreshUI();
	}

	@Override
	protected void onPause() {
		if (DEBUG)
			Log.d(TAG, "onPause");
		super.onPause();
		mSettingUtil.setAppStatus(false);
		mAnimUtils.abortRepeatTrackAnimation();
		if (mShowCompass && mSettingUtil.isGpsLocServOnBySetting()) {
			mDirectionProvider.disableDirectionChange();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (DEBUG)
			Log.d(TAG, "onDestroy");
		mSettingUtil.dismissDisclaimerDlg();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// Remember whether this destroy was caused by an orientation change
		if (m_nCreateOrientation != getResources().getConfiguration().orientation) {
			mSettingUtil
			    .setDestroyMode(DESTROY_MODE_ORIENTATION);
		} else {
			mSettingUtil
			    .setDestroyMode(DESTROY_MODE_NORMAL);
		}

		// shared setting
		unregisterReceivers();
		mAutoModeAlarmUtils.stopAutoModeAlarmService();

		// set app status
		mSettingUtil.setAppStatus(false);
		favoriteContactDeInit();

		// Reset the recents page to the first page
		SmartCarDockRecentActivity.resetPage();
		SmartCarDockFavoriteActivity.resetPage();
		SmartCarDockVoiceMailActivity.resetPage();
		
		if (mIsNotificationOn)
			clearNotification();
		// Looks the views up again so their icons can be freed before nullViewDrawablesRecursive
		// clears the whole layout.
		for (int i = 0; i < mAppNum; i++) {
			mAppImages[i] = (ImageView) findViewById(mAppLayoutIds[i][1]);
			mAppTexts[i] = (TextView) findViewById(mAppLayoutIds[i][2]);
			if (mAppImages[i] != null) {
				freeAppIcon(mAppImages[i]);
			}
		}
		if (null != mLocationLister) {
			mLocationLister.quit();
			mLocationLister = null;
		}
		if (null != mDirectionProvider) {
			mDirectionProvider.quitLocationListener();
			mDirectionProvider = null;
		}
		AppUtils.nullViewDrawablesRecursive(mMainLayout);
		System.gc();
	}

	@Override
	public void onBackPressed() {
		// Back sends the task to the background instead of finishing the activity, so it does not
		// lead to onDestroy.
		moveTaskToBack(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Does not read the dock state of the new intent, and getIntent() still returns the first
		// intent; the disclaimer still depends on whetherShowDisclaimer.
		showDisclaimerDialog();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
		mSettingUtil.setSpeedUnit();
		refreshUI();
	}

	@Override
	public void onClick(View v) {
		// Haptic feedback is given for every tap, including ids passed on to the base class.
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		int id = v.getId();
		switch (id) {

		case R.id.top_left_icon:
			launchMapActivity();
			break;

		case R.id.top_mid_icon:
			launchGoogleMapActivity();
			break;

		case R.id.top_right_icon:
			launchCallingActivity();
			break;

		case R.id.bottom_left_icon:
			launchMusicActivity();
			break;

		case R.id.bottom_mid_icon:
			launchVoiceSearchActivity();
			break;

		case R.id.bottom_right_icon:
			launchOtherAppActivity();
			break;

		default:
			super.onClick(v);
			break;
		}
	}

	private void showCallScreenIfRinging() {
		TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyMgr.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
			SmartCarDockCallUtil.showCallScreen(mContext);
		}
	}

	private void showDisclaimerDialog() {
		// The isFinishing check stops a dialog from being attached to an activity that is closing.
		if (mSettingUtil.whetherShowDisclaimer() && !isFinishing()) {
			mSettingUtil.showDisclaimerDlg(SmartCarDockMainActivity.this);
		}
	}

	private void inflateLayout(boolean isDayMode) {
		Log.d(TAG, "Inflate layout");

		// If setContentView throws NotFoundException, the flag stays false, so refreshUI and
		// RefreshMapsLiveiconInfo skip all their work.
		mIsInitialized = false;
		try {
			setContentView(R.layout.sm_main_new);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "Exception while inflating ");
			return;
		}
		for (int i = 0; i < mAppNum; i++) {
			mAppImages[i] = (ImageView) findViewById(mAppLayoutIds[i][1]);
			mAppTexts[i] = (TextView) findViewById(mAppLayoutIds[i][2]);
			if (mAppImages[i] != null) {
				freeAppIcon(mAppImages[i]);
				// The component string is parsed from its "package/class" form.
				ComponentName component = ComponentName
				    .unflattenFromString(mAppComponents[i]);
				setAppName(component, mAppTexts[i], mAppDefaultResIds[i][1]);
				loadAppIcon(component, mAppImages[i],
				    mAppDefaultResIds[i][0]);
			}
		}

		findViewById(R.id.top_left_icon).setOnClickListener(this);
		findViewById(R.id.top_mid_icon).setOnClickListener(this);
		findViewById(R.id.top_right_icon).setOnClickListener(this);
		findViewById(R.id.bottom_left_icon).setOnClickListener(this);
		findViewById(R.id.bottom_mid_icon).setOnClickListener(this);
		findViewById(R.id.bottom_right_icon).setOnClickListener(this);

		compass_view = (ImageView) findViewById(R.id.compass_heading);

		intiateTitleLayout();
		mIsInitialized = true;
		mTitleText.setText(R.string.main);
	}

	private void registerReceivers() {
		mReceiver = new BroadCastReceiverImpl();
		// A single receiver object serves all three filters, and onReceive tells them apart by
		// action.
		registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_DOCK_EVENT));
		registerReceiver(mReceiver, new IntentFilter(
		    Intent.ACTION_LOCALE_CHANGED));
		// Bluetooth state broadcasts reach the "unKnown Event" branch of onReceive and are only
		// logged.
		registerReceiver(mReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
	}

	private void unregisterReceivers() {
		unregisterReceiver(mReceiver);
		mReceiver = null;
	}

	public class BroadCastReceiverImpl extends BroadcastReceiver {
		// Car Dock
		static final int DOCKED_NONE = 0;
		/**
		 * Same value as Intent.EXTRA_DOCK_STATE_CAR; any other dock state, including undocking,
		 * leaves the notification as it is.
		 */
		static final int DOCKED_CAR = 2;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();

			if (intent.getAction() != null) {
				if (action.equals(Intent.ACTION_DOCK_EVENT)) {
					int state = DOCKED_NONE;
					state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, state);
					switch (state) {
					case DOCKED_CAR:
						showNotification();
						break;
					default:
						break;
					}
				} else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
					// Cancelling and posting again rebuilds the notification text with getText
					// under the new locale; nothing is posted if it was not showing.
					if (mIsNotificationOn) {
						clearNotification();
						showNotification();
					}
				} else {
					Log.d(TAG, "unKnown Event received");
					return;
				}
			}
		}
	}

	/**
	 * Posted under id R.string.sm_app_name, which clearNotification also uses, so posting again
	 * replaces it; tapping it starts the LAUNCHER action in a new task.
	 */
	private void showNotification() {
		Intent intentDock = new Intent(
		    "com.motorola.smartcardock.LAUNCHER");
		intentDock.addCategory(Intent.CATEGORY_DEFAULT);
		intentDock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Notification mCarDockNotification = new Notification(
		    R.drawable.ic_car_notif_color,
		    getText(R.string.status_title),
		    0);
		PendingIntent contentIntent = PendingIntent.getActivity(this,
		    0, intentDock, 0);
		mCarDockNotification.setLatestEventInfo(this,
		    getText(R.string.status_title),
		    getText(R.string.status_content),
		    contentIntent);
		// Plain assignment, so FLAG_ONGOING_EVENT ends up as the only flag and the user cannot
		// swipe the notification away.
		mCarDockNotification.flags = Notification.FLAG_ONGOING_EVENT;
		mIsNotificationOn = true;
		mCarDockNotificationMgr.notify(R.string.sm_app_name,
		    mCarDockNotification);
	}

	private void clearNotification() {
		mCarDockNotificationMgr.cancel(R.string.sm_app_name);
		mIsNotificationOn = false;
	}

	private void refreshUI() {
		Log.d(TAG, "refreshUI()");
		if (mIsInitialized) {
			setButtonTextColor();
			refershLayoutTitle();
			// Skipped while a status update is queued on mHandler.
			if (!mHandler.hasMessages(MSG_UPDATE_STATUS)) {
				updateMusicCallStatus();
			}

			// With the compass hidden, the heading falls back to type 0 for the icon drawn next.
			if (!mShowCompass) {
				mHeadingType = 0;
			}
			RefreshMapsLiveiconInfo();
		}
	}

	private void favoriteContactInit(Context context) {
		Log.d(TAG, "FavoriteContactInit() called");
		favContactsIF = FavoriteContactsInterface.getInstance();
		if (favContactsIF != null) {
			favContactsIF.initialize(context);
		}
	}

	private void favoriteContactDeInit() {
		Log.d(TAG, "FavoriteContactDeInit() called");
		if (favContactsIF != null) {
			favContactsIF.deinitialize();
		}
		// releaseInstance runs even if getInstance returned null.
		FavoriteContactsInterface.releaseInstance();
		favContactsIF = null;
	}

	/**
	 * Returns null before the first onCreate and after onDestroy.
	 */
	public static FavoriteContactsInterface getFavoriteContactsInterfaceInstance() {
		Log.d(TAG, "getFavoriteContactsInterfaceInstance() called");
		return favContactsIF;
	}

	private void launchMapActivity() {

		ActivityManager am = (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);

		// Integer.MAX_VALUE asks for the whole list of running services.
		List<RunningServiceInfo> ser = am.getRunningServices(Integer.MAX_VALUE);

		// If a navigation session is already running, bring it to the front
		if (null != ser) {
			for (int i = 0; i < ser.size(); i++) {
				Log.d(TAG,
				    "running services   " +
				    ser.get(i).service.getClassName());
				Log.d(TAG,
				    "package name       " +
				    ser.get(i).service.getPackageName());

				if ("com.google.android.maps.driveabout.app.NavigationService"
				    .equals(ser.get(i).service.getClassName()) && "com.google.android.apps.maps"
				    .equals(ser.get(i).service.getPackageName())) {
					Intent nav_intent = new Intent(
					    Intent.ACTION_VIEW);
					ComponentName nav_cmpname = new ComponentName(
					    "com.google.android.apps.maps",
					    "com.google.android.maps.driveabout.app.NavigationActivity");
					nav_intent.setComponent(nav_cmpname);
					nav_intent
					    .addCategory(Intent.CATEGORY_DEFAULT);
					startActivitySafely(mContext, nav_intent);
					return;

				} else if ("com.google.android.maps.driveabout.app.NavigationService"
				    .equals(ser.get(i).service.getClassName()) && "brut.googlemaps"
				    .equals(ser.get(i).service.getPackageName())) {
					Intent brut_nav_intent = new Intent(
					    Intent.ACTION_VIEW);
					ComponentName brut_cmpname = new ComponentName(
					    "brut.googlemaps",
					    "com.google.android.maps.driveabout.app.NavigationActivity");
					brut_nav_intent.setComponent(brut_cmpname);
					brut_nav_intent
					    .addCategory(Intent.CATEGORY_DEFAULT);
					startActivitySafely(mContext, brut_nav_intent);
					return;
				}
			}
		}
		// With no navigation service found, the app named by the cust_one package and class
		// strings is launched instead.
		Intent map_intent = new Intent(Intent.ACTION_MAIN);
		map_intent.setClassName(
		    this.getString(R.string.cust_one_pkg),
		    this.getString(R.string.cust_one_cls));
		map_intent.addCategory(Intent.CATEGORY_LAUNCHER);
		try {
			startActivity(map_intent);
		} catch (Exception e) {
			Log.d(TAG, "exception on launching activity" + e.toString());
		}
	}

	private void launchVoiceSearchActivity() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(
		    this.getString(R.string.cust_two_pkg),
		    this.getString(R.string.cust_two_cls));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivitySafely(mContext, intent);
	}

	private void launchGoogleMapActivity() {
		Intent intent = new Intent();
		intent.setClassName("com.google.android.apps.maps",
		    "com.google.android.maps.driveabout.app.DestinationActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivitySafely(mContext, intent);
	}

	private void launchCallingActivity() {
		ComponentName componentname = new ComponentName(
		    "com.motorola.smartcardock",
		    "com.motorola.smartcardock.phone.SmartCarDockCallingMainActivity");
		Intent intent = new Intent();
		intent.setComponent(componentname);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.d(TAG, "exception on launching activity" + e.toString());
		}
	}

	private void launchMusicActivity() {

		ComponentName componentname = null;
		String simOperator = mTelephonyManager.getSimOperatorName();
		// The full music screen is chosen when the source is CMP2, TW or ANDROID2, or when the SIM
		// operator name is exactly "Verizon"; otherwise the basic screen opens only if music is
		// available, and if not, the tap does nothing.
		if (mMusicUtils.getMusicScource() == SmartCarDockMusicUtils.MusicSource.MUSIC_CMP2
		    .ordinal()
		    || mMusicUtils.getMusicScource() == SmartCarDockMusicUtils.MusicSource.MUSIC_TW
		        .ordinal()
		    || mMusicUtils.getMusicScource() == SmartCarDockMusicUtils.MusicSource.MUSIC_ANDROID2
		        .ordinal()
		    || (simOperator != null && simOperator.equals(VERIZON))) {

			componentname = new ComponentName(
			    "com.motorola.smartcardock",
			    "com.motorola.smartcardock.music.SmartCarDockMusicMainActivity");

		} else if (mMusicUtils.isMusicAvailable()) {
			componentname = new ComponentName(
			    "com.motorola.smartcardock",
			    "com.motorola.smartcardock.music.SmartCarDockMusicActivity");

		}

		if (componentname != null) {
			Intent intent = new Intent();
			intent.setComponent(componentname);
			try {
				startActivity(intent);
			} catch (Exception e) {
				Log.d(TAG, "exception on launching activity" + e.toString());
			}
		}
	}

	private void launchOtherAppActivity() {
		Intent intent = new Intent();
		intent.setClassName(
		    "com.motorola.smartcardock",
		    "com.motorola.smartcardock.main.SmartCarDockOtherAppsActivity");
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.d(TAG, "exception on launching activity" + e.toString());
		}
	}

	@Override
	public void onDirectionChanged(int headingType) {
		mHeadingType = headingType;
		RefreshMapsLiveiconInfo();
	}

	private void RefreshMapsLiveiconInfo() {
		// compass_view is assigned in inflateLayout, so the flag also guards against using it
		// before then.
		if (mIsInitialized) {
			compass_view.setImageResource(SmartCarDockResIdUtil
			    .getHeadingIconId(mHeadingType, mIsDayMode));
		}
	}
}
