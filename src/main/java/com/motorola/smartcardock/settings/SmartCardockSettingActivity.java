/*
 * Builds and runs the car-dock settings screen as a preference fragment, filling its checkboxes
 * and lists from the shared preference file GLOBAL_SETTINGS and keeping list summaries in step
 * with the chosen values. Clicks on the restore-default and conference-call items open dialogs
 * through the nested dialog fragment, which calls back into this fragment's onCreateDialog by
 * dialog id. Confirming a reset clears that file and three others, rebuilds the screen and
 * broadcasts RESET_TO_DEFAULT so other components can clear their own state. A dock-event receiver
 * lives from onCreate to onDestroy and finishes the host activity on undock when
 * AppUtils.isLaunchedByHD() is true.
 */
package com.motorola.smartcardock.settings;

import static com.motorola.smartcardock.settings.SmartCarDockSettingConstants.CONF_CALL_SETTINGS;
import static com.motorola.smartcardock.settings.SmartCarDockSettingConstants.DISABLE_TTS;
import static com.motorola.smartcardock.settings.SmartCarDockSettingConstants.DISPLAY_MODE;
import static com.motorola.smartcardock.settings.SmartCarDockSettingConstants.GLOBAL_SETTINGS;
import static com.motorola.smartcardock.settings.SmartCarDockSettingConstants.RESTORE_DEFAULT;
import static com.motorola.smartcardock.settings.SmartCarDockSettingConstants.SHOW_COMPASS_HEADING;
import static com.motorola.smartcardock.settings.SmartCarDockSettingConstants.SHOW_DISCLAIMER;
import static com.motorola.smartcardock.settings.SmartCarDockSettingConstants.SHOW_SPEED_DIRECT;
import static com.motorola.smartcardock.settings.SmartCarDockSettingConstants.SPEED_UNIT;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.phone.SmartCarDockCallingMainActivity;
import com.motorola.smartcardock.phone.SmartCarDockConfInfoDialog;
import com.motorola.smartcardock.utility.AppUtils;
import com.motorola.smartcardock.utility.SmartCarDockFileUtil;
import com.motorola.smartcardock.utility.SmartCarDockSettingUtil;

/**
 * Acts as the SmartCardockSettingDialogCreatable that its dialog fragments call back into, and as
 * the change listener for the list and speed-and-direction preferences.
 */
public class SmartCardockSettingActivity extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener, SmartCardockSettingDialogCreatable {

    private static final String TAG = "SmartCardockSettingActivity";
    private static boolean DEBUG = true;

    /**
     * Internal file names whose contents give the package and class of a saved app;
     * createPreferenceHierarchy reads both to resolve that app's label.
     */
    private static final String APP_CLASS_FILE = "app_class.txt";
    private static final String APP_PACKAGE_FILE = "app_package.txt";
    /**
     * Dialog ids are passed to showDialog, stored in the dialog fragment and handed back to
     * onCreateDialog and onPrepareDialog, so each id must have a case there.
     */
    private static final int DIALOG_CONF_CALL_INFO = 1;

    private static final int DIALOG_RESET_TO_DEFAULT = 2;
    /**
     * Broadcast action sent after a confirmed reset; it is sent with a null permission, so any
     * registered receiver gets it.
     */
    public static final String RESET_TO_DEFAULT = "com.motorola.smartcardock.resettodefault";
    /**
     * Action to start the car dock settings activity
     */
    public static String ACTION_START_CARDOCK_SETTINGS = "com.motorola.smartcardock.CARDOCK_SETTINGS";

    static Boolean checked = true;
    private CheckBoxPreference mShowDisclaimer;
    private CheckBoxPreference mDisableTTS;
    private CheckBoxPreference mshowDirection;
    private CheckBoxPreference mShowCompass;

    private ListPreference mDspPref;
    private ListPreference mSpuPref;
    private DialogFragment mDialogFragment;

    private Activity mActivity;
    private DockEventReceiver mDockEventReceiver;
    private IntentFilter mDockEventFilter;
    /**
     * Stored values are strings of list indices; these hold them parsed, for indexing the summary
     * arrays.
     */
    private int mDisplayMode = 0;
    private int mSpeedUnit = 0;

    /**
     * Summary arrays indexed by the stored value, so value "1" shows entry 1; loaded again on each
     * rebuild.
     */
    private String[] mDspSummaries = null;
    private String[] mSpuSummaries = null;
    private Dialog mConfCallInfoDialog = null;
    private Dialog mResetDialog = null;
    private SharedPreferences mConfCallSharedPrefs = null;

    /**
     * Leaves the settings screen the same way the device back key would.
     */
    public final void finishFragment() {
        mActivity.onBackPressed();
    }

    /**
     * Populates displaymode (day/night) and units (MPH/KMH).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG) {
            Log.d(TAG, "onCreate()");
        }
        // Cached host activity; every later call that needs a Context goes through it, so it must
        // be set before createPreferenceHierarchy runs.
        mActivity = getActivity();
        createPreferenceHierarchy();


        // register dock event receiver
        mDockEventReceiver = new DockEventReceiver();
        // Listens only for dock events; unregistered in onDestroy, so each onCreate must be
        // matched by one onDestroy.
        mDockEventFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
        mActivity.registerReceiver(mDockEventReceiver, mDockEventFilter);

        new SmartCarDockSettingUtil(mActivity);

        // Shows the up arrow; a tap on it reaches the host activity's onOptionsItemSelected as
        // android.R.id.home.
        ActionBar actionBar = mActivity.getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                    ActionBar.DISPLAY_HOME_AS_UP);
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        mActivity.unregisterReceiver(mDockEventReceiver);

    }

    /**
     * Called by SmartCardockSettingDialogFragment with its stored id; an unknown id yields null.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        if (DEBUG) {
            Log.d(TAG, "onCreateDialog(). id=" + id);
        }

        Dialog dialog = null;
        switch (id) {
            case DIALOG_CONF_CALL_INFO:
                // Kept in a field as well as returned so the created dialog stays reachable from
                // this fragment.
                mConfCallInfoDialog = new SmartCarDockConfInfoDialog(mActivity);
                dialog = mConfCallInfoDialog;
                break;
            case DIALOG_RESET_TO_DEFAULT:
                // Reset confirmation: only the positive button changes anything; the negative one
                // just closes the dialog.
                Dialog dlg = new AlertDialog.Builder(mActivity).setTitle(
                        getResources().getString(R.string.reset_title)).setIcon(
                        android.R.drawable.ic_dialog_alert).setMessage(
                        getResources().getString(R.string.reset_message)).setPositiveButton(
                        getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SharedPreferences prefs = mActivity.getSharedPreferences(
                                        GLOBAL_SETTINGS, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Clearing the whole file drops every key, so each later read
                                // falls back to the default coded at its getBoolean or getString
                                // call.
                                editor.clear();
                                editor.apply();

                                // Rebuilds the screen so the widgets show those defaults right
                                // away instead of the values held before the reset.
                                createPreferenceHierarchy();

                                // Send clear preference Intent so that other components can
                                // clear their stored preferences accordingly.
                                Intent mClearIntent = new Intent(RESET_TO_DEFAULT);
                                // Broadcast before the extra preference files are cleared; both
                                // steps use apply or fire-and-forget sends, so neither waits for
                                // the other.
                                mActivity.sendBroadcast(mClearIntent, null);
                                clearAllPreferenceInformantionName();
                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
                // Stored so the reset dialog stays reachable from this fragment after creation.
                mResetDialog = dlg;
                dialog = dlg;
                break;
            default:
                dialog = null;
        }

        return dialog;
    }

    /**
     * Fills the conference-call dialog with saved data; other ids need no preparation.
     */
    @Override
    public void onPrepareDialog(int id, final Dialog dialog) {
        if (DEBUG) {
            Log.d(TAG, "onPrepareDialog(). id=" + id);
        }
        switch (id) {
            case DIALOG_CONF_CALL_INFO:
                // The conference preference file is opened once and reused on later calls.
                if (mConfCallSharedPrefs == null) {
                    mConfCallSharedPrefs = mActivity.getSharedPreferences(
                            "com.motorola.smartcardock.cnf_preferences", Context.MODE_PRIVATE);
                }
                SmartCarDockCallingMainActivity.prepareCallInfoDialog(dialog, mConfCallSharedPrefs);
                break;
        }
    }

    /**
     * A previous fragment is only logged, then replaced; the dialog id doubles as the fragment
     * tag, e.g. "2" for the reset dialog.
     */
    protected void showDialog(int dialogId) {
        if (mDialogFragment != null) {
            Log.d(TAG, "Old dialog fragment not null!");
        }
        mDialogFragment = new SmartCardockSettingDialogFragment(this, dialogId);
        // Showing through the FragmentManager lets the dialog be recreated after a configuration
        // change by the nested fragment's saved-state logic.
        mDialogFragment.show(mActivity.getFragmentManager(), Integer.toString(dialogId));
    }

    /**
     * Clears and refills the screen from XML, then sets each widget from stored values; called
     * from onCreate and again after a reset.
     */
    @SuppressWarnings("deprecation")
    private PreferenceScreen createPreferenceHierarchy() {
        // Clear the current preference screen before rebuilding it
        boolean show = true;

        PreferenceScreen root = this.getPreferenceScreen();
        // On the first call no screen exists yet, so there is nothing to remove.
        if (root != null) {
            root.removeAll();
        }

        mDspSummaries = getResources().getStringArray(R.array.display_mode);
        mSpuSummaries = getResources().getStringArray(R.array.speed_unit);

        // Add main preferences defined in the XML file
        if (getString(R.string.cust_one_pkg).equals("com.motorola.smartcardock")) {
            // Chosen when the cust_one_pkg string resource equals the app's package name;
            // otherwise the non-GMS layout is loaded.
            addPreferencesFromResource(R.xml.settings);
        } else {
            addPreferencesFromResource(R.xml.settings_non_gms);
        }

        SharedPreferences prefs = mActivity.getSharedPreferences(
                GLOBAL_SETTINGS, Context.MODE_PRIVATE);
        mActivity.setTitle(R.string.setting_title);

        // determine whether to show disclaimer
        mShowDisclaimer = (CheckBoxPreference)findPreference(SHOW_DISCLAIMER);
        // Disclaimer defaults to shown and TTS to enabled (disable = false) when the keys are
        // absent, as after a reset.
        show = prefs.getBoolean(SHOW_DISCLAIMER, true);
        if (DEBUG) Log.d(TAG, "show disclaimer = " + String.valueOf(show));
        mShowDisclaimer.setChecked(show);

        // determine whether to disable TTS
        mDisableTTS = (CheckBoxPreference)findPreference(DISABLE_TTS);
        show = prefs.getBoolean(DISABLE_TTS, false);
        if (DEBUG) Log.d(TAG, "disable TTS = " + String.valueOf(show));
        mDisableTTS.setChecked(show);

        mshowDirection = (CheckBoxPreference)findPreference(SHOW_SPEED_DIRECT);
        // findPreference returns null when the loaded XML lacks the key, so these blocks skip
        // widgets the chosen layout does not contain.
        if (mshowDirection != null) {
            show = prefs.getBoolean(SHOW_SPEED_DIRECT, true);
            if (DEBUG) Log.d(TAG, "show direction = " + String.valueOf(show));
            mshowDirection.setChecked(show);
            mshowDirection.setOnPreferenceChangeListener(this);
        }

        // determine whether to show heading in Compass format
        mShowCompass = (CheckBoxPreference)findPreference(SHOW_COMPASS_HEADING);
        if (mShowCompass != null) {
            show = prefs.getBoolean(SHOW_COMPASS_HEADING, false);
            if (DEBUG) Log.d(TAG, "show compass heading = " + String.valueOf(show));
            mShowCompass.setChecked(show);
            // Compass heading is only editable while speed and direction is on; onPreferenceChange
            // keeps this in step afterwards.
            mShowCompass.setEnabled(mshowDirection.isChecked());
        }

        mDspPref = (ListPreference)findPreference(DISPLAY_MODE);
        // Default "2" is the auto display mode; e.g. stored "1" gives mDisplayMode 1, summary
        // mDspSummaries[1] and list selection index 1.
        String v = prefs.getString(DISPLAY_MODE, "2");
        mDisplayMode = Integer.parseInt(v);
        if (mDspPref != null) {
            if (DEBUG) Log.d(TAG, "mode = " + mDspPref.getValue());
            if (DEBUG && mDspSummaries != null) {
                Log.d(TAG, "mDspSummaries is not null");
            }
            mDspPref.setSummary(mDspSummaries[mDisplayMode]);
            mDspPref.setValueIndex(mDisplayMode);
            mDspPref.setOnPreferenceChangeListener(this);
        }

        mSpuPref = (ListPreference)findPreference(SPEED_UNIT);
        if (mSpuPref != null) {

            String default_mode = getResources().getString(R.string.default_speed_unit_value);
            // The default comes from a resource, so it can differ per build; the parsed value
            // indexes mSpuSummaries, e.g. "1" selects entry 1, the km/h value in the constants.
            mSpeedUnit = Integer.parseInt(prefs.getString(SPEED_UNIT, default_mode));

            if (DEBUG) Log.d(TAG, "speed uint = " + mSpeedUnit);
            mSpuPref.setSummary(mSpuSummaries[mSpeedUnit]);
            mSpuPref.setValueIndex(mSpeedUnit);
            // Speed unit follows the enabled state of the display-mode list.
            mSpuPref.setEnabled(mDspPref.isEnabled());
            mSpuPref.setOnPreferenceChangeListener(this);
        }


        // Resolves a human-readable name for the app saved in the two files, falling back to the
        // None string.
        String savedPackageName = SmartCarDockFileUtil.readStringFromFile(mActivity, APP_PACKAGE_FILE);
        String savedClassName = SmartCarDockFileUtil.readStringFromFile(mActivity, APP_CLASS_FILE);

        mAppName = null;
        // Both names must be present and non-empty before a ComponentName can be built from them.
        if ((savedPackageName != null) && (savedClassName != null) &&
            (savedPackageName.length() > 0) && (savedClassName.length() > 0)) {

            PackageManager packageManager = mActivity.getPackageManager();
            ComponentName component = new ComponentName(savedPackageName, savedClassName);

            try {
                ActivityInfo activityInfo = packageManager.getActivityInfo(component, 0);
                // Uses the activity's label; a missing package or class throws
                // NameNotFoundException and leaves mAppName null.
                mAppName = activityInfo.loadLabel(packageManager).toString();
                if (mAppName == null) {
                    mAppName = activityInfo.name;
                }
            } catch (PackageManager.NameNotFoundException e) {
                /* ignore, non-existent application */
            }
        }
        // Covers empty files, a missing app and a failed lookup alike.
        if (mAppName == null) {
            mAppName = getString(R.string.None);
        }

        return root;
    }

    private String mAppName;

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        // Only the restore-default and conference-call keys open dialogs; every other click is
        // ignored here.
        String key = preference.getKey();
        if (RESTORE_DEFAULT.equals(key)) {
            showDialog(DIALOG_RESET_TO_DEFAULT);
        } else if (CONF_CALL_SETTINGS.equals(key)) {
            showDialog(DIALOG_CONF_CALL_INFO);
        }
        // Returns true for every preference, so the click counts as handled whatever the key.
        return true;
    }
    public void clearAllPreferenceInformantionName() {
        if (DEBUG) Log.d(TAG,">>>>>>>>clearAllPreferenceInformantionName>>>>>>>>>");
            // Clears the conference, music and other-app preference files in addition to
            // GLOBAL_SETTINGS.
            clearPreferenceInformantionName("com.motorola.smartcardock.cnf_preferences");
            clearPreferenceInformantionName("musicSharedPref");
            clearPreferenceInformantionName("otherAppSharedPref");
    }
    public void clearPreferenceInformantionName(String preferenceFileName) {
        if (DEBUG) Log.d(TAG,"clearPreferenceInformantionName");
        // apply writes in the background, so callers do not wait for the disk write.
        SharedPreferences mPrefs = mActivity.getSharedPreferences(preferenceFileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * List values arrive as strings of indices and the checkbox value as a Boolean; the cast
     * matches the widget type.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {
        Log.d(TAG, "onPreferenceChange value=" + objValue);
        // Summaries are updated by hand because a ListPreference does not change its summary on
        // its own; e.g. "0" shows mDspSummaries[0].
        if (preference == mDspPref) {
            int value = Integer.parseInt((String)objValue);
            mDspPref.setSummary(mDspSummaries[value]);
        } else if (preference == mSpuPref) {
            int value = Integer.parseInt((String)objValue);
            mSpuPref.setSummary(mSpuSummaries[value]);
        } else if (preference == mshowDirection) {
            Boolean chk = (Boolean)objValue;
            // Set the show compass heading to true only if user
            // has selected show speed and direction option.
            mShowCompass.setEnabled(chk);
        }
        // Returning true lets the framework store the new value in the preferences.
        return true;
    }

    /**
     * This class represents the dialog fragment for all the dialogs used in
     * this activity.
     */
    public static class SmartCardockSettingDialogFragment extends DialogFragment {
        /**
         * Bundle keys under which the dialog id and parent fragment id survive recreation.
         */
        private static final String KEY_DIALOG_ID = "key_dialog_id";
        private static final String KEY_PARENT_FRAGMENT_ID = "key_parent_fragment_id";

        private int mDialogId;

        /**
         * Parent that actually builds the dialog; restored by fragment id after recreation because
         * the framework uses the no-arg constructor.
         */
        private Fragment mParentFragment;

        private DialogInterface.OnCancelListener mOnCancelListener;
        private DialogInterface.OnDismissListener mOnDismissListener;

        /**
         * Public no-args constructor needed for fragment re-instantiation
         */
        public SmartCardockSettingDialogFragment() {
        }

        /**
         * Creates a new dialog fragment for the given id.
         *
         * @param fragment parent fragment that creates the dialog
         * @param dialogId ID for the dialog
         */
        public SmartCardockSettingDialogFragment(SmartCardockSettingDialogCreatable fragment, int dialogId) {
            // The parent must be a Fragment so its id can be saved and looked up again later.
            mDialogId = dialogId;
            /**
             * All subclasses of this class must have a default no-arg
             * constructor so it must keep track of its parent fragment's id,
             * and when re-instantiate it will get its parent fragment from
             * FragmentManager by id.
             */
            if (!(fragment instanceof Fragment)) {
                throw new IllegalArgumentException(
                        "fragment argument must be an instance of "
                                + Fragment.class.getName());
            }
            mParentFragment = (Fragment) fragment;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Fragments made with the no-arg constructor and never restored have no parent, so
            // nothing is saved.
            if (mParentFragment == null) {
                return;
            }
            outState.putInt(KEY_DIALOG_ID, mDialogId);
            outState.putInt(KEY_PARENT_FRAGMENT_ID, mParentFragment.getId());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A non-null bundle means the fragment was recreated, so the id and parent are read
            // back; a missing id gives 0, and a missing parent id gives -1.
            if (savedInstanceState != null) {
                mDialogId = savedInstanceState.getInt(KEY_DIALOG_ID, 0);
                int mParentFragmentId = savedInstanceState.getInt(
                        KEY_PARENT_FRAGMENT_ID, -1);
                // The parent found by id must be a dialog creator, otherwise the restore fails
                // with IllegalArgumentException.
                if (mParentFragmentId > -1) {
                    mParentFragment = getFragmentManager().findFragmentById(
                            mParentFragmentId);
                    if (!(mParentFragment instanceof SmartCardockSettingDialogCreatable)) {
                        throw new IllegalArgumentException(KEY_PARENT_FRAGMENT_ID
                                + " must implement "
                                + SmartCardockSettingDialogCreatable.class.getName());
                    }
                }
                // Re-links the parent to this new instance so its showDialog check and onDetach
                // cleanup see the current fragment.
                if (mParentFragment instanceof SmartCardockSettingActivity) {
                    ((SmartCardockSettingActivity) mParentFragment).mDialogFragment = this;
                }
            }
            // Delegates to the parent, so the dialog shown always comes from the parent's switch
            // on the id.
            return ((SmartCardockSettingDialogCreatable) mParentFragment)
                    .onCreateDialog(mDialogId);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (mOnCancelListener != null) {
                mOnCancelListener.onCancel(dialog);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (DEBUG) {
                Log.d(TAG, "onDismiss().");
            }
            super.onDismiss(dialog);
            if (mOnDismissListener != null) {
                mOnDismissListener.onDismiss(dialog);
            }
        }

        /**
         * Exposes the stored id, which matches the tag used by showDialog.
         */
        public int getDialogId() {
            return mDialogId;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Clears the parent's reference only when it still points to this instance, so a newer
            // dialog fragment's reference is kept.
            if (mParentFragment instanceof PreferenceFragment
                    && ((SmartCardockSettingActivity) mParentFragment).mDialogFragment == this) {
                ((SmartCardockSettingActivity) mParentFragment).mDialogFragment = null;
            }
        }
    }

    /*
     * Receives Dock state change intents.
     */
    public class DockEventReceiver extends BroadcastReceiver {
        /**
         * Values of Intent.EXTRA_DOCK_STATE: 0 is undocked and 2 is the car dock.
         */
        static final int DOCKED_NONE = 0;
        static final int DOCKED_CAR = 2;


        /**
         * Finishes the activity when the device is undocked and carmode was
         * launched by HD.
          */
        @Override
        public void onReceive(Context context, Intent intent) {

            if ( intent.getAction().equals(Intent.ACTION_DOCK_EVENT) ){
                // A missing extra counts as undocked, so the finish branch below also runs for it.
                int extraDockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, DOCKED_NONE);
                switch ( extraDockState ){
                case DOCKED_NONE:
                    // Only an undock while launched by HD ends the host activity; a car-dock event
                    // falls through the switch with no action.
                    if (AppUtils.isLaunchedByHD()){
                        mActivity.finish();

                    }
                    break;
                }
            }
        }

    }

}
