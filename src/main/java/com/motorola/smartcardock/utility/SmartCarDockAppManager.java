/*
 * Drives a row of app-shortcut slots on the dock screen: it finds each slot's views by a
 * resource-name prefix plus an index, fills the slot from a component saved in SharedPreferences,
 * launches that component on click and opens the system activity picker on long click. The caller
 * sets the resource names and counts, then calls start() to allocate the per-slot arrays and
 * register package receivers, then initAppViews() to bind the views; stop() undoes start(). Slot
 * state lives in parallel arrays indexed by a compacted slot number, and package changes trigger a
 * refresh. Configured default apps are placed first, and a user pick they displace is moved to a
 * free slot.
 */
package com.motorola.smartcardock.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.main.SmartCarDockActivity;

public class SmartCarDockAppManager implements View.OnClickListener, View.OnLongClickListener{
	static final String TAG = "SmartCarDockAppManager";
	private static final boolean DEBUG = true;
    /**
     * Picker results come back with requestCode = slot + FIRST_APP_MANAGER_REQUEST_CODE, so the
     * 10000..10100 range covers slots 0 to 100; INVALID marks that no picker is pending.
     */
    public static final int INVALID_APP_MANAGER_REQUEST_CODE = 0;
    public static final int FIRST_APP_MANAGER_REQUEST_CODE = 10000;
    public static final int LAST_APP_MANAGER_REQUEST_CODE = 10100;
	/**
	 * Request code of the picker launched by startAppPickerActivity, kept so stop() can close a
	 * picker still open; reset once its result arrives.
	 */
	private int mAddAppRequestCode = INVALID_APP_MANAGER_REQUEST_CODE;
	private boolean mIsDayMode = true;
	private static final String SHOW_ADDAPP="show_addapp";
	/**
	 * These three prefixes are static, so every instance shares the last values passed to
	 * setAppResourceInfo.
	 */
	private static String mAppButtonResIdName = null;
	private static String mAppIconResIdName = null;
	private static String mAppTextResIdName = null;
	private static String SHARED_PREF_NAME = "component";
	private static String SHARED_PREF_SHOW_DLG= "show_guidance_dialog";
	/**
	 * The per-slot arrays below are sized mTotalAppCount in start(), but initAppViews fills only
	 * the first mValidAppCount entries; keys here are "component" plus the slot number.
	 */
	private String[] mAppComponentKeys = null;
	/**
	 * View id of each slot's click target, matched against the clicked view in onClick and
	 * onLongClick to find the slot.
	 */
	private int[] mAppIds = null;
	private Activity  mActivity;
	private Resources mResource;
	private SmartCarDockSettingUtil mSettingUtil = null;
	private PackageManager mPackageManager;
	private SharedPreferences.Editor mEditor;
	private TypedArray mAppPreloadIconIds = null;
	private String[] mAppPreloadComps = null;
	private String[] mDefaultAppComps = null;
	private int mDefaultCompResId = 0;
	private ComponentName[] mAppComponents = null;
	private LinearLayout[] mAppImageButtons = null;
	private ImageView [] mAppImageViews = null;
	private TextView [] mAppTextViews = null;
	/**
	 * True when the slot holds a resolvable component; setAddApp sets it false, which makes
	 * onClick show the add-app dialog instead of launching.
	 */
	private boolean [] mAppAvailable = null;
	private SharedPreferences mSharedPrefs = null;
	/**
	 * Slots below this index hold default apps, so a long click launches them rather than opening
	 * the picker; setDefaultComponents sets it to the number of installed defaults placed.
	 */
	private int mCustomedStartIndex = 0;
	/**
	 * mTotalAppCount is how many layout indices are probed; mValidAppCount is how many slot views
	 * were actually found.
	 */
	private int mTotalAppCount = 0;
	private int mValidAppCount = 0;
	private SmartCarDockDrawableUtil mDrawableUtil = null;
	private String mSharedPrefLocation;
	
	public SmartCarDockAppManager(Activity activity, SmartCarDockSettingUtil settingUtils, String sharedPref){
		mActivity = activity;
		mSettingUtil=settingUtils;
		mSharedPrefLocation = sharedPref;
	}

	public String getAppButtonName() {
		return mAppButtonResIdName;
	}

	/**
	 * Must be called before start(), which sizes all slot arrays from totalAppCount; the names are
	 * prefixes to which initAppViews appends each index.
	 */
	public void setAppResourceInfo(String appButtonName, String appIconName, String appTextVName, int totalAppCount) {
		mAppButtonResIdName = appButtonName;
		mAppIconResIdName = appIconName;
		mAppTextResIdName = appTextVName;
		mTotalAppCount = totalAppCount;
	}

	public void setCustomedAppInfo(int startIndex) {
		mCustomedStartIndex = startIndex;
	}
	public void setDefaultAppResId(int defaultCompResId) {
		mDefaultCompResId = defaultCompResId;
	}
	/**
	 * Walks the configured defaults in order and writes each installed one into the next slot from
	 * 0. Example: defaults A, B, C with B not installed and four slots gives A in slot 0, C in
	 * slot 1 and mCustomedStartIndex 2. Entries must be flattened package/class strings for
	 * unflattenFromString. Nothing happens when no default array was loaded.
	 */
	public void setDefaultComponents() {
		if (DEBUG)
			Log.d(TAG, "setDefaultComponents() start.");
		if (mDefaultAppComps != null) {
			ComponentName defaultComponent;
			// Installed default apps are laid out one after another from the first position
			int index = 0;
			// Every default is checked until the mValidAppCount slots found in the layout are full,
			// so a missing default leaves its slot to the next installed one.
			for (int i = 0; i < mDefaultAppComps.length && index < mValidAppCount; i++) {
				defaultComponent = ComponentName.unflattenFromString(mDefaultAppComps[i]);
				String defaultPackage = defaultComponent.getPackageName();
				// Make sure that the default package is installed
				boolean foundPackage = mSettingUtil.checkPackage(defaultPackage);
				if (foundPackage) {
					// Set before saving so that moveAppPostion looks for a free slot only after
					// the slot being filled.
					mCustomedStartIndex = index+1;
					saveDefaultAppInfo(index, defaultComponent);
					index++;
				}
			}
		}
		
	}
	/**
	 * Writes the default into position unless the same component is already saved there. A
	 * different saved component is relocated first; then the default is validated and saved, and
	 * any copy of it in another slot is cleared.
	 */
	private void saveDefaultAppInfo(int position, ComponentName defaultComponent) {
		boolean saved = true;
		String strDefaultComponent = defaultComponent.flattenToString();
		// Check if the default app is already saved in mSharedPrefs
		String existingValue = mSharedPrefs.getString(mAppComponentKeys[position], null);
		if (DEBUG)
			Log.d(TAG, "saveDefaultAppInfo(), position="+position+", strDefaultComponent="+strDefaultComponent
				+", existingValue="+existingValue);
		if (existingValue == null) {
			saved = false;
		} else if (!existingValue.equals(strDefaultComponent)) {
			saved = false;
			// The existing default app is added by user as a customized app. 
			// We need to move this customized app to the rest positions after the default apps are layed.  
			moveAppPostion(position, existingValue);
		}
		if (!saved) {
			mAppComponents[position] = defaultComponent;
			Intent intent = new Intent();
			intent.setComponent(defaultComponent);
			updateAndSaveAppInfo(intent, position);
			// Remove the app which is the same as this default app at the other position
			removeDuplicatedApp(position, defaultComponent);
		}
		
	}
	/**
	 * Clears every other slot whose saved value equals the default and shows the add placeholder
	 * there, so a component is not shown twice. Uses the shared mEditor; putString with null
	 * removes the key.
	 */
	private void removeDuplicatedApp(int curPosition, ComponentName defaultComponent) {
		String strDefaultComponent = defaultComponent.flattenToString();
		String tempValue;
		boolean needToApply = false;
		for (int i = 0; i < mValidAppCount; i++) {
			if (i == curPosition) continue;
			tempValue = mSharedPrefs.getString(mAppComponentKeys[i], null);
			if (strDefaultComponent.equals(tempValue)) {
				mEditor.putString(mAppComponentKeys[i], null);
				mAppComponents[i] = null;
				setAddApp(i);
				needToApply = true;
				if (DEBUG)
					Log.d(TAG, "removeDuplicatedApp(). remove duplicate app " + strDefaultComponent 
						+ " at position " + i);
			}
		}
		if (needToApply)
			// Use apply() to write the preferences asynchronously
			mEditor.apply();
	}
	/**
	 * Detaches the old drawable's callback and clears the image and background before a new image
	 * is set, so the replaced drawable no longer refers to the view.
	 */
	private void releaseImageView(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable != null)
				drawable.setCallback(null);
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
		}
	}
	/**
	 * Relocates a user-picked component that a default is about to overwrite. A component that is
	 * itself in the default list is left alone, because its own default pass places it. The first
	 * empty slot from mCustomedStartIndex on receives it; if none is empty, it is not saved
	 * anywhere and is lost when curPosition is overwritten.
	 */
	private void moveAppPostion(int curPosition, String movedComponent) {
		boolean appNeedMove = true;
		if (DEBUG)
			Log.d(TAG, "moveAppPostion(). curPosition "+ curPosition
				+", movedComponent="+movedComponent);
		if (mDefaultAppComps != null) {
			for (int i = 0; i < mDefaultAppComps.length; i++) {
				if (movedComponent.equals(mDefaultAppComps[i])) {
					appNeedMove = false;
					break;
				}
			}
		}
		if (!appNeedMove) 
			return;
		Intent intent;
		for (int i = mCustomedStartIndex; i < mValidAppCount; i++) {
			// Find a new position for the customized app 
			if ((mAppComponents[i] == null) && (i != curPosition)) {
				if (DEBUG)
					Log.d(TAG, "moveAppPostion(). save to the new position "+ i);
				intent = new Intent();
				intent.setComponent(ComponentName.unflattenFromString(movedComponent));
				updateAndSaveAppInfo(intent, i);
				break;
			}
		}	
	}

	/**
	 * Clears every slot key and re-arms the guidance dialog flag, then rebuilds the views, which
	 * shows every slot as add-app and lays the installed defaults again. Nothing happens before
	 * start() has opened the preferences.
	 */
	public void resetAppMgr() {
		if (mSharedPrefs != null) {
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			for (int i = 0; i < mValidAppCount; i++) {
				editor.putString(mAppComponentKeys[i], null);
			}
			editor.putBoolean(SHARED_PREF_SHOW_DLG, true);
			// Use apply() to write the preferences asynchronously
			editor.apply();
			initAppViews();
		}
	}
	/**
	 * Default slots launch their app on a long click. Other slots open the picker with request
	 * code slot + FIRST_APP_MANAGER_REQUEST_CODE; for example, slot 3 gives 10003. Returns true
	 * only when the view matched a slot, which consumes the long click.
	 */
	public boolean onLongClick(View view) {
    	boolean state= false;
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		if (DEBUG)
			Log.d(TAG, "onLongClick(). ");
        for (int i = 0; i < mTotalAppCount;i++) {
        	if (view.getId() == mAppIds[i]) {
                if (i < mCustomedStartIndex) {	// The app is loaded by default
	                final Intent intent = new Intent(Intent.ACTION_MAIN);
	                intent.addCategory(Intent.CATEGORY_LAUNCHER);
	                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	                intent.setComponent(mAppComponents[i]);
	
	                SmartCarDockActivity.startActivitySafely(mActivity, intent);
                } else if (i <= (LAST_APP_MANAGER_REQUEST_CODE - FIRST_APP_MANAGER_REQUEST_CODE)){
                    startAppPickerActivity(i + FIRST_APP_MANAGER_REQUEST_CODE);
                    if (DEBUG)
                    	Log.d(TAG, "dbg: onLongClick(). startAppPickerActivity for app position " 
                    		+ i);
                } else {
                    if (DEBUG)
                    	Log.d(TAG, "dbg: onLongClick(). " + i 
                    		+ " is out of app request code bounds.");
                }
                state= true;
                break;  
        	}
        }
        return state;
    }

	/**
	 * Only the first mValidAppCount slots are searched. A filled, available slot starts its
	 * component as a new launcher task; an empty or unavailable slot shows the add-app dialog when
	 * the setting allows it. Launch failures are logged, not thrown.
	 */
	public void onClick(View view) {
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        for (int i = 0; i < mValidAppCount; i++) {
        	if (view.getId() == mAppIds[i]) {
                if (mAppComponents[i] != null && mAppAvailable[i]) {
                	final Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent(mAppComponents[i]);

                    try {
                        mActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Unable to launch intent=" + intent);
                    } catch (SecurityException e) {
                        Log.e(TAG, "Launcher does not have the permission to launch "
                                + intent);
                    }
                } else {
                    if(true == mSettingUtil.whetherShowAddApp()) {
	        			mSettingUtil.showAddAppDlg(mActivity.getString(R.string.AddApp_title), 
	        				mActivity.getString(R.string.AddApp_content),
	        				SHOW_ADDAPP);
	        		}
                }
                break;
        	}
        }
    }
	
	/**
	 * Call after setAppResourceInfo and before initAppViews: the arrays are sized by
	 * mTotalAppCount, and initAppViews needs the resources, package manager and preferences
	 * obtained here. Each start needs a matching stop, which unregisters the receiver.
	 */
	public void start() {
		mResource = mActivity.getResources();
		mPackageManager = mActivity.getPackageManager();
		mSharedPrefs = mActivity.getSharedPreferences(mSharedPrefLocation, Context.MODE_PRIVATE);
		mEditor = mSharedPrefs.edit();
		mDrawableUtil = new SmartCarDockDrawableUtil(mActivity);
		mAppComponents = new ComponentName[mTotalAppCount];
		mAppImageViews = new ImageView[mTotalAppCount];
		mAppImageButtons = new LinearLayout[mTotalAppCount];
		mAppTextViews = new TextView[mTotalAppCount];
		mAppIds = new int[mTotalAppCount];
		mAppComponentKeys = new String[mTotalAppCount];
		mAppAvailable = new boolean[mTotalAppCount];

        // Package broadcasts carry a package: data URI, so this filter needs that scheme; the
        // external-application broadcasts carry no data and need a separate filter without one.
        final IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        mActivity.registerReceiver(mReceiver, packageFilter);
        IntentFilter sdFilter = new IntentFilter();
        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        mActivity.registerReceiver(mReceiver, sdFilter);
	}
    /**
     * Closes a picker still pending for this manager and closes the add-app dialog, then drops the
     * drawables of every found slot.
     */
    public void stop() {
    	mActivity.unregisterReceiver(mReceiver);
    	if (mAddAppRequestCode != INVALID_APP_MANAGER_REQUEST_CODE) {
    		mActivity.finishActivity(mAddAppRequestCode);
    	}
    	mSettingUtil.dismissAddAppDlg();
        // mAppImageViews entries are only set for the mValidAppCount slots found in the layout.
        for (int i = 0; i < mValidAppCount;i++) {
        	releaseImageView(mAppImageViews[i]);
			Drawable dHot= mAppImageViews[i].getDrawable();
			if(dHot != null) {
			    dHot.setCallback(null);
			}
    		mAppImageViews[i].setImageDrawable(null);
    		mAppImageViews[i].setBackgroundDrawable(null);
    	}	    	
        mResource = null;
    }
    public void reload() {
    	initAppViews();
    }

    /**
     * Maps the request code back to the slot index; codes outside the range belong to other
     * requests and are ignored. A cancelled picker gives null data, which updateAndSaveAppInfo
     * rejects.
     */
    public void onActivityPickerResult(int requestCode, Intent data){
        if ((requestCode >= FIRST_APP_MANAGER_REQUEST_CODE) && (requestCode <= LAST_APP_MANAGER_REQUEST_CODE)) {
            updateAndSaveAppInfo(data, requestCode - FIRST_APP_MANAGER_REQUEST_CODE);
            mAddAppRequestCode = INVALID_APP_MANAGER_REQUEST_CODE;
        }
    }
    
    /**
     * Asks the system chooser for any launcher activity; the pick is delivered to the activity's
     * result callback, which is expected to pass it on to onActivityPickerResult with the same
     * code.
     */
    private void startAppPickerActivity(int requestCode) {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
        pickIntent.putExtra(Intent.EXTRA_TITLE,
                mActivity.getString(R.string.AddApp_title));
        
        mAddAppRequestCode = requestCode;
        try {
            mActivity.startActivityForResult(pickIntent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "ActivityNotFound. intent=" + pickIntent);
        } catch (Exception e) {
            Log.e(TAG, "Unable to launch intent=" + pickIntent);
        }
    }
    /**
     * Validates the component, which also sets its label and icon, then records it in
     * mAppComponents and persists its flattened form under the slot key. Returns false, saving
     * nothing, for null data, a position beyond the found slots or a component that cannot be
     * resolved.
     */
    private boolean updateAndSaveAppInfo(Intent data, int position) {
        boolean bRet = true;
        if (data != null && position < mValidAppCount) {
        	ComponentName componentName = data.getComponent();
        	if (true == appValidateAndSetApp(position, componentName)) {
        		mAppComponents[position] = componentName;
            	String componentValue = componentName.flattenToString(); 
                // Use apply() to write the preferences asynchronously
                SharedPreferences.Editor editor = mSharedPrefs.edit();
             	editor.putString(mAppComponentKeys[position], componentValue);
                editor.apply();            		
        	}else{
        		Log.e(TAG, "updateAndSaveAppInfo(). component: "+componentName.flattenToString() + " not found");
                bRet = false;
        	}
        } else {
        	if (DEBUG)
        		Log.d(TAG, "updateAndSaveAppInfo(), position="+position+", mValidAppCount="+mValidAppCount);
            bRet = false;
        }
        return bRet;
    }

    /**
     * Rebuilds every slot from the layout and preferences, then lays the defaults. Slots are
     * compacted: only indices whose icon id resolves get a slot number j. Example: mTotalAppCount
     * 6 with icon ids for indices 0, 1 and 3 gives slots 0 to 2, keys component0 to component2 and
     * mValidAppCount 3.
     */
    public void initAppViews() {   
    	if (DEBUG)
    		Log.d(TAG, "initAppViews() start. mTotalAppCount=" + mTotalAppCount);    	
    	// The icon array from an earlier call is recycled before it is obtained again.
    	if (mAppPreloadIconIds != null) {
    		mAppPreloadIconIds.recycle();
    	}
    	// Preload icons and preload components are parallel arrays, matched by position in
    	// setPreloadAppImage.
    	mAppPreloadIconIds = mResource.obtainTypedArray(R.array.preload_icons);
    	mAppPreloadComps =  mResource.getStringArray(R.array.preload_components);
    	if (mDefaultCompResId > 0) {
    		mDefaultAppComps = mResource.getStringArray(mDefaultCompResId);
    	}
		mIsDayMode = mSettingUtil.checkCarDockDayMode();
		int j=0;
        for(int i = 0; i < mTotalAppCount;i++){
        	mAppComponents[i] = null;
            String appButtonResIdName;
            String appIconResIdName;
            String appTextResIdName;
            int resIconId;
            int resTextId;
            int resButtonId = -1;
            if (mAppButtonResIdName != null) {
                // The views for layout index i are named as the prefix with i appended and looked
                // up as ids in this package; getIdentifier gives 0 for a missing name.
                appButtonResIdName = mAppButtonResIdName + i;
                resButtonId = mResource.getIdentifier(appButtonResIdName, "id", "com.motorola.smartcardock");	
                if (resButtonId > 0) {
                    mAppImageButtons[j] = (LinearLayout) mActivity.findViewById(resButtonId);
                    if (DEBUG)
                    	Log.d(TAG, "set mAppImageButtons["+j+"], buttonResName="+appButtonResIdName);
                }
                
            }
            appIconResIdName = mAppIconResIdName + i;
            appTextResIdName = mAppTextResIdName + i;
            resIconId = mResource.getIdentifier(appIconResIdName, "id", "com.motorola.smartcardock");
            resTextId = mResource.getIdentifier(appTextResIdName, "id", "com.motorola.smartcardock");
    		if (DEBUG)
    			Log.d(TAG, "iconResName is "+ appIconResIdName + ", iconResId is "+resIconId);

            if (resIconId > 0) {
        		if (DEBUG)
        			Log.d(TAG, "set the resource info.");
            	mAppImageViews[j] = (ImageView)  mActivity.findViewById(resIconId);
            	mAppTextViews[j] = (TextView) mActivity.findViewById(resTextId);
            	mAppTextViews[j].setTextColor(mIsDayMode?mSettingUtil.mDayColor:mSettingUtil.mNightColor);
            	mAppComponentKeys[j] = SHARED_PREF_NAME + j;
                // A slot whose icon view isn't in the current layout is skipped without advancing
                // j, so the next found index reuses this slot number.
                if (mAppImageViews[j] == null) {
                	if (DEBUG) {
                		Log.d(TAG, "mAppImageViews["+j+"] is null");
                	}
                	continue;
                }
            	String componentValue = mSharedPrefs.getString(mAppComponentKeys[j], null);
            	// The button, when present, is the click target; otherwise the icon is. Its id
            	// goes into mAppIds for matching in onClick and onLongClick.
            	if (mAppButtonResIdName != null && mAppImageButtons[j] != null) {
            		mAppImageButtons[j].setOnClickListener(this);
                	mAppImageButtons[j].setOnLongClickListener(this);
                	mAppIds[j] = resButtonId; 
                	mAppImageButtons[j].setVisibility(View.VISIBLE);
            	} else {
                	mAppImageViews[j].setOnClickListener(this);
                	mAppImageViews[j].setOnLongClickListener(this);
                	mAppIds[j] = resIconId; 
            	}
            	mAppImageViews[j].setVisibility(View.VISIBLE);
                // With no saved component the slot shows the add placeholder. A saved component
                // that no longer resolves also shows it, but its saved value is not removed here.
                if (componentValue == null){
                	setAddApp(j);
                } else {
                	mAppComponents[j] = ComponentName.unflattenFromString(componentValue); 
                	if (!appValidateAndSetApp(j, mAppComponents[j])) {
                		mAppComponents[j] = null;
                		setAddApp(j);
                	}
                } 
            	j++;  
            } else {
            	if (DEBUG) {
            		Log.d(TAG, "not found resource " + appIconResIdName);
            	}
            }
        }
        // Must be set before setDefaultComponents, which fills only slots below this count.
        mValidAppCount = j;
        // Set up the default components
        setDefaultComponents();
    }
    
    
    /**
     * Resolves the component's activity to confirm it is installed, then shows its label (falling
     * back to the class name) and an icon: the app's own bitmap, else a preload icon, else the
     * generic icon. Marks the slot available on success; the caller, not this method, stores the
     * component.
     */
    private boolean appValidateAndSetApp(int position, ComponentName componentName) {
		boolean bRet = false;
        if (componentName == null) {
            Log.e(TAG, "appValidateAndSetApp(). componentName is null. position=" + position);
        } else {
            if (DEBUG)
            	Log.d(TAG, "appValidateAndSetApp(). componentName=" + componentName);
            ActivityInfo activityInfo;
            try {
                activityInfo = mPackageManager.getActivityInfo(componentName, 0);
            	if (activityInfo == null)
            		return bRet;
            } catch (PackageManager.NameNotFoundException e) {
            	  Log.v(TAG, "appValidateAndSetApp() : couldn't resolve name of this app");
            	  e.printStackTrace();
            	  return bRet;
            }
            String appName = activityInfo.loadLabel(mPackageManager).toString();
            if (appName == null) {
            	appName = activityInfo.name;
            }
            if (appName != null) {
            	if (mAppTextViews[position] != null && appName != null) {
            		mAppTextViews[position].setText(appName);
            	}
            	if (!setAppIcon(position, componentName)) {
            		if (!setPreloadAppImage(componentName, position)) {
                		releaseImageView(mAppImageViews[position]);
                    	mAppImageViews[position].setImageResource(R.drawable.ic_addapp_generic);
                	}
            	}
                mAppAvailable[position] = true;
                bRet = true;
            }
        } 
        return bRet;
	}
    /**
     * Runs on each package or external-app change. With defaults configured, the whole layout is
     * rebuilt, because an install or removal can change where defaults go; otherwise each slot is
     * revalidated in place and unresolvable ones become add-app.
     */
    private void appRefreshAll() {
    	if (DEBUG)
    		Log.d(TAG, "appRefreshAll start. mValidAppCount:" + mValidAppCount);
    	if (mDefaultAppComps != null) {
    		initAppViews();
    	}else {
	        for (int i = 0; i < mValidAppCount; i++) {
	        	if (!appValidateAndSetApp(i, mAppComponents[i]))
	        		setAddApp(i);
	        }
    	}
    	if (DEBUG)
    		Log.d(TAG, "appRefreshAll end. ");
	}
	/**
	 * Uses the icon of the first preload entry whose component string is contained in the
	 * flattened component name; returns false when none matches.
	 */
	private boolean setPreloadAppImage(ComponentName componentName, int position) {
		boolean bRet = false;
		for (int i = 0; i < mAppPreloadIconIds.length(); i++) {
			if (componentName.flattenToString().contains(mAppPreloadComps[i])) {
				int resouceID = mAppPreloadIconIds.getResourceId(i, 0);
				releaseImageView(mAppImageViews[position]);
	    		mAppImageViews[position].setImageResource(resouceID);	
	    		bRet = true;
	    		break;
			}
		}
		return bRet;
	}
	/**
	 * Placeholder state: because the slot is marked unavailable, onClick opens the add-app dialog
	 * instead of launching.
	 */
	private void setAddApp(int position) {
		mAppTextViews[position].setText(R.string.add_app);
		releaseImageView(mAppImageViews[position]);
		mAppImageViews[position].setImageResource(R.drawable.ic_add);
		mAppAvailable[position] = false;
    }
   

	// set the icon of app
	private boolean setAppIcon(int position, ComponentName componentName) {
		boolean bRet = false;
		if (DEBUG)
			Log.d(TAG, "setAppIcon() start.");
		Bitmap bitmap = mDrawableUtil.loadAppIconBitmap(componentName, mPackageManager);
		if (bitmap != null) {
			releaseImageView(mAppImageViews[position]);
			mAppImageViews[position].setImageBitmap(bitmap);
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Registered in start() for package and external-application broadcasts and unregistered in
	 * stop(); every matching action refreshes all slots.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
    		if (DEBUG)
    			Log.d(TAG, "onReceive() action:" + action);
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)
                    || Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)){
                appRefreshAll();
            }
        }
    };
}
