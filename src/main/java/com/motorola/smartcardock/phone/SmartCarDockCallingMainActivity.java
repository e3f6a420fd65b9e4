/*
 * Builds the dock's calling home screen, a grid of buttons that open the dialer, contacts, recent
 * calls, favorites, voicemail and a one-touch conference call. The conference number and optional
 * ID live in a private SharedPreferences file. updateHostMettingIcon reads them to set
 * mConfInfoSet and the conference icon; it runs on create, on configuration change and whenever
 * the update broadcast arrives. With no saved number, the conference button opens a setup dialog:
 * the user picks a contact (onActivityResult reopens the dialog with that contact's numbers) or
 * opens the info dialog to type a number. Voicemail either opens a configured app or decides in
 * this class between an in-app message list and dialing the voicemail number.
 */
package com.motorola.smartcardock.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.main.SmartCarDockActivity;
import com.motorola.smartcardock.utility.SmartCarDockConstants;

import java.util.ArrayList;

public class SmartCarDockCallingMainActivity extends SmartCarDockActivity implements View.OnClickListener, SmartCarDockConstants {

    /**
     * Request code for the system contact picker; onActivityResult tells it apart from
     * REQUEST_START_CONF_CALL (1).
     */
    private static final int REQUEST_LAUNCH_CONTACT_PICKER = 2;
    /**
     * Preferences file read through the vvm package's own context in
     * performOperatorBasedVoicemailAction.
     */
    private static String vvmPreferenceFileName = "com.motorola.vvm_preferences";
    /**
     * Slot index of the voicemail button. Row 2 of mAppLayoutIds gets its icon from the SIM
     * operator check in inflateLayout, not from mAppDefaultResIds.
     */
    private static int mVoiceMailIndex = 2;
    /**
     * Substring matched against getSimOperatorName() to pick the voicemail icon and the voicemail
     * path.
     */
    private static final String VERIZON = "Verizon";
	private static final String TAG = SmartCarDockCallingMainActivity.class.getSimpleName();
    /**
     * Request code of the conference-call intent; its result clears mConfReqSent so the button can
     * dial again.
     */
    private static final int REQUEST_START_CONF_CALL = 1;
    /**
     * Managed dialog ids for showDialog and dismissDialog. onCreateDialog builds each one once,
     * and onPrepareDialog refreshes it before every show.
     */
    private static final int DIALOG_CONF_CALL_SETUP = 1;
    private static final int DIALOG_CONF_CALL_INFO = 2;
    private static final String EMPTY_STRING = "";

    private LinearLayout mRecentButton = null;
    private LinearLayout mFavoriteButton = null;
    private LinearLayout mVoicemailButton = null;
    private LinearLayout mDialerButton = null;
    private LinearLayout mPeopleButton = null;
    private TelephonyManager mTelephonyManager;

    /**
     * Number of app slots that get bound. onCreate caps it at the shorter of the component array
     * and mAppLayoutIds, so 4 components and 3 layout rows bind only 3 slots.
     */
    private int mAppNum = 3;
    /**
     * Each row is {clickable container, icon ImageView, label TextView}. Row i lines up with
     * mAppDefaultResIds[i] and mAppComponents[i].
     */
    private int[][] mAppLayoutIds = {
        {R.id.top_left_icon, R.id.top_left_image, R.id.button_textview0},
        {R.id.top_mid_icon, R.id.top_mid_image, R.id.button_textview1},
        {R.id.bottom_mid_icon, R.id.bottom_mid_image, R.id.button_textview4},
    };
    private ImageView[] mAppImages;
    private TextView[] mAppTexts;
    /**
     * Fallback {icon drawable, label string} for each slot, passed to loadAppIcon and setAppName.
     */
    private int[][] mAppDefaultResIds = {
        {R.drawable.ic_calling, R.string.Dialer}, 
        {R.drawable.ic_calling_people, R.string.People}, 
        {R.drawable.ic_calling_voicemail, R.string.Voicemail}, 
    };
    /**
     * Flattened component names from R.array.cardock_calling_main_components; inflateLayout parses
     * each with ComponentName.unflattenFromString.
     */
    private String[] mAppComponents;
    
    private LinearLayout mConfCallButton = null;
    private TextView mConfCallTextView = null;

    /**
     * Created in onCreateDialog; prepareCallSetupDialog changes its title on each show.
     */
    private Dialog mConfSetupDialog = null;
    private Dialog mConfCallInfoDialog = null;
    /**
     * Holds the picked contact's numbers plus a trailing manual-entry row; numberClickListener
     * reads records from it by position.
     */
    private PhoneNumbersAdapter mAdapter = null;

     /**
      * True while a conference number is saved. It decides whether the conference button dials or
      * opens setup.
      */
     private boolean mConfInfoSet = false;
     /**
      * Set once the conference call intent starts and cleared in onActivityResult, so extra taps
      * in between don't start a second call.
      */
     private boolean mConfReqSent = false;

    /**
     * Private preference file that holds the conference number and ID under the two keys below.
     */
    public final static String CARDOCK_CONF_SHAREDPREF = "com.motorola.smartcardock.cnf_preferences";
    public final static String CARDOCK_CONF_CALL_ID_KEY = "conf_call_id";
    public final static String CARDOCK_CONF_CALL_NUMBER_KEY = "conf_call_no";
    /**
     * Broadcast action that makes ConfrenceCallUpdateReceiver reread the saved number and refresh
     * the icon.
     */
    public final static String CARDOCK_CONF_INFO_UPDATE_EVT = "com.motorola.smartcardock.cnf_update_event";
    private SharedPreferences mSharedPrefs = null;
    
    /**
     * Row id parsed from the picked contact's URI; -1 means no pick is pending.
     * prepareCallSetupDialog queries only when it isn't -1, and updateContactNumberListView sets
     * it back to -1.
     */
    private long mContactRowId = -1;
    private Uri mContactUri = null;
    
    /**
     * Views inside the setup dialog, captured in onCreateDialog; they stay null until that dialog
     * has been created once.
     */
    private ListView mCnfNumberList = null;
    private TextView mCnfContactPicker = null;
    private TextView mCnfEnterInfoView = null;
    /**
     * Registered in onCreate and unregistered in onDestroy. On CARDOCK_CONF_INFO_UPDATE_EVT it
     * re-syncs mConfInfoSet and the conference icon from storage.
     */
    public class  ConfrenceCallUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = (intent == null ? null : intent.getAction());
            
            Log.d(TAG, "ConfrenceCallUpdateReceiver onReceive() action=" + action);

            // A null intent or a missing action is logged and ignored.
            if(action == null) return;

            if(action.equals(CARDOCK_CONF_INFO_UPDATE_EVT)) {
                updateHostMettingIcon();
            } 
        }
    }
    private ConfrenceCallUpdateReceiver mCnfUpdateReceiver = null;
    private IntentFilter mCnfUpdateFilter = null;
    
    @Override
        protected void handleAutoModeUpdate(Intent intent) {
        Log.d(TAG, "handleAutoModeUpdate()");
        super.handleAutoModeUpdate(intent);
        setTitleTextColor();
        setButtonTextColor();
        updateMusicCallStatus();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         Log.d(TAG, "onCreate()");
        // Must come before setContentView, which inflateLayout calls a few lines below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.RGB_565);

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mAppComponents = getResources().getStringArray(R.array.cardock_calling_main_components);
        // mAppNum and both arrays must exist before inflateLayout, because its loop indexes them
        // up to mAppNum.
        mAppNum = Math.min(mAppComponents.length, mAppLayoutIds.length);
        mAppImages = new ImageView[mAppNum];
        mAppTexts = new TextView[mAppNum];

         // Runs before updateHostMettingIcon below, because that call draws on mConfCallTextView,
         // which is found during inflation.
         inflateLayout();
         
         refershLayoutTitle();

         //init shared preference
         mSharedPrefs = this.getSharedPreferences(CARDOCK_CONF_SHAREDPREF, Context.MODE_PRIVATE);
         
         //register the broadcast receiver for conf call info update
          mCnfUpdateReceiver = new ConfrenceCallUpdateReceiver();
          mCnfUpdateFilter = new IntentFilter();
          mCnfUpdateFilter.addAction(CARDOCK_CONF_INFO_UPDATE_EVT);
          registerReceiver(mCnfUpdateReceiver, mCnfUpdateFilter);

          // mSharedPrefs is ready by now, so this first read sets mConfInfoSet and the conference
          // icon from any saved number.
          updateHostMettingIcon();

    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // Button text color is reapplied every time the screen comes to the front.
        setButtonTextColor();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged()");
    	super.onConfigurationChanged(newConfig);
             // Rebuilding the layout replaces every view reference. The conference icon is applied
             // again because the new text view starts with the layout's default drawable.
             inflateLayout();
             updateHostMettingIcon();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Clears the keyguard-dismiss window flag. The unregister pairs with registerReceiver in
        // onCreate.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        unregisterReceiver(mCnfUpdateReceiver);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Log.d(TAG, "onCreateDialog(). id=" + id);
        Dialog retDialog = null;
        switch (id) {
            case DIALOG_CONF_CALL_SETUP:
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.dlg_cnf_setup,
                        (ViewGroup) findViewById(R.id.setup_perf_diag));

                ((ListView) layout.findViewById(R.id.phonenumber_list)).setOnItemClickListener(numberClickListener);
                layout.findViewById(R.id.contacts_picker).setOnClickListener(menuTextViewListener);
                layout.findViewById(R.id.ent_conf_call_info).setOnClickListener(menuTextViewListener);
                
                mCnfNumberList = (ListView) layout.findViewById(R.id.phonenumber_list);
                mCnfContactPicker =(TextView) layout.findViewById(R.id.contacts_picker);
                mCnfEnterInfoView = (TextView) layout.findViewById(R.id.ent_conf_call_info);
                
                mConfSetupDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.menu_select_conf_call_info)
                .setView(layout)
                .create();
                retDialog = mConfSetupDialog;
                break;
            case DIALOG_CONF_CALL_INFO:
                mConfCallInfoDialog = new SmartCarDockConfInfoDialog(this);
                retDialog = mConfCallInfoDialog;
                break;
            default: 
                break;
        }
        return retDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
        Log.d(TAG, "onPrepareDialog(). id=" + id);
        switch (id) {
              case DIALOG_CONF_CALL_SETUP:
                  prepareCallSetupDialog(dialog);
                  break;
              case DIALOG_CONF_CALL_INFO:
                  prepareCallInfoDialog(dialog, mSharedPrefs);
              default: 
                  break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         Log.d(TAG, "onActivityResult() start" + requestCode);
        if(requestCode == REQUEST_START_CONF_CALL) {
            mConfReqSent = false;
        }
        if((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_LAUNCH_CONTACT_PICKER)) {
            mContactUri = data.getData();
            if(mContactUri == null) {
                 Log.d(TAG, "onActivityResult() Expected Contacts URI in the intent");
                 return;
            }
            mContactRowId = ContentUris.parseId(mContactUri);
            // prepareCallSetupDialog also reads -1 as "no contact picked", so the method stops
            // here instead of reopening the dialog.
            if(mContactRowId == -1) {
                 Log.d(TAG, "onActivityResult() Expected a person with a database id");
                 return;
            }
            // The query only checks that the contact row exists. The cursor is closed on both
            // paths before the dialog is shown.
            Cursor contactsCursor = this.getContentResolver().query(mContactUri, null, null, null, null);
            if(contactsCursor != null) {
                if(contactsCursor.getCount()== 0) {
                    Log.d(TAG, "onActivityResult() no contact found with the id");
                    contactsCursor.close();
                    return;
                }
                contactsCursor.close();
                showDialog(DIALOG_CONF_CALL_SETUP);
            }
        }
    }


    /**
     * getView inflates a fresh row on each call and doesn't reuse convertView. A record with a
     * number gets phone_number_item showing type and number. A record with a null number gets
     * empty_phone_number_item showing only its label, which is the manual-entry row. A null item
     * returns null; with no inflater, the passed convertView comes back unchanged.
     */
    private static class PhoneNumbersAdapter extends ArrayAdapter<PhoneNumberRecord> {
        private LayoutInflater mInflater;
        public PhoneNumbersAdapter(Context context, ArrayList<PhoneNumberRecord> phoneNoRecords) {
            // Resource id 0 is passed because getView inflates its own row layouts.
            super(context, 0, phoneNoRecords);
            if(context != null) {
               mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               Resources r = context.getResources();
               if(r != null) {
                 r.getString(R.string.no_title_label);
               }
            }
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhoneNumberRecord phone_number = getItem(position);
            
            if(phone_number == null) {
                convertView = null;
                return convertView;
            }

            TextView typeTextView, numberTextView;
            if (mInflater != null) {
                if (phone_number.phone_number != null) {
                    convertView = mInflater.inflate(R.layout.phone_number_item, parent, false);
                    if(convertView != null) {
                        typeTextView = (TextView) convertView.findViewById(R.id.number_type);
                        numberTextView = (TextView) convertView.findViewById(R.id.phone_number);
                        if (typeTextView != null) {
                            typeTextView.setText(phone_number.phone_type);
                        }
                        if (numberTextView != null) {
                            numberTextView.setText(phone_number.phone_number);
                        }
                    }
                } else {
                    convertView = mInflater.inflate(R.layout.empty_phone_number_item, parent, false);
                    if(convertView != null) {
                        typeTextView = (TextView) convertView.findViewById(R.id.number_type);
                        if (typeTextView != null) {
                            typeTextView.setText(phone_number.phone_type);
                        }
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * One row of the number list. A null phone_number marks the trailing manual-entry row.
     */
    private class PhoneNumberRecord {
        String phone_number;
        String phone_type;
    }

    /**
     * contacts_picker opens the system contact picker, whose result comes back in
     * onActivityResult. ent_conf_call_info swaps the setup dialog for the info dialog.
     */
    private View.OnClickListener menuTextViewListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.contacts_picker:
                    Log.d(TAG, "menuTextViewListener() Clicked Conf Call Set up");
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType(Contacts.CONTENT_TYPE);
                    startActivityForResult(intent, REQUEST_LAUNCH_CONTACT_PICKER);
                    break;
                case R.id.ent_conf_call_info:
                    Log.d(TAG, "menuTextViewListener() Clicked Enter Conf Call Info");
                    // The setup dialog is dismissed first, so only one conference dialog is
                    // showing.
                    dismissDialog(DIALOG_CONF_CALL_SETUP);
                    showDialog(DIALOG_CONF_CALL_INFO);
                    break;
                default: 
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener numberClickListener = new AdapterView.OnItemClickListener() {
        // A real number is saved under CARDOCK_CONF_CALL_NUMBER_KEY, the flag is set and the icon
        // switches to the host-meeting drawable. The manual-entry row opens the info dialog
        // instead.
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {

            if(id != -1 && mAdapter != null) {
                PhoneNumberRecord phoneRecord = mAdapter.getItem(position);
                if(phoneRecord != null) {
                  if (phoneRecord.phone_number != null) {
                      SharedPreferences.Editor editor = mSharedPrefs.edit();
                      editor.putString(CARDOCK_CONF_CALL_NUMBER_KEY, phoneRecord.phone_number);
                      // apply() writes in the background, so mConfInfoSet is set here directly and
                      // the next tap dials without rereading storage.
                      editor.apply();
                      mConfInfoSet = true;

                      int conf_icon_id = R.drawable.ic_host_meeting;
                      if(mConfCallTextView != null) {
                          mConfCallTextView.setCompoundDrawablesWithIntrinsicBounds(0, conf_icon_id, 0, 0);
                      } 
                  } else {
                      Log.d(TAG, "====Clicked Enter Conf Call Info");
                      showDialog(DIALOG_CONF_CALL_INFO);
                  }
              }
            }
            // The setup dialog closes on every path, including id -1 or no adapter.
            dismissDialog(DIALOG_CONF_CALL_SETUP);
        }
    };

    @Override
    protected void handleResetAll() {
          Log.d(TAG, "handleResetAll()");
          mConfInfoSet = false;
    }
  
    /**
     * Queries the phone data rows for the contact id. With no rows it shows the two action entries
     * and keeps the old adapter. Otherwise it hides them, builds one record per row with a
     * localized type label, appends the manual-entry record and installs a new adapter. For
     * example, a contact with a home and a mobile number yields three rows: Home, Mobile, then the
     * enter-info entry.
     */
    private void updateContactNumberListView(String contactId) {
         ArrayList<PhoneNumberRecord> mPhoneNumbers = null;

         Log.d(TAG, "updateContactNumberListView() start ");
         Cursor phoneNumCursor = this.getContentResolver().query(
               CommonDataKinds.Phone.CONTENT_URI, null,
               CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) },
                null);

        // On a null cursor, visibility stays as prepareCallSetupDialog left it and the pending
        // pick isn't cleared.
        if(phoneNumCursor == null) return;

        if(phoneNumCursor.getCount()== 0) {
             Log.d(TAG, "====no contact found with the id");
             mCnfNumberList.setVisibility(View.GONE);
             mCnfContactPicker.setVisibility(View.VISIBLE);
             mCnfEnterInfoView.setVisibility(View.VISIBLE);
             phoneNumCursor.close();
             return;
        } else {
            mCnfNumberList.setVisibility(View.VISIBLE);
            mCnfContactPicker.setVisibility(View.GONE);
            mCnfEnterInfoView.setVisibility(View.GONE);
        }
         mPhoneNumbers = new ArrayList<PhoneNumberRecord>();

        // The do-while reads the first row right away; that is only valid because the count was
        // checked to be above zero.
        phoneNumCursor.moveToFirst();
        do {
             int phoneTypeColumnIndex = phoneNumCursor.getColumnIndex(CommonDataKinds.Phone.TYPE);
             int phoneNumberColumnIndex = phoneNumCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
             String number = phoneNumCursor.getString(phoneNumberColumnIndex);
             int type = (int) phoneNumCursor.getInt(phoneTypeColumnIndex);

             PhoneNumberRecord mPhoneNumberItem = new PhoneNumberRecord();

             mPhoneNumberItem.phone_number = number;
             // getNumTypeString returns null for any type it doesn't list, so such a row shows no
             // label.
             mPhoneNumberItem.phone_type = getNumTypeString(type);

             mPhoneNumbers.add(mPhoneNumberItem);
         } while (phoneNumCursor.moveToNext());

         PhoneNumberRecord mPhoneNumberItem = new PhoneNumberRecord();
         mPhoneNumberItem.phone_type   = (String) getString(R.string.menu_enter_conf_call_info);
         mPhoneNumberItem.phone_number = null;
         mPhoneNumbers.add(mPhoneNumberItem);
         phoneNumCursor.close();
         // mContext comes from the base activity class.
         mAdapter=new PhoneNumbersAdapter(mContext, mPhoneNumbers);
         mCnfNumberList.setAdapter(mAdapter);
         // Marks the pick as handled, so the next prepareCallSetupDialog won't query this contact
         // again.
         mContactRowId = -1;
         mContactUri = null;
    }

  /**
   * Maps each CommonDataKinds.Phone type listed in the switch to a localized label. Any other
   * value, such as TYPE_CUSTOM, falls through and returns null.
   */
  private String getNumTypeString(int type) {

        String typeString = null;

        switch (type) {
                    case CommonDataKinds.Phone.TYPE_HOME:
                    typeString = (String) getResources().getString(R.string.phone_type_home); 
                    break;

                    case CommonDataKinds.Phone.TYPE_MOBILE:
                    typeString = (String) getResources().getString(R.string.phone_type_mobile); 
                    break;

                    case CommonDataKinds.Phone.TYPE_WORK:
                    typeString = (String) getResources().getString(R.string.phone_type_work); 
                    break;

                    case CommonDataKinds.Phone.TYPE_FAX_WORK:
                    typeString = (String)getResources().getString(R.string.phone_type_fax_work); 
                    break;

                    case CommonDataKinds.Phone.TYPE_FAX_HOME:
                    typeString = (String) getResources().getString(R.string.phone_type_fax_home); 
                    break;

                    case CommonDataKinds.Phone.TYPE_PAGER:
                    typeString = (String)getResources().getString(R.string.phone_type_pager); 
                    break;

                    case CommonDataKinds.Phone.TYPE_OTHER:
                    typeString = (String)getResources().getString(R.string.phone_type_other); 
                    break;

                    case CommonDataKinds.Phone.TYPE_CALLBACK:
                    typeString = (String)getResources().getString(R.string.phone_type_call_back); 
                    break;

                    case CommonDataKinds.Phone.TYPE_CAR:
                    typeString = (String)getResources().getString(R.string.phone_type_car); 
                    break;

                    case CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                    typeString = (String)getResources().getString(R.string.phone_type_company_main); 
                    break;

                    case CommonDataKinds.Phone.TYPE_ISDN:
                    typeString = (String)getResources().getString(R.string.phone_type_isdn); 
                    break;

                    case CommonDataKinds.Phone.TYPE_MAIN:
                    typeString = (String) getResources().getString(R.string.phone_type_main); 
                    break;

                    case CommonDataKinds.Phone.TYPE_OTHER_FAX:
                    typeString = (String)getResources().getString(R.string.phone_type_other_fax); 
                    break;

                    case CommonDataKinds.Phone.TYPE_RADIO:
                    typeString = getResources().getString(R.string.phone_type_radio); 
                    break;

                    case CommonDataKinds.Phone.TYPE_TELEX:
                    typeString = (String) getResources().getString(R.string.phone_type_telex); 
                    break;

                    case CommonDataKinds.Phone.TYPE_TTY_TDD:
                    typeString = (String) getResources().getString(R.string.phone_type_tty_tdd); 
                    break;

                    case CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                    typeString = (String) getResources().getString(R.string.phone_type_work_mobile); 
                    break;

                    case CommonDataKinds.Phone.TYPE_WORK_PAGER:
                    typeString = (String)getResources().getString(R.string.phone_type_work_pager); 
                    break;

                    case CommonDataKinds.Phone.TYPE_ASSISTANT:
                    typeString = (String) getResources().getString(R.string.phone_type_assistant); 
                    break;

                    case CommonDataKinds.Phone.TYPE_MMS:
                    typeString = (String) getResources().getString(R.string.phone_type_mms); 
                    break;

                }
        return typeString;
     }
    /**
     * Inflate the layout
     */
    protected void inflateLayout() {
        // Sets the content view, then binds each app slot's icon and label from its component,
        // with the per-slot defaults as fallback. After that it attaches this activity as click
        // listener for all six buttons and sets the title. Called from onCreate and again on each
        // configuration change.
        Log.d(TAG, "inflateLayout");
        // Day mode is read first, so the color setters called later use the current mode.
        mIsDayMode = mSettingUtil.checkCarDockDayMode();
        LinearLayout cardock_parent_layout = (LinearLayout)(getLayoutInflater().inflate(R.layout.sm_calling_main, null));
        // On a null layout nothing is bound, and the old view references stay in place.
        if (cardock_parent_layout == null) {
            Log.e(TAG,"Layout file not found to inflate");
          } else {
            setContentView(cardock_parent_layout);
            for( int i=0; i< mAppNum; i++){
                mAppImages[i] = (ImageView)findViewById(mAppLayoutIds[i][1]);
                mAppTexts[i] = (TextView)findViewById(mAppLayoutIds[i][2]);
                // A slot whose image view isn't in the layout is skipped entirely, label included.
                if( mAppImages[i] != null ) {
                    ComponentName app_cmp = ComponentName.unflattenFromString(mAppComponents[i]);
                    setAppName(app_cmp, mAppTexts[i],mAppDefaultResIds[i][1] );
                    // Only the voicemail slot (i == 2) chooses its icon by SIM operator name;
                    // every other slot uses column 0 of mAppDefaultResIds.
                    if( mVoiceMailIndex == i ) {
                        if(mTelephonyManager.getSimOperatorName().contains(VERIZON)){
                              loadAppIcon(app_cmp, mAppImages[i], R.drawable.ic_calling_voicemail_vzw);
                        } else {
                              loadAppIcon(app_cmp, mAppImages[i], R.drawable.ic_calling_voicemail);
                    }   
                    } else {
                        loadAppIcon(app_cmp, mAppImages[i], mAppDefaultResIds[i][0]);
                    }
                }
            }
                // These findViewById results are used without a null check, so the layout must
                // contain all six button ids.
                mDialerButton = (LinearLayout)findViewById(R.id.top_left_icon);
                mDialerButton.setOnClickListener(this);
                mRecentButton = (LinearLayout)findViewById(R.id.top_right_icon);
                mRecentButton.setOnClickListener(this);
                mFavoriteButton = (LinearLayout)findViewById(R.id.bottom_right_icon);
                mFavoriteButton.setOnClickListener(this);
                mPeopleButton = (LinearLayout)findViewById(R.id.top_mid_icon);
                mPeopleButton.setOnClickListener(this);
                mVoicemailButton = (LinearLayout)findViewById(R.id.bottom_mid_icon);
                mVoicemailButton.setOnClickListener(this);
                mConfCallButton = (LinearLayout)findViewById(R.id.bottom_left_icon);
                mConfCallButton.setOnClickListener(this);
                mConfCallTextView = (TextView) findViewById(R.id.button_textview3);
                
                // The base class's title setup creates mTitleText, which is used on the next line.
                intiateTitleLayout();
                mTitleText.setText(R.string.calls);
            }
    }

    /**
     * Plays haptic feedback, then dispatches on the view id; unknown ids go to the base class. Any
     * exception from building or starting an intent is caught and logged, so a missing target
     * activity doesn't end this screen.
     */
    public void onClick(View v) {
        if(v!=null) {
           int id = v.getId();
           v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
           try{
             switch (id) {
            case R.id.top_left_icon:
                Log.v(TAG, "Clicked Dialer");
                Intent left_intent = new Intent(Intent.ACTION_MAIN);
                left_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                left_intent.setClassName("com.android.contacts",  "com.android.contacts.activities.DialtactsActivity");
                // The current orientation travels as the "Vehicle_Orientation" extra; the
                // conference and voicemail calls send it too.
                left_intent.putExtra("Vehicle_Orientation", getResources().getConfiguration().orientation);
                startActivitySafely(mContext, left_intent);
                break;
             case R.id.top_mid_icon:
                 Intent phone_intent = new Intent(Intent.ACTION_MAIN);
                 phone_intent.addCategory(Intent.CATEGORY_LAUNCHER);
                 ComponentName componentname = new ComponentName("com.android.contacts",  "com.android.contacts.activities.PeopleActivity");
                 phone_intent.setComponent(componentname);
                 phone_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 phone_intent.addCategory(Intent.CATEGORY_DEFAULT);
                 startActivitySafely(mContext, phone_intent);
                 break;
                case R.id.top_right_icon:
                    Log.v(TAG, "Clicked Recent");
                    Intent recent = new Intent(Intent.ACTION_MAIN);
                    recent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    recent.setClassName("com.motorola.smartcardock", "com.motorola.smartcardock.phone.SmartCarDockRecentActivity");
                    startActivity(recent);
                    break;
            // Conference button. With no saved info it opens setup; with a call already pending it
            // does nothing; otherwise it dials the saved number. For example, number 5551234 with
            // ID 9876 gives the dial string "5551234;9876". A missing or empty ID sends the number
            // alone.
            case R.id.bottom_left_icon:
                if (!mConfInfoSet) {
                    showDialog(DIALOG_CONF_CALL_SETUP);
                    break;
                } else if(mConfReqSent) {
                    Log.d(TAG, "Conf Call already initiated, so ignor the request");
                    break;
                }

    
                try {
                    String phone_no = getSavedConfNum();
                    String conf_id = getSavedConfID();
                    // The flag can be set while storage holds no number, so this clears the flag
                    // and reopens setup.
                    if (phone_no == null || "".equals(phone_no)) {
                        Log.d(TAG, "can't get valid phone no from file. re-setup.");
                        mConfInfoSet = false;
                        showDialog(DIALOG_CONF_CALL_SETUP);
                        break;
                   }

                   if (conf_id != null && !"".equals(conf_id)) {
                       phone_no = phone_no.concat(";").concat(conf_id);
                   }
                   // Started for a result so that onActivityResult with REQUEST_START_CONF_CALL
                   // clears mConfReqSent afterwards.
                   Intent callIntent =  new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", phone_no, null));
                   callIntent.putExtra("Vehicle_Orientation", getResources().getConfiguration().orientation);
                   startActivityForResult(callIntent, REQUEST_START_CONF_CALL);
                   // Set only after the start succeeds; an ActivityNotFoundException skips it,
                   // leaving the button usable.
                   mConfReqSent = true;
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "Call failed", e);
                }
                break;
            case R.id.bottom_mid_icon:
                Log.v(TAG, "Clicked Voicemail");
                // When the cust_three_pkg resource names this package, voicemail is handled in
                // this class; otherwise the configured package and class are launched.
                if(getString(R.string.cust_three_pkg).equals("com.motorola.smartcardock")) {
                performOperatorBasedVoicemailAction();
                } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName(getString(R.string.cust_three_pkg), getString(R.string.cust_three_cls));
                    startActivity(intent);
                }
                break;
            case R.id.bottom_right_icon:
                Log.v(TAG, "Clicked Favorites");
                Intent fav = new Intent(Intent.ACTION_MAIN);
                fav.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fav.setClassName("com.motorola.smartcardock", "com.motorola.smartcardock.phone.SmartCarDockFavoriteActivity");
                startActivity(fav);
                break;
                
            default:
                super.onClick(v);
                break;
           }
           }catch(Exception e) {
              Log.d(TAG,"exception on launching activity"+e.toString());
           }
         }
    }

    /**
     * For a SIM operator containing the constant's text: vvmInstalled starts true and turns false
     * if the vvm package is missing. When the package is present, only a saved "substate" of 2
     * keeps it true, and no unread messages make it false. A true result opens the in-app
     * voicemail activity; false dials the voicemail number. Other operators always dial the
     * number. For example, package present, substate 2 and zero unread messages leads to dialing.
     */
    private void performOperatorBasedVoicemailAction() {
    String simOperator = mTelephonyManager.getSimOperatorName();
    Log.d(TAG, "SIM Operator = " + simOperator);
    String voicemailNumber = mTelephonyManager.getVoiceMailNumber();

    Log.d(TAG, "Retrieved voicemailNumber = " + voicemailNumber);
    if (simOperator.contains(VERIZON)) {
        /* For Verizon,  check for subscription status */
        boolean vvmInstalled = true;
        PackageManager pm = this.getPackageManager();
        try {
            pm.getPackageInfo("com.motorola.vvm", PackageManager.GET_ACTIVITIES);

        } catch (NameNotFoundException e) {
            vvmInstalled = false;
            Log.d(TAG, "performOperatorBasedVoicemailAction: Exception in getting the packageinfo");
          }
        if(vvmInstalled) {
           Context settingContext = null;
           try {
                // If the package context can't be created, vvmInstalled keeps its value from the
                // package check.
                settingContext = this.createPackageContext("com.motorola.vvm", 0);
           } catch (NameNotFoundException e) {
             //Ignore
           }
           if (settingContext != null) {
                SharedPreferences preferences = settingContext
                .getSharedPreferences(vvmPreferenceFileName, Context.MODE_WORLD_READABLE);
                int vvmSubscribed = preferences.getInt("substate", 0);
                Log.d(TAG, "vvmSubscribed is " + vvmSubscribed);
                vvmInstalled = (vvmSubscribed == 2) ? true : false;
           }
        }
        Log.d(TAG, "VVM Application installed  and subscribed= " + vvmInstalled);

        /* check for voicemail messages */
        Uri q  = Uri.parse("content://com.motorola.vvm.provider/vvm_msgs");
        // Picks messages that are unheard, not deleted and have data. Only the row count is used
        // afterwards, so the projection and sort order don't change the outcome.
        String[] vvmVoicemailProjection  = new String[] { "vvm_callerid", "vvm_mid"};
        String vvmSortOrder = "vvm_time DESC";
        String vvmVoicemailSelection = "vvm_heard=0 and vvm_deleted != 1 and vvm_data is not null";

        int mTotalNum = 0;


        Cursor  mCursor_new = null;
        
        // Widens the current thread policy to allow disk writes only around the provider query;
        // oldPolicy is kept so it can be restored.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskWrites().build());
        try {
            mCursor_new  = getContentResolver().query(q, vvmVoicemailProjection, vvmVoicemailSelection, null, vvmSortOrder);
        } catch (Exception e) {
            // A failed query goes on as one that found no cursor, after the policy is put back.
            Log.e(TAG,"Exception while reading CallLogs" + e + e.getMessage());
        }
        StrictMode.setThreadPolicy(oldPolicy);

        // With a null cursor the unread check is skipped and vvmInstalled keeps its value, so a
        // subscribed user still reaches the in-app list.
        if(mCursor_new != null) {
            mCursor_new.moveToFirst();
            mTotalNum =  mCursor_new.getCount();
            if( mTotalNum <= 0 ) {
                /* No Messages */
               vvmInstalled = false;
                Log.d(TAG, "No unread voicemails");
            }
            mCursor_new.close();
        }

        if (vvmInstalled) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.motorola.smartcardock", "com.motorola.smartcardock.phone.SmartCarDockVoiceMailActivity");
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.d(TAG, "exception on launching activity" + e.toString());
            }
        } else {
            boolean success = callVoiceMailNumber(voicemailNumber);
            Log.d(TAG, "Call to Verizon voicemail number, success = " + success);
          }
     } else {
       boolean success = callVoiceMailNumber(voicemailNumber);
       Log.d(TAG, "call to " + simOperator + " voicemail number, success = " + success);
       // callVoiceMailNumber has already shown the not-enabled toast.
       if ( !success ) {
              Log.d(TAG, "No voicemail found. Voicemail may not be enabled");
       }
     }
    }
            
   /**
    * Shows the not-enabled toast and returns false only for a null or empty number. Otherwise it
    * sends a CALL_PRIVILEGED intent with the orientation extra and returns true; a launch
    * exception is logged here.
    */
   private boolean callVoiceMailNumber(String voiceMailNumber) {
        boolean ret = true;

        Log.d(TAG, "Retrieved voicemailNumber = " + voiceMailNumber);
        if (voiceMailNumber == null || voiceMailNumber.length() == 0) {
            Toast.makeText(SmartCarDockCallingMainActivity.this,
            getResources().getString(R.string.voicemail_not_enabled), Toast.LENGTH_SHORT)
            .show();
            Log.d(TAG, "No voicemail number found");
            ret = false;
       } else {
             Intent callIntent =  new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", voiceMailNumber, null));
             callIntent.putExtra("Vehicle_Orientation", getResources().getConfiguration().orientation);

             try {
                 startActivity(callIntent);
             } catch(Exception e) {
                 Log.d(TAG,"exception on launching activity" + e.toString());
              }
          }
	return ret;
   }

   /**
    * The instance getters read mSharedPrefs. The static overloads take the preferences as a
    * parameter, so the static prepareCallInfoDialog can use them. All return null when the
    * preferences are null or the key is absent.
    */
   private String getSavedConfNum() {
       return mSharedPrefs != null ? mSharedPrefs.getString(CARDOCK_CONF_CALL_NUMBER_KEY, null):null;
   }

   private static String getSavedConfNum(SharedPreferences sharedPrefs) {
       return sharedPrefs != null ? sharedPrefs.getString(CARDOCK_CONF_CALL_NUMBER_KEY, null): null;
   }

   private static String getSavedConfID(SharedPreferences sharedPrefs) {
       return sharedPrefs != null ? sharedPrefs.getString(CARDOCK_CONF_CALL_ID_KEY,null): null;
   }

   private String getSavedConfID() {
       return mSharedPrefs != null ? mSharedPrefs.getString(CARDOCK_CONF_CALL_ID_KEY,null): null;
   }

   private void updateHostMettingIcon() {
       // A non-empty saved number sets the flag true and shows the host-meeting drawable; null or
       // empty sets it false and shows the setup drawable. The icon change is skipped if the text
       // view isn't bound yet.
       int conf_icon_id;
       String conf_call_no = getSavedConfNum();

       if(conf_call_no != null && conf_call_no.length() != 0){
            mConfInfoSet = true;
            conf_icon_id =  R.drawable.ic_host_meeting;
       } else {
            mConfInfoSet = false;
            conf_icon_id =  R.drawable.ic_setup_meeting;
       }

       if(mConfCallTextView != null) {
            mConfCallTextView.setCompoundDrawablesWithIntrinsicBounds(0, conf_icon_id, 0, 0);
       } 
   }

   /**
    * Each show starts with the two action entries visible and the list hidden. With a pending
    * pick, it reads the contact, uses its display name as the title and fills the number list. The
    * final check puts the generic title back when the picker is still visible, which means no
    * numbers were listed. Example: a contact with numbers hides the picker and keeps its name as
    * title.
    */
   private void prepareCallSetupDialog(Dialog dialog) {
       Log.d(TAG, "prepareCallSetupDialog(). ");

       if(mCnfNumberList != null) {
          mCnfNumberList.setVisibility(View.GONE);
       }
       if(mCnfContactPicker != null) {
          mCnfContactPicker.setVisibility(View.VISIBLE);
       }
       if(mCnfEnterInfoView != null) {
          mCnfEnterInfoView.setVisibility(View.VISIBLE);
       }
       if (mContactRowId != -1) {
            Cursor contactsCursor = this.getContentResolver().query(mContactUri, null, null, null, null);
            if (contactsCursor != null) {
                // The cursor is positioned before the count check; the getString calls run only
                // when there is at least one row.
                contactsCursor.moveToFirst();
                if (contactsCursor.getCount() > 0) {
                    int contactNameColumnIndex = contactsCursor.getColumnIndex(Contacts.DISPLAY_NAME);
                    String contactName = contactsCursor.getString(contactNameColumnIndex);
                    mConfSetupDialog.setTitle(contactName);
                    int contactIdColumnIndex = contactsCursor.getColumnIndex(Contacts._ID);
                    String contactId = contactsCursor.getString(contactIdColumnIndex);
                    updateContactNumberListView(contactId);
                } 
                contactsCursor.close();
            }
       }

       // A null picker view also falls back to the generic title.
       if (mCnfContactPicker == null || mCnfContactPicker.getVisibility() != View.GONE) {
            mConfSetupDialog.setTitle(R.string.menu_select_conf_call_info);
       }
   }

   /**
    * The dialog must be a SmartCarDockConfInfoDialog because of the cast. The number field gets
    * the saved number with the cursor at its end, or is cleared. The ID field gets the saved ID,
    * which is null when none is stored, with the cursor at its end when present. Being static and
    * taking the preferences as a parameter, it works from any caller holding the same preferences.
    */
   public static void prepareCallInfoDialog(Dialog dialog, SharedPreferences sharedPrefs) {
       SmartCarDockConfInfoDialog cnfInfoDlg = (SmartCarDockConfInfoDialog)dialog;
       if (cnfInfoDlg.mInputConfCallNo != null) {
           Log.d(TAG, "onPrepareDialog(). DIALOG_CONF_CALL_INFO");
           // The number field takes focus, so typing starts there each time the dialog opens.
           cnfInfoDlg.mInputConfCallNo.requestFocus();
           if (getSavedConfNum(sharedPrefs) != null) {
               cnfInfoDlg.mInputConfCallNo.setText(getSavedConfNum(sharedPrefs));
               cnfInfoDlg.mInputConfCallNo.setSelection(getSavedConfNum(sharedPrefs).length());
           } else {
               Log.d(TAG, "onPrepareDialog(). reset mInputConfCallNo"); 
               cnfInfoDlg.mInputConfCallNo.setText(EMPTY_STRING);
           }
       }

       if (cnfInfoDlg.mInputConfCallId != null) {
           cnfInfoDlg.mInputConfCallId.setText(getSavedConfID(sharedPrefs));
           if(getSavedConfID(sharedPrefs) != null){
              cnfInfoDlg.mInputConfCallId.setSelection(getSavedConfID(sharedPrefs).length());
          }
      }
  }
}
