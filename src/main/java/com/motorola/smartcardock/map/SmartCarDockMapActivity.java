/*
 * Shows a car-dock map screen: a MapView with a zoom overlay and a my-location overlay, a speed
 * and compass-direction readout, and buttons for centering, traffic, navigation, the maps app and
 * a popup menu. Location fixes reach LocationListener, which hands them to LocaCalcuHandler on a
 * background HandlerThread. That handler turns speed and bearing into display strings, and
 * mUiHandler on the main thread then writes those strings into the TextViews and recenters the map
 * while the overlay's bringToCenter flag is set. onCreate must run first because it builds the
 * views, the overlay, the worker thread and the receivers that the later lifecycle methods and
 * callbacks use; onResume starts GPS updates and onPause stops them. Receivers react to dock,
 * day/night, connectivity and battery broadcasts, and onDestroy unregisters them and turns the
 * location setting back off if this activity turned it on.
 */
package com.motorola.smartcardock.map;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.motorola.smartcardock.R;
import com.motorola.smartcardock.settings.SmartCardockSettingTopActivity;
import com.motorola.smartcardock.utility.AppUtils;
import com.motorola.smartcardock.utility.SmartCarDockSettingUtil;

import java.util.List;

/**
 * map activity
 */
public class SmartCarDockMapActivity extends MapActivity implements
		View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	private static final String tag = "SmartCarDockMapActivity";
	/**
	 * Gates most of the logging; some Log calls run whatever its value.
	 */
	private static boolean DEBUG = true;
	/**
	 * Only picks the provider name passed to the LocationListener constructor;
	 * startReceivingLocationUpdatesGps always requests GPS_PROVIDER.
	 */
	private static boolean USE_GPS = true;
	/**
	 * Custom actions registered in onCreate's dock filter; mDockEventReceiver uses them to switch
	 * the dim overlay colour.
	 */
	public static final String NIGHT_MODE_ACTIVE_ACTION = "com.motorola.smartcardock.nightmode";
	public static final String DAY_MODE_ACTIVE_ACTION = "com.motorola.smartcardock.daymode";

	public MapController mMapController;

	/**
	 * Threshold under which both latitude and longitude count as zero in CalcuWithLocation, so a
	 * fix at 0,0 is dropped.
	 */
	private static final double NUTS_DOUBLE_VALUE = 1.0E-15d;

	public MapView mMapView;
	/**
	 * Shared with onClick and refreshUI through its public bringToCenter flag.
	 */
	public SmartCarDockMyLocationOverlay mMyLocationOverlay;

	private TextView mTVGpsSpeed;
	private TextView mTVGpsDirection;
	private TextView mTVSpeedUnit;
	/**
	 * These three strings are written by CalcuWithLocation on the worker thread and by listener
	 * callbacks, and read by refreshUI on the main thread; each holds either a formatted value or
	 * a placeholder.
	 */
	private String mStrGpsDirection;
	private String mStrGpsSpeed;
	private String mStrSpeedUnit; // mph or kmh

	private PopupMenu mPopupMenu;

	private LinearLayout mBtnBackBkgd;
	private FrameLayout mBtnCenterMeBkgd;
	private FrameLayout mBtnTrafficBkgd;
	private FrameLayout mBtnNavigationBkgd;
	private FrameLayout mBtnGMapBkgd;
	private FrameLayout mBtnMoreBkgd;

	private TextView mTextBack;
	private TextView mTextCenterMe;
	private TextView mTextTraffic;
	private TextView mTextNav;
	private TextView mTextGMap;

	/**
	 * MSG_UI_UPDATE only goes to mUiHandler and MSG_LOCA_CALCU only to mLocaCalcuHandler, so the
	 * shared value 0 never meets the other handler's code.
	 */
	private final static int MSG_UI_UPDATE = 0;
	private final static int MSG_LOCA_CALCU = 0;
	private final static int MyLocationMenuItemId = 0;
	private final static int MPH = 0;
	/**
	 * Static, so it is shared across instances; it is reread in onResume, and any value other than
	 * MPH is shown in km/h.
	 */
	private static int mSpeedUnit = MPH;
	/**
	 * Compared with Intent.EXTRA_DOCK_STATE values; 2 is the platform's car dock state.
	 */
	private final static int DOCKED_NONE = 0;
	private final static int DOCKED_CAR = 2;

	private final static int MENU_CARDOCK_PREFERENCES = 1; // Preference option
	private final static int MENU_CARDOCK_EXIT = 2;

	/**
	 * Loaded in onCreate and shown whenever no speed, unit or direction is known.
	 */
	private String EMPTY_PLACEHOLDER;
	private String EMPTY_SPEED_PLACEHOLDER;
	private String EMPTY_DIRECTION_PLACEHOLDER;

	private String SPEED_UNIT_MPH;
	private String SPEED_UNIT_KMH;

	/**
	 * Localized compass labels, filled under the activity lock in onCreate and read under the same
	 * lock on the worker thread through getDirectStrFromAngle.
	 */
	private String STR_DIRECTION_N = null;
	private String STR_DIRECTION_NE = null;
	private String STR_DIRECTION_E = null;
	private String STR_DIRECTION_SE = null;
	private String STR_DIRECTION_S = null;
	private String STR_DIRECTION_SW = null;
	private String STR_DIRECTION_W = null;
	private String STR_DIRECTION_NW = null;

	private Context mContext;
	/**
	 * Starts true, so the first updateLayout call recolours text only when the setting reports
	 * night mode.
	 */
	boolean mIsDayMode = true;

	/**
	 * View whose background colour gives the day or night dimming.
	 */
	private View mDimView;

	private int mNavDayColor;

	private LocationListener mLocationListener;

	/**
	 * Created by the LocationListener constructor and overwritten in place with each accepted fix.
	 */
	Location mLastLocation;

	/**
	 * Guards the speed and direction setup in onResume.
	 */
	private boolean startedTrack = true;
	/**
	 * Set when this activity switched location service on itself, so onDestroy toggles it back and
	 * clears the flag.
	 */
	private boolean mNeedToggleGPS = false;

	private SmartCarDockSettingUtil mSettingUtil;
	private BroadcastReceiver mBatteryReceiver = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy; handles docking and the two day/night
	 * actions.
	 */
	private final BroadcastReceiver mDockEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (null == intent) {
				return;
			}

			String action = intent.getAction();
			if (Intent.ACTION_DOCK_EVENT.equals(action)) {
				if (action.equals(Intent.ACTION_DOCK_EVENT)) {
					// A missing EXTRA_DOCK_STATE defaults to DOCKED_NONE, so such an intent is
					// handled like undocking.
					switch (intent.getIntExtra(Intent.EXTRA_DOCK_STATE,
							DOCKED_NONE)) {
					case DOCKED_CAR: {
						if (DEBUG)
							Log.d(tag, "DOCKED_CAR");
						break;
					}
					case DOCKED_NONE: {
						if (DEBUG)
							Log.d(tag, "DOCKED_NONE");
						// If undocked, exit when launched by HD.
						if (AppUtils.isLaunchedByHD()) {
							// finish() closes the map only when AppUtils.isLaunchedByHD() reports
							// true; otherwise undocking just logs.
							finish();
						}
						break;
					}
					}
				}
			} else if (NIGHT_MODE_ACTIVE_ACTION.equals(action)
					&& !mSettingUtil.checkCarDockDayMode()) {
				// A night action changes the dim colour only when the setting is not in day mode,
				// and a day action only when it is; a mismatched action falls through to the log
				// branch.
				mDimView.setBackgroundResource(R.color.nightDimColor);
			} else if (DAY_MODE_ACTIVE_ACTION.equals(action)
					&& mSettingUtil.checkCarDockDayMode()) {
				mDimView.setBackgroundResource(R.color.dayDimColor);
			} else {
				if (DEBUG) {
					Log.d(tag, "unKnown Event received");
				}
			}
		}
	};

	/**
	 * In order to handle data connectivity, we monitor the connection status
	 */
	private final BroadcastReceiver mDataEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// get the connection status
			ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			// Any CONNECTED network makes connected true, and disconnected only matters when no
			// network is connected, so an idle radio beside a live one gives no toast.
			NetworkInfo[] info = connec.getAllNetworkInfo();
			boolean connected = false;
			boolean disconnected = false;
			for (int i = 0; i < info.length; i++) {
				Log.d(tag, "network       " + info[i].getType());
				Log.d(tag, "sub network   " + info[i].getSubtypeName());
				Log.d(tag, "network state " + info[i].getState());
				if (info[i].getState().equals(NetworkInfo.State.CONNECTED)) {
					connected = true;
				} else if (info[i].getState().equals(
						NetworkInfo.State.DISCONNECTED)) {
					disconnected = true;
				}
			}
			if (connected) {
				Log.d(tag, "CONNECTED");
				// Redraws the map so tiles missed while offline can load.
				mMapView.invalidate();
				List<Overlay> mapOverlays = mMapView.getOverlays();
				// Center the map on my location once the first fix arrives.
				mMyLocationOverlay
						.runOnFirstFix(new Runnable() {
									public void run() {
										GeoPoint myLocation = mMyLocationOverlay
												.getMyLocation();
										if (myLocation != null) {
											try {
												mMapView.getController()
														.animateTo(myLocation);
											} catch (NullPointerException ex) {
												// catch null point exception
												// when call getController
												Log.e(tag,
														"Catch null pointer exception when animate to my location.");
											} catch (ArrayIndexOutOfBoundsException ex) {
												// catch
												// ArrayIndexOutOfBoundsException
												// when call getController
												Log.e(tag,
														"Catch array index out of bound exception when animate to my location.");
											}
										}

									}
								});
				// Runs on every connectivity broadcast that finds a connection; the overlay is
				// added to the map's overlay list only once.
				if (!mapOverlays.contains(mMyLocationOverlay)) {
					mapOverlays.add(mMyLocationOverlay);
				}
				// Called on every connected broadcast, which restarts the overlay's location
				// updates even when already running.
				mMyLocationOverlay.enableMyLocation();
			} else if (disconnected) {
				Log.d(tag, "DISCONNECTED");
				// The toast tells the user that map data can't load while no network is connected.
				Toast.makeText(
						mContext,
						getString(R.string.data_connectivity_loss),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Started in onCreate and quit in onDestroy; its looper drives mLocaCalcuHandler.
	 */
	private HandlerThread mThread;
	/**
	 * Volatile because these are set on the main thread and used from location callbacks.
	 */
	private volatile Looper mLocaCalcuLooper;
	private volatile LocaCalcuHandler mLocaCalcuHandler;
	private LocationManager mLocationManager;

	/**
	 * Built during construction, so it is bound to the main looper; refreshUI touches views and
	 * must run here.
	 */
	private final Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_UI_UPDATE:
				if (DEBUG) {
					Log.d(tag, "recv msg MSG_UI_UPDATE");
				}
				refreshUI();
				break;
			}
		}
	};

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mContext = this;
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mSettingUtil = new SmartCarDockSettingUtil(mContext);

        setContentView(R.layout.car_dock_map);
		// Text colour for day mode, used by updateLayout.
		mNavDayColor = mContext.getResources().getColor(R.color.MapDayColor);
		
        mMapView = (MapView) findViewById(R.id.mapView);

        // Uses a 16-bit RGB pixel format for the window surface.
        getWindow().setFormat(PixelFormat.RGB_565);

		// This lock pairs with the synchronized block in CalcuWithLocation that reads these labels
		// from the worker thread.
		synchronized (this) {
			STR_DIRECTION_N = getString(R.string.N);
			STR_DIRECTION_NE = getString(R.string.NE);
			STR_DIRECTION_E = getString(R.string.E);
			STR_DIRECTION_SE = getString(R.string.SE);
			STR_DIRECTION_S = getString(R.string.S);
			STR_DIRECTION_SW = getString(R.string.SW);
			STR_DIRECTION_W = getString(R.string.W);
			STR_DIRECTION_NW = getString(R.string.NW);

		}

		EMPTY_PLACEHOLDER = getString(R.string.EmptyReplacer);
		EMPTY_SPEED_PLACEHOLDER = getString(R.string.EmptySpeed);
		EMPTY_DIRECTION_PLACEHOLDER = getString(R.string.EmptyDirection);

		SPEED_UNIT_MPH = getString(R.string.MileUnit);
		SPEED_UNIT_KMH = getString(R.string.KmUnit);

		mTVGpsSpeed = (TextView) findViewById(R.id.speedVal);
		mTVGpsDirection = (TextView) findViewById(R.id.directionVal);
		mTVSpeedUnit = (TextView) findViewById(R.id.speedUnit);

		mBtnBackBkgd = (LinearLayout) findViewById(R.id.BtnBackBkgd);
		mBtnBackBkgd.setOnClickListener(this);
		mBtnNavigationBkgd = (FrameLayout) findViewById(R.id.BtnNavBkgd);
		mBtnNavigationBkgd.setOnClickListener(this);
		mBtnGMapBkgd = (FrameLayout) findViewById(R.id.BtnGMapBkgd);
		mBtnGMapBkgd.setOnClickListener(this);
		mBtnCenterMeBkgd = (FrameLayout) findViewById(R.id.BtnCenterMeBkgd);
		mBtnCenterMeBkgd.setOnClickListener(this);
		mBtnTrafficBkgd = (FrameLayout) findViewById(R.id.BtnTrafficBkgd);
		mBtnTrafficBkgd.setOnClickListener(this);
		// Has to follow setContentView because it looks up the More button in the inflated layout.
		handleMoreButton();

		mDimView = findViewById(R.id.dimControl);

		mTextBack = (TextView) findViewById(R.id.TextBack);
		mTextCenterMe = (TextView) findViewById(R.id.TextCenterMe);
		mTextTraffic = (TextView) findViewById(R.id.TextTraffic);
		mTextNav = (TextView) findViewById(R.id.TextNav);
		mTextGMap = (TextView) findViewById(R.id.TextGMap);

		// Runs after the text views are found, since it sets their colours.
		updateLayout();
		
		// App status is set true here and in onResume, and false in onPause.
		mSettingUtil.setAppStatus(true);
		//Check the Preference value of showing traffic
		if (mSettingUtil.whetherShowTraffic()) {
			mMapView.setTraffic(true);
			mSettingUtil.enableTraffic(true);
			mBtnTrafficBkgd.setBackgroundResource(R.drawable.button_focused);
		} else {
			mMapView.setTraffic(false);
			mSettingUtil.enableTraffic(false);
			mBtnTrafficBkgd.setBackgroundResource(R.drawable.bg_followme);
		}

        mMapController = mMapView.getController();
        
        //Remove the built-in zoom button.
		mMapView.setBuiltInZoomControls(false);
        mMapView.displayZoomControls(false);
        
        //Use our own zoom button.
		mMapView.getOverlays()
				.add(new SmartCarDockZoomOverlay(getBaseContext(), mMapView));
        
		//Set the default zoom level, 1 = Earth, 20 = BuidingLevel
        mMapController.setZoom(16);
        
        // Get the current list of overlays and add the my-location overlay
        List<Overlay> overlays = mMapView.getOverlays();
        mMyLocationOverlay = new SmartCarDockMyLocationOverlay(this, mMapView);
		// Center the map on my location once the first fix arrives.
		mMyLocationOverlay.runOnFirstFix(new Runnable() {
					public void run() {
						if (DEBUG) {
							Log.d(tag, "get initial fix on location");
						}
						if (mMyLocationOverlay.getMyLocation() != null) {
							try {
								mMapView.getController().animateTo(
										mMyLocationOverlay.getMyLocation());
							} catch (NullPointerException ex) {
								// catch null point exception when call
								// getController
							}
						}
					}

				});
        // Added after the zoom overlay, so it comes later in the overlay list.
        overlays.add(mMyLocationOverlay);
		mMyLocationOverlay.enableMyLocation();

		// The thread must be started before getLooper, which waits until the thread's looper
		// exists, so the handler gets a live queue.
		mThread = new HandlerThread("LocationCalculator");
		mThread.start();

		mLocaCalcuLooper = mThread.getLooper();

		mLocaCalcuHandler = new LocaCalcuHandler(mLocaCalcuLooper);

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (USE_GPS) {
			mLocationListener = new LocationListener(
					LocationManager.GPS_PROVIDER);
		} else {
			mLocationListener = new LocationListener(
					LocationManager.NETWORK_PROVIDER);
		}

		// If location service is off in settings, turn GPS on and remember it, so onDestroy can
		// undo the change.
		if (!mSettingUtil.isLocServOnBySetting()) {
			mSettingUtil.toggleGpsLocServOnBySetting();
			mNeedToggleGPS = true;
		}
		IntentFilter dockEventFilter = new IntentFilter();
		dockEventFilter.addAction(Intent.ACTION_DOCK_EVENT);
		dockEventFilter.addAction(SmartCarDockMapActivity.DAY_MODE_ACTIVE_ACTION);
		dockEventFilter.addAction(SmartCarDockMapActivity.NIGHT_MODE_ACTIVE_ACTION);
		registerReceiver(mDockEventReceiver, dockEventFilter);

		IntentFilter dataEventFilter = new IntentFilter();
		dataEventFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mDataEventReceiver, dataEventFilter);

		registerBatteryReceiver();

    }

	/**
	 * Register battery change event receiver.
	 */
	private void registerBatteryReceiver() {
		mBatteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AppUtils.updateWakelock(context, intent);
			}
		};
		// ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the latest battery intent,
		// and the wakelock is set right away without waiting for the next change.
		Intent battery = registerReceiver(mBatteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		AppUtils.updateWakelock(mContext, battery);
	}

	public Context getContext() {
		return mContext;
    }

	@Override
    protected void onResume() {
		Log.d(tag, "onResume");
		super.onResume();

		updateLayout();

		mSettingUtil.setAppStatus(true);

		// Reread on each resume so a unit changed in settings applies to the next fix.
		mSpeedUnit = mSettingUtil.getSpeedUnit();

		if (startedTrack) {
			// Updates start only when both the speed/direction setting and the GPS setting are on;
			// otherwise the placeholders are shown at once.
			if (mSettingUtil.whetherShowDirectSpeed()
					&& mSettingUtil.isGpsLocServOnBySetting()) {
				registerLocationService();
			} else {
				mStrGpsDirection = EMPTY_DIRECTION_PLACEHOLDER;
				mStrGpsSpeed = EMPTY_SPEED_PLACEHOLDER;
				mStrSpeedUnit = EMPTY_PLACEHOLDER;

				mTVGpsDirection.setText(mStrGpsDirection);
				mTVGpsSpeed.setText(mStrGpsSpeed);
				mTVSpeedUnit.setText(mStrSpeedUnit);
			}
		}

		if (!mMyLocationOverlay.isMyLocationEnabled()) {
			if (DEBUG) {
				Log.v(tag, "call mMyLocationOverlay.enableMyLocation");
			}
			mMyLocationOverlay.enableMyLocation();
		} else {
			// Disabling then enabling restarts the overlay's location updates when they are
			// already on.
			mMyLocationOverlay.disableMyLocation();
			mMyLocationOverlay.enableMyLocation();
		}

		// Restores the dim colour from mIsDayMode, which updateLayout refreshed above.
		if (mIsDayMode) {
			mDimView.setBackgroundResource(R.color.dayDimColor);
		} else {
			mDimView.setBackgroundResource(R.color.nightDimColor);
		}

	}
    
    @Override
    protected void onPause() {
		Log.d(tag, "onPause");
        super.onPause();

		if (mMyLocationOverlay.isMyLocationEnabled()) {
			if (DEBUG) {
				Log.v(tag, "call mMyLocationOverlay.disableMyLocation");
			}
			mMyLocationOverlay.disableMyLocation();
		}
		// Pairs with the start in onResume; the helper swallows any exception from removeUpdates.
		stopReceivingLocationUpdatesGps();
		mSettingUtil.setAppStatus(false);
    }

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(tag, "onDestroy()");
		super.onDestroy();

		unregisterReceiver(mDockEventReceiver);
		unregisterReceiver(mDataEventReceiver);

		// Turns the GPS setting back only if this activity turned it on.
		if (mNeedToggleGPS) {
			mSettingUtil.toggleGpsLocServOnBySetting();
			mNeedToggleGPS = false;
		}
		unregisterReceiver(mBatteryReceiver);
		mBatteryReceiver = null;
		// Quitting the looper drops any location message still waiting in the worker queue.
		if (null != mThread) {
			mThread.quit();
			mThread = null;
		}

		// Closes a popup left open, so it does not outlive the activity.
		dismissPopupMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.common_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.menu_settings: {
			Intent intent = new Intent();
			if (intent != null) {
				intent.setClass(this, SmartCardockSettingTopActivity.class);
				try {
					this.startActivity(intent);
				} catch (Exception exp) {
					Log.d(tag, "exception on launching activity" + exp.toString());
				}
			} else {
				Toast.makeText(this,
						getString(R.string.preference_fail),
						Toast.LENGTH_LONG).show();
				handled = false;
			}
			break;
		}

		// Exit goes to the home screen through AppUtils instead of finishing this activity.
		case R.id.menu_exit: {
			AppUtils.launchHomeScreen(mContext);
			break;
		}
		default:
			handled = false;
			break;
		}

		return handled;
	}

	/**
	 * The popup and the options menu both inflate R.menu.common_menu, so one handler serves both.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	/**
	 * MapActivity requires this override; it always returns true.
	 */
	protected boolean isRouteDisplayed() {
		return true;
	}

	/**
	 * Returns null before onCreate has created the overlay.
	 */
	public Location getCurrentLocation() {
		return mMyLocationOverlay != null ? mMyLocationOverlay.getLastFix()
				: null;
	}

	public MapView getMapView() {
		return this.mMapView;
	}

	/**
	 * Runs on the worker thread. It fills the speed, unit and direction strings from one fix and
	 * copies the fix into mLastLocation; LocaCalcuHandler then asks for a UI refresh whatever the
	 * outcome.
	 */
	private void CalcuWithLocation(Location location) {
		Location tmpLocation = location;
		double latitude = tmpLocation.getLatitude();
		double longitude = tmpLocation.getLongitude();
		// When both coordinates are near zero, the strings and mLastLocation keep their earlier
		// values.
		if (Math.abs(latitude) < NUTS_DOUBLE_VALUE
				&& Math.abs(longitude) < NUTS_DOUBLE_VALUE) {
			if (DEBUG) {
				Log.d(tag, "return because of latitude or longitude==0");
			}
		} else {

			// GPS data initialization
			mStrGpsDirection = EMPTY_DIRECTION_PLACEHOLDER;
			mStrGpsSpeed = EMPTY_SPEED_PLACEHOLDER;
			mStrSpeedUnit = EMPTY_PLACEHOLDER;

			// A fix that lacks speed or bearing keeps the placeholder set above for that field.
			boolean hasSpeed = tmpLocation.hasSpeed();
			boolean hasBearing = tmpLocation.hasBearing();

			if (hasSpeed) {
				float fSpeedInMetersPerSecond = tmpLocation.getSpeed();
				String temp;
				// Unit conversion: M/s to MPH/KMPH
				if (mSpeedUnit == MPH) {
					// Example: 10 m/s gives 3.6 × 10 = 36 km/h, and 36 × 0.62137 ≈ 22.37, which
					// rounds to 22 mph; the km/h branch would show 36.
					temp = String
							.valueOf(Math
									.round(3.6 * (fSpeedInMetersPerSecond) * 0.62137));
					mStrSpeedUnit = SPEED_UNIT_MPH;
				} else {
					temp = String
							.valueOf(Math
									.round(3.6 * (fSpeedInMetersPerSecond)));
					mStrSpeedUnit = SPEED_UNIT_KMH;
				}
				mStrGpsSpeed = temp;
			}

			// Same lock as onCreate, which fills the direction labels that getDirectStrFromAngle
			// returns.
			synchronized (this) {
				if (hasBearing) {
					float bearingAngle = tmpLocation.getBearing();
					mStrGpsDirection = getDirectStrFromAngle(bearingAngle);
				}
			}
			// Copies the fields into the existing mLastLocation object instead of replacing it.
			mLastLocation.set(tmpLocation);
		}
		return;
	}

	/**
	 * Compares the day/night setting with mIsDayMode and recolours all eight text views only when
	 * they differ; night colour comes from mSettingUtil.mNightColor.
	 */
	private void updateLayout() {
		boolean isDayMode = mSettingUtil.checkCarDockDayMode();
		if (mIsDayMode != isDayMode) {
			mIsDayMode = isDayMode;
			mTextBack.setTextColor(mIsDayMode ? mNavDayColor
					: mSettingUtil.mNightColor);
			mTextCenterMe.setTextColor(mIsDayMode ? mNavDayColor
					: mSettingUtil.mNightColor);
			mTextTraffic.setTextColor(mIsDayMode ? mNavDayColor
					: mSettingUtil.mNightColor);
			mTextNav.setTextColor(mIsDayMode ? mNavDayColor
					: mSettingUtil.mNightColor);
			mTextGMap.setTextColor(mIsDayMode ? mNavDayColor
					: mSettingUtil.mNightColor);
			mTVGpsSpeed
					.setTextColor(mIsDayMode ? mNavDayColor
							: mSettingUtil.mNightColor);
			mTVGpsDirection.setTextColor(mIsDayMode ? mNavDayColor
					: mSettingUtil.mNightColor);
			mTVSpeedUnit.setTextColor(mIsDayMode ? mNavDayColor
					: mSettingUtil.mNightColor);
		}
	}

	/**
	 * Runs on the main thread through mUiHandler. While bringToCenter is set, each refresh
	 * recenters the map on the overlay's location, so the map follows the user.
	 */
	private void refreshUI()
	{
		mTVGpsDirection.setText(mStrGpsDirection);
		mTVGpsSpeed.setText(mStrGpsSpeed);
		mTVSpeedUnit.setText(mStrSpeedUnit);
		if (mMyLocationOverlay != null && mMyLocationOverlay.bringToCenter) {
			GeoPoint myLocation = mMyLocationOverlay
					.getMyLocation();
			if (null != myLocation) {
				if (DEBUG) {
					Log.d(tag, "latitude="
							+ myLocation.getLatitudeE6() + " longitude="
							+ myLocation.getLongitudeE6());
				}
				mMapController.setCenter(myLocation);
			}
		}
	}

	/**
	 * register location service
	 */
	private void registerLocationService() {
		startReceivingLocationUpdatesGps();
	}

	/**
	 * Asks for fixes at most once per 1000 ms with no minimum distance; because onResume calls
	 * this on the main thread, the callbacks arrive on the main looper.
	 */
	private void startReceivingLocationUpdatesGps() {

		if (DEBUG) {
			Log.d(tag, "startReceivingLocationUpdatesGps() ");
		}
		// This monitors the GPS data.
		if (null != mLocationManager) {
			try {
				String provider = LocationManager.GPS_PROVIDER;
				mLocationManager.requestLocationUpdates(provider, 1000L,
						0f, mLocationListener);
			} catch (SecurityException exp) {
				if (DEBUG) {
					Log.v("Location Test", "SecurityException occurred");
				}
			} catch (IllegalArgumentException exp) {
				if (DEBUG) {
					Log.v("Location Test", "IllegalArgumentException happen");
					Log.d(tag, "provider does not exist " + exp.getMessage());
				}
			}
			if (DEBUG) {
				Log.v(tag,
						"Finish call mLocationManager.requestLocationUpdates_gps");
			}
		}

	}

	/**
	 * Stops receiving GPS location updates.
	 */
	private void stopReceivingLocationUpdatesGps() {
		if (DEBUG) {
			Log.d(tag, "stopReceivingLocationUpdatesGps");
		}

		if (null != mLocationManager) {
			try
			{
				mLocationManager.removeUpdates(mLocationListener);
			}catch(Exception e)
			{
				// ignored
			}
		}
	}

	/**
	 * Splits the circle into eight 45° sectors centred on the compass points; N covers [337.5,
	 * 360] and [0, 22.5). Example: 100° satisfies 67.5 ≤ 100 < 112.5, so E; 350° is N. An angle
	 * below 0 or above 360 matches no branch and returns null.
	 */
	String getDirectStrFromAngle(float angle) {
		String directionString = null;

		if ((angle >= 0 && angle < 22.5)
				|| (angle >= (360.0 - 22.5) && angle <= 360.0)) {
			directionString = STR_DIRECTION_N;
		} else if (angle >= 22.5 && angle < (22.5 + 45)) {
			directionString = STR_DIRECTION_NE;
		} else if (angle >= (22.5 + 45) && angle < (22.5 + 45 + 45)) {
			directionString = STR_DIRECTION_E;
		} else if (angle >= (22.5 + 45 + 45) && angle < (22.5 + 45 + 45 + 45)) {
			directionString = STR_DIRECTION_SE;
		} else if (angle >= (22.5 + 45 + 45 + 45)
				&& angle < (22.5 + 45 + 45 + 45 + 45)) {
			directionString = STR_DIRECTION_S;
		} else if (angle >= (22.5 + 45 + 45 + 45 + 45)
				&& angle < (22.5 + 45 + 45 + 45 + 45 + 45)) {
			directionString = STR_DIRECTION_SW;
		} else if (angle >= (22.5 + 45 + 45 + 45 + 45 + 45)
				&& angle < (22.5 + 45 + 45 + 45 + 45 + 45 + 45)) {
			directionString = STR_DIRECTION_W;
		} else if (angle >= (22.5 + 45 + 45 + 45 + 45 + 45 + 45)
				&& angle < (22.5 + 45 + 45 + 45 + 45 + 45 + 45 + 45)) {
			directionString = STR_DIRECTION_NW;
		}
		return directionString;

	}

	/**
	 * The do-while(false) lets break skip the rest. With a hardware menu key it returns false and
	 * leaves the More button as the layout has it; otherwise it shows the button and hooks up its
	 * click listener.
	 */
	private boolean handleMoreButton() {
		Log.d(tag, "handleMoreButton()");
		boolean bNavBarExist = true;
		do {
			ViewConfiguration vc = ViewConfiguration.get(this);
			// If it is a device with permanent menu button, just return
			if (vc.hasPermanentMenuKey()) {
				bNavBarExist = false;
				break;
			}
			mBtnMoreBkgd = (FrameLayout) findViewById(R.id.BtnMoreBkgd);
			mBtnMoreBkgd.setOnClickListener(this);
			if (null != mBtnMoreBkgd) {
				mBtnMoreBkgd.setVisibility(View.VISIBLE);
				mBtnMoreBkgd.setOnClickListener(this);
			}
		} while (false);
		return bNavBarExist;
	}

	/**
	 * Any open popup is dismissed first, so only one exists at a time; it is anchored to the More
	 * button.
	 */
	private void showPopupMenu() {
		Log.d(tag, "showPopupMenu()");
		if (null != mPopupMenu) {
			dismissPopupMenu();
		}
		mPopupMenu = new PopupMenu(this, mBtnMoreBkgd);
		mPopupMenu.inflate(R.menu.common_menu);
		mPopupMenu.setOnMenuItemClickListener(this);
		mPopupMenu.show();

	}

	/**
	 * Does nothing when no popup is open, so onDestroy can call it unconditionally.
	 */
	private void dismissPopupMenu() {
		Log.d(tag, "dismissPopupMenu()");
		if (null != mPopupMenu) {
			mPopupMenu.dismiss();
			mPopupMenu = null;
		}
	}

	/**
	 * The constructor also creates mLastLocation with the provider name.
	 */
	private class LocationListener implements
			android.location.LocationListener {

		String mProvider;

		public LocationListener(String _provider) {
			mProvider = _provider;
			mLastLocation = new Location(mProvider);
		}

		@Override
		public void onLocationChanged(Location location) {
			// Drops a fix still waiting in the worker queue so only the newest is processed; if
			// two fixes arrive before the worker runs, only the second is computed.
			mLocaCalcuHandler.removeMessages(MSG_LOCA_CALCU);
			Message msgMessage = Message.obtain(mLocaCalcuHandler,
					MSG_LOCA_CALCU);
			msgMessage.obj = location;
			msgMessage.sendToTarget();

		}

		@Override
		public void onProviderEnabled(String provider) {

			Log.v(tag, "onProviderEnabled called");

			return;
		}

		@Override
		public void onProviderDisabled(String provider) {
			// The three strings are written from the listener callback thread and shown through
			// the same UI refresh that a fix uses.
			mStrGpsDirection = EMPTY_DIRECTION_PLACEHOLDER;
			mStrGpsSpeed = EMPTY_SPEED_PLACEHOLDER;
			mStrSpeedUnit = EMPTY_PLACEHOLDER;
			// Placeholders reach the screen on the main thread through the same MSG_UI_UPDATE
			// path.
			mUiHandler.sendEmptyMessage(MSG_UI_UPDATE);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

			Log.v(tag, "onStatusChanged called");
			Log.v(tag, "onStatusChanged, status = " + status);

			// Any status change clears the readout until the next fix arrives.
			mStrGpsDirection = EMPTY_DIRECTION_PLACEHOLDER;
			mStrGpsSpeed = EMPTY_SPEED_PLACEHOLDER;
			mStrSpeedUnit = EMPTY_PLACEHOLDER;
			mUiHandler.sendEmptyMessage(MSG_UI_UPDATE);
		}

	}

	/**
	 * Runs on the worker looper; it computes display strings off the main thread, then hands off
	 * to mUiHandler.
	 */
	private final class LocaCalcuHandler extends Handler {
		public LocaCalcuHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOCA_CALCU: {
				CalcuWithLocation((Location) msg.obj);
				// Removing pending refreshes first collapses a burst of fixes into one UI update.
				mUiHandler.removeMessages(MSG_UI_UPDATE);
				Message msgMessage = Message.obtain(mUiHandler,
						MSG_UI_UPDATE);
				msgMessage.sendToTarget();
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (DEBUG) {
			Log.v(tag, "On Click!----");
		}
        int id = v.getId();
		// Every click gives virtual-key haptic feedback before it is handled.
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        switch (id) {
		case R.id.BtnBackBkgd: {
			finish();
			break;
		}

		case R.id.BtnCenterMeBkgd: {
			// Same pattern as onCreate: turn GPS on if needed and record it, so onDestroy reverts
			// it.
			if (!mSettingUtil.isLocServOnBySetting()) {
				mSettingUtil.toggleGpsLocServOnBySetting();
				mNeedToggleGPS = true;
			}
			if (mMyLocationOverlay != null) {
				// The flag stays set, so refreshUI keeps recentering on each later fix, not just
				// this once.
				mMyLocationOverlay.bringToCenter = true;
				GeoPoint myLocation = mMyLocationOverlay.getMyLocation();
				if (null != myLocation) {
					mMapController.setCenter(myLocation);
				}
			}
			break;
		}
		case R.id.BtnTrafficBkgd: {

			// Reads the stored preference and flips it, updating the map's traffic layer, the
			// setting and the button background together.
			if (mSettingUtil.whetherShowTraffic()) {
				mSettingUtil.enableTraffic(false);
				mMapView.setTraffic(false);
				mBtnTrafficBkgd.setBackgroundResource(R.drawable.bg_followme);
			} else {
				mMapView.setTraffic(true);
				mSettingUtil.enableTraffic(true);
				mBtnTrafficBkgd.setBackgroundResource(R.drawable.button_focused);
			}
			break;
		}

		case R.id.BtnNavBkgd: {
			if (DEBUG) {
				Log.d(tag, "Navigation clicked");
			}
			// Opens the maps app's activity directly with a fixed directions URI; a failure, such
			// as the app being absent, is only logged.
			Intent intentNavigation = new Intent(Intent.ACTION_VIEW);
			intentNavigation.addCategory(Intent.CATEGORY_DEFAULT);
			ComponentName cnNavigation = new ComponentName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			intentNavigation.setComponent(cnNavigation);
			Uri dataNavigation = Uri
					.parse("http://maps.google.com/?myl=saddr&dirflg=d&daddr=");
			intentNavigation.setData(dataNavigation);
			try {
				startActivity(intentNavigation);
			} catch (Exception exp) {
				Log.d(tag, "exception on launching navigation " + exp.toString());
			}
			break;
		}

		case R.id.BtnGMapBkgd: {
			if (DEBUG) {
				Log.d(tag, "BtnGMapBkgd clicked");
			}
			// Opens the maps app's places activity as a launcher start; failures are only logged.
			Intent intentMore = new Intent(Intent.ACTION_MAIN);
			intentMore.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cnNavigation = new ComponentName("com.google.android.apps.maps",
					"com.google.android.maps.PlacesActivity");
			intentMore.setComponent(cnNavigation);
			try {
				startActivity(intentMore);
			} catch (Exception exp) {
				Log.d(tag, "exception on launching place");
			}
			break;
		}

		case R.id.BtnMoreBkgd: {
			// Reached only when handleMoreButton showed the button, which happens on devices
			// without a hardware menu key.
			showPopupMenu();
			break;
		}
		default: {
			break;
		}
		}

	}
}
