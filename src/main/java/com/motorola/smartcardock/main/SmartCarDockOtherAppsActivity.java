/*
 * Screen with six user-chosen app slots. It hands their work to a SmartCarDockAppManager: onCreate
 * sets the resource name prefixes and slot count, starts the manager and builds the views, and
 * onDestroy stops it. Picker results whose request codes fall in the manager's range are passed
 * back to the manager. A reset-all only sets resetToDefault, and the slot and title views are then
 * rebuilt at the next onResume.
 */
package com.motorola.smartcardock.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.utility.AppUtils;
import com.motorola.smartcardock.utility.SmartCarDockAppManager;

public class SmartCarDockOtherAppsActivity extends SmartCarDockActivity implements View.OnClickListener {
	public static final String CARDOCK_OTHER_APP_SHAREDPREF = "otherAppSharedPref";
	static final String CARDOCK_BUTTON_RES_NAME = "add_app_layout";
	static final String CARDOCK_APP_IMAGE_RES_NAME = "add_app_imageview";
	static final String CARDOCK_APP_TEXT_RES_NAME = "button_textview";
	static final int APPS_COUNT = 6;
	static final int APPS_START_INDEX = 0;

	private static final String TAG = "SmartCarDockOtherAppsActivity";
	private static final boolean DEBUG = true;

	private SmartCarDockAppManager mAddAppManager = null;
	public boolean resetToDefault = false;

	/**
	 * Gives haptic feedback and logs; it does not act on the view id.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			v.getId();
			if (DEBUG)
				Log.v(TAG, "onClickListener: hit default");
		}
	};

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
		mContext = this;
		setContentView(R.layout.sm_other_apps);
		mAddAppManager = new SmartCarDockAppManager(this, mSettingUtil, CARDOCK_OTHER_APP_SHAREDPREF);

		// The name prefixes and the count of 6 are set before start() and initAppViews run.
		mAddAppManager.setAppResourceInfo(CARDOCK_BUTTON_RES_NAME, CARDOCK_APP_IMAGE_RES_NAME,
				CARDOCK_APP_TEXT_RES_NAME, APPS_COUNT);
		mAddAppManager.start();
		initiateLayout();
		mTitleText.setText(R.string.OTHERAPPS);
		refershLayoutTitle();
	}

	@Override
	public void onResume() {
		if (DEBUG)
			Log.d(TAG, "onResume() ");
		super.onResume();
		// A reset-all that arrives while the screen is away takes effect when it comes back;
		// otherwise only the text colours are applied again.
		if (resetToDefault) {
			initiateLayout();
			resetToDefault = false;
		} else {
			setButtonTextColor();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (DEBUG)
			Log.d(TAG, "onDestroy()");

		mAddAppManager.stop();
		AppUtils.nullViewDrawablesRecursive(mMainLayout);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes in this range come from the app picker
		if (requestCode >= SmartCarDockAppManager.FIRST_APP_MANAGER_REQUEST_CODE
				&& requestCode <= SmartCarDockAppManager.LAST_APP_MANAGER_REQUEST_CODE) {
			mAddAppManager.onActivityPickerResult(requestCode, data);
		}
	}

	@Override
	protected void handleResetAll() {
		Log.d(TAG, "handleResetAll()");
		resetToDefault = true;
	}

	@Override
	public void onClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		super.onClick(v);
	}

	private void initiateLayout() {
		Log.d(TAG, ">>>>initiateLayout()");
		mAddAppManager.initAppViews();
		intiateTitleLayout();
	}
}
