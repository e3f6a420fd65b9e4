/*
 * Shows one contact's phone numbers as tabs, four per page, and dials the number whose tab is
 * tapped. onCreate reads the contact, its numbers and their type codes from a bundle extra on the
 * launching intent, and sets mTotalNum from the number count. inflateLayoutPanel gathers each
 * panel's views into twelve-slot arrays. fillPanel writes list entries into one panel's four slots
 * through updateNumbersPanelTab and blanks the unused ones with resetPanelTabs. onClick maps a tab
 * position and the current page back to a list index. The static mLastAccessedPage carries the
 * page across instances: onDestroy saves it, the next onCreate restores it before the base setup,
 * and resetPage clears it.
 */
package com.motorola.smartcardock.phone;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.smartcardock.R;

import java.util.ArrayList;

/**
 * This activity shows one favorite contact's number list.
 * The list of numbers is shown over several panels if number of
 * numbers is more than 4.
 */
public class SmartCarDockFavoriteContactActivity extends
        SmartCarDockCallingBaseActivity implements View.OnClickListener {
    private static final String TAG = "SmartCarDockFavoriteContactActivity";
    private static final boolean DEBUG = true;

    // Inner class for favorite contact info.
    private class FavoriteContactInfo {
        String contactId;
        String contactName;
        Long photoId;
        /**
         * numberList and numberTypeList are read at the same index, so entry i of each describes
         * the same number; the type list needs at least as many entries as the number list.
         */
        ArrayList<String> numberList;
        ArrayList<Integer> numberTypeList;
    }

    static final int REQUEST_PICK_NUMBER_0 = 0;
    static final int REQUEST_PICK_NUMBER_1 = 1;
    static final int REQUEST_PICK_NUMBER_2 = 2;
    static final int REQUEST_PICK_NUMBER_3 = 3;

    // UI elements
    private ImageView mContactIcon;
    private TextView mContactName;

    /**
     * Its fields stay null until onCreate finds a bundle on the intent.
     */
    private FavoriteContactInfo mFavoriteContact = new FavoriteContactInfo();
    /**
     * Static, so the value outlives this activity and is shared by every instance in the process.
     */
    private static Integer mLastAccessedPage = 0;

    /**
     * Twelve slots hold three panels of four tabs; slot panelNum * 4 + position, with position 0
     * for Left through 3 for Right. Panel 2's Right tab, for example, is slot 11.
     */
    private ImageView[] mNumberTypesImages = {
            null, null, null, null,
            null, null, null, null,
            null, null, null, null
    };

    private TextView[] mNumberTypes = {
            null, null, null, null,
            null, null, null, null,
            null, null, null, null
    };

    private TextView[] mNumbers = {
            null, null, null, null,
            null, null, null, null,
            null, null, null, null
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the page the previous instance saved in onDestroy, and does so before the base
        // onCreate runs so that setup already sees it.
        setCurrentPageNum(mLastAccessedPage);
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate()");

        Intent intent = getIntent();
        Bundle bundle = null;
        if (intent != null) {
            // The key names come from SmartCarDockFavoriteActivity, so both sides must use the
            // same constants.
            bundle = intent.getBundleExtra(SmartCarDockFavoriteActivity.keyFavoriteContactData);
        }

        if (bundle != null) {
            mFavoriteContact.contactId = bundle.getString(SmartCarDockFavoriteActivity.keyFavContactId);
            mFavoriteContact.contactName = bundle.getString(SmartCarDockFavoriteActivity.keyFavContactName);
            // Bundle.getLong yields 0 when the key is absent, and the value is then boxed into the
            // Long field.
            mFavoriteContact.photoId = bundle.getLong(SmartCarDockFavoriteActivity.keyFavContactPhotoId);
            mFavoriteContact.numberList = bundle.getStringArrayList(SmartCarDockFavoriteActivity.keyFavNumListId);
            mFavoriteContact.numberTypeList = bundle.getIntegerArrayList(SmartCarDockFavoriteActivity.keyFavNumTypeListId);

            if (DEBUG) {
                Log.d(TAG, "onCreate(), get number data. contact name=" + mFavoriteContact.contactName
                        + "mTotalNum=" + mTotalNum);
            }

            // The bundle must carry the number list; mTotalNum drives all page arithmetic in
            // fillPanel and the bounds in clickNumber.
            mTotalNum = mFavoriteContact.numberList.size();

            if (DEBUG) {
                Log.d(TAG, "onCreate(), mTotalNum=" + mTotalNum);
            }

            setTitleText(R.string.favorites);
        } else {
            // Without a bundle every contact field stays null and mTotalNum keeps whatever value
            // it already had.
            Log.d(TAG, "onCreate. no data received.");
        }
    }

    /** Called when the activity is resumed **/
    @Override
    public void onResume() {
        Log.d(TAG, "onResume() start. mPage = " + mPage);
        super.onResume();

        Log.d(TAG, "mPage2 = " + mPage + "mFavoriteContact" + mFavoriteContact);
        setTitleText(R.string.favorites);

        // Stored only after super.onResume has returned.
        mDefaultImageResId = R.drawable.ic_no_contact;
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop() start. mPage = " + mPage);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() start. mPage = " + mPage);
        // Saved before the base teardown, so the next onCreate can reopen on this page.
        saveLastAccessedPage();
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    /**
     * Nothing to load here because the contact data already arrived in the intent bundle.
     */
    @Override
    public void initCursorAndContactInfo() {
        Log.d(TAG, "initCursorAndContactInfo called");
    }

    /*
     * Find the views
     */
    private void findView() {
        Log.d(TAG, "findView()");

        mContactIcon = (ImageView) findViewById(R.id.contact_image);
        mContactName = (TextView) findViewById(R.id.contact_name);

        // Slot 0 of the base image array is the contact photo; fillPanel passes index 0 to
        // ShowPhotoTask to match it.
        mContactImage[0] = mContactIcon;
    }

    private void saveLastAccessedPage() {
        mLastAccessedPage = getCurrentPageNum();
    }

    @Override
    public LinearLayout getLayout() {
        Log.d(TAG, "getLayout() called");
        return (LinearLayout) getLayoutInflater().inflate(R.layout.sm_favorite_contact, null);
    }

    @Override
    protected LinearLayout inflateLayoutPanel(int panelNum) {
        Log.d(TAG, "inflateLayoutPanel() start.");
        LinearLayout ll = super.inflateLayoutPanel(panelNum);
        // Each panel owns four consecutive slots, so panel 1 fills slots 4 to 7.
        final int startIndex = panelNum * 4;

        mNumberTypesImages[startIndex + 0] = (ImageView) ll.findViewById(R.id.Left_type_image);
        mNumberTypesImages[startIndex + 1] = (ImageView) ll.findViewById(R.id.MidLeft_type_image);
        mNumberTypesImages[startIndex + 2] = (ImageView) ll.findViewById(R.id.MidRight_type_image);
        mNumberTypesImages[startIndex + 3] = (ImageView) ll.findViewById(R.id.Right_type_image);

        mNumberTypes[startIndex + 0] = (TextView) ll.findViewById(R.id.Left_type_text);
        mNumberTypes[startIndex + 1] = (TextView) ll.findViewById(R.id.MidLeft_type_text);
        mNumberTypes[startIndex + 2] = (TextView) ll.findViewById(R.id.MidRight_type_text);
        mNumberTypes[startIndex + 3] = (TextView) ll.findViewById(R.id.Right_type_text);

        mNumbers[startIndex + 0] = (TextView) ll.findViewById(R.id.Left_number_text);
        mNumbers[startIndex + 1] = (TextView) ll.findViewById(R.id.MidLeft_number_text);
        mNumbers[startIndex + 2] = (TextView) ll.findViewById(R.id.MidRight_number_text);
        mNumbers[startIndex + 3] = (TextView) ll.findViewById(R.id.Right_number_text);

        return ll;
    }

    @Override
    protected void inflateLayout() {
        Log.d(TAG, "inflateLayout()");

        super.inflateLayout();

        findView();
    }

    /**
     * showIndex picks a view slot from 0 to 11 and numberIndex picks a list entry. getNumTypeInfo
     * fills typeResIds with a label string id in [0] and an icon drawable id in [1], where 0 means
     * no resource.
     */
    protected void updateNumbersPanelTab(int showIndex, int numberIndex) {
        String number = mFavoriteContact.numberList.get(numberIndex);
        // The formatted text is used only for display; clickNumber dials the raw list entry.
        number = PhoneNumberUtils.formatNumber(number);
        int numberType = mFavoriteContact.numberTypeList.get(numberIndex);
        int[] typeResIds = {0, 0};
        getNumTypeInfo(numberType, typeResIds, mIsDayMode);
        if (DEBUG) {
            Log.d(TAG, "updateNumbersPanelTab() number=" + number + ",numberType=" + numberType);
        }

        // Update UI, set number type and new number
        if (typeResIds[1] != 0) {
            if (DEBUG) {
                Log.d(TAG, "set type icon.");
            }

            mNumberTypesImages[showIndex].setImageResource(typeResIds[1]);
        } else {
            mNumberTypesImages[showIndex].setImageDrawable(null);
        }

        // Types without a label, such as unknown ones, clear the label an earlier number left.
        if (typeResIds[0] != 0) {
            mNumberTypes[showIndex].setText(getResources().getString(typeResIds[0]));
            Log.d(TAG, "set type string=" + getResources().getString(typeResIds[0]));
        } else {
            mNumberTypes[showIndex].setText("");
        }

        mNumbers[showIndex].setText(number);

        // Set image clickable and haptic feedback enabled.
        mContactImageButton[showIndex].setClickable(true);
        mContactImageButton[showIndex].setHapticFeedbackEnabled(true);
    }

    @Override
    protected void resetPanelTabs(int start, int end) {
        Log.d(TAG, "resetPanelTabs() start.");
        // Clears slots from start up to but not including end, including any background set on the
        // icon view.
        for (int i = start; i < end; i++) {
            mContactImageButton[i].setClickable(false);
            mContactImageButton[i].setHapticFeedbackEnabled(false);
            mNumberTypesImages[i].setImageDrawable(null);
            mNumberTypesImages[i].setBackgroundDrawable(null);
            mNumberTypes[i].setText("");
            mNumbers[i].setText("");
        }
    }

    @Override
    protected void setTextColor() {
        mContactName.setTextColor(mIsDayMode ? mSettingUtil.mDayColor : mSettingUtil.mNightColor);

        // Covers all twelve slots, so every panel must already be inflated, or a null view is
        // dereferenced.
        for (int i = 0; i < 12; i++) {
            mNumberTypes[i].setTextColor(mIsDayMode ? mSettingUtil.mDayColor : mSettingUtil.mNightColor);
            mNumbers[i].setTextColor(mIsDayMode ? mSettingUtil.mDayColor : mSettingUtil.mNightColor);
        }
    }

    @Override
    public void fillPanel(int panelNumToFill, int whichPageToFill) {
        if (DEBUG) {
            Log.d(TAG, "fillPanel. panelNumToFill = " + panelNumToFill +
                    ", whichPageToFill = " + whichPageToFill + ", mPage=" + mPage);
        }

        // Skips pages that start past the list. With 5 numbers, page 1 passes (4 > 5 is false) but
        // page 2 returns (8 > 5) and leaves that panel's views as they were. With 8 numbers, page
        // 2 passes because 8 > 8 is false.
        if (whichPageToFill < 0 || (whichPageToFill * 4) > mTotalNum) {
            Log.d(TAG, "Nothing to do. whichPageToFill = " + whichPageToFill
                    + ", mTotalNum =" + mTotalNum);
            return;
        }

        Log.d(TAG, "displayCurrentPage. mFavoriteContact = " + mFavoriteContact.contactName
                + ", list size = " + mFavoriteContact.numberList.size());

        // Get the number of numbers to be shown on current panel and
        // start index on current panel.
        int panelStartIndex = panelNumToFill * 4;
        if (DEBUG) {
            Log.d(TAG, "panelStartIndex=" + panelStartIndex);
        }

        int numInCurPage = 0;
        // A full page needs at least four numbers left. With 5 numbers, page 1 takes the else
        // branch and 5 % 4 gives 1. With 8 numbers, page 2 gives 8 % 4 = 0, so no tab is filled
        // and all four are reset.
        if (mTotalNum >= ((whichPageToFill * 4) + 4)) {
            numInCurPage = 4;
            if (DEBUG) {
                Log.d(TAG, "numInCurPage1=" + numInCurPage);
            }
        } else {
            numInCurPage = mTotalNum % 4;
            if (DEBUG) {
                Log.d(TAG, "numInCurPage2=" + numInCurPage);
            }
        }

        // Show contact name
        mContactName.setText(mFavoriteContact.contactName);

        // Load the contact photo.
        new ShowPhotoTask(0, mFavoriteContact.photoId).execute();

        // Show all the numbers on current panel
        for (int i = panelStartIndex, j = whichPageToFill * 4;
                i < (panelStartIndex + numInCurPage); i++, j++) {
            if (DEBUG) {
                Log.d(TAG, "fillPanel loop. i = " + i + "j=" + j);
            }

            updateNumbersPanelTab(i, j);
        }

        // Blanks the tabs after the last number so that text and clickability from an earlier page
        // do not remain.
        if (numInCurPage < 4) {
            resetPanelTabs(panelStartIndex + numInCurPage, panelStartIndex + 4);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Log.d(TAG, "************ Clicked " + id);

            // Haptic feedback is played before dispatching, including for ids handled by the base
            // class.
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            switch (id) {
            case (R.id.Left_imagebutton):
                Log.d(TAG, "Clicked contact 0");
                clickNumber(0);
                break;

            case (R.id.MidLeft_imagebutton):
                Log.d(TAG, "Clicked contact 1");
                clickNumber(1);
                break;

            case (R.id.MidRight_imagebutton):
                Log.d(TAG, "Clicked contact 2");
                clickNumber(2);
                break;

            case (R.id.Right_imagebutton):
                Log.d(TAG, "Clicked contact 3");
                clickNumber(3);
                break;

            default:
                // Any other id, such as the base's own controls, goes to the base click handling.
                super.onClick(v);
            }
        }
    }

    private void clickNumber(int position) {
        // The index comes from the current page, not the panel; with mPage 2 and position 1 it is
        // 2 * 4 + 1 = 9.
        int newpos = (mPage * 4) + position;
        String number = mFavoriteContact.numberList.get(newpos);
        // An entry equal to the localized voicemail string is dialed as the device's voicemail
        // number from TelephonyManager.
        if (number.equals(getString(R.string.Voicemail))) {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            initiateCall(tm.getVoiceMailNumber());
        } else {
            initiateCall(number);
        }
    }

    /**
     * Only sets the static field; the page is applied when the next instance runs onCreate.
     */
    public static void resetPage() {
        Log.d(TAG, "Resetting Page to 0");
        mLastAccessedPage = 0;
    }

    /**
     * The caller passes an int[2]; it gets a label id in [0] (0 for none) and an icon id in [1].
     * The method returns false only for type codes that no case handles. isDayMode does not affect
     * the result.
     */
    public static boolean getNumTypeInfo(int type, int[] typeIds, boolean isDayMode) {
        boolean return_value = true;
        // start from type other case
        typeIds[0] = 0;
        typeIds[1] = R.drawable.ic_contact_other;
        switch (type) {
        case Phone.TYPE_HOME:
            typeIds[0] = R.string.phone_type_home;
            typeIds[1] = R.drawable.ic_contact_home;
            break;

        case Phone.TYPE_MOBILE:
            typeIds[0] = R.string.phone_type_mobile;
            typeIds[1] = R.drawable.ic_contact_mobile;
            break;

        case Phone.TYPE_WORK:
            typeIds[0] = R.string.phone_type_work;
            typeIds[1] = R.drawable.ic_contact_work;
            break;

        case Phone.TYPE_FAX_WORK:
            typeIds[0] = R.string.phone_type_fax_work;
            typeIds[1] = R.drawable.ic_contact_fax;
            break;

        case Phone.TYPE_FAX_HOME:
            typeIds[0] = R.string.phone_type_fax_home;
            typeIds[1] = R.drawable.ic_contact_fax;
            break;

        // Cases that set only a label keep the generic other icon from the defaults.
        case Phone.TYPE_PAGER:
            typeIds[0] = R.string.phone_type_pager;
            break;

        case Phone.TYPE_OTHER:
            typeIds[0] = R.string.phone_type_other;
            break;

        case Phone.TYPE_CALLBACK:
            typeIds[0] = R.string.phone_type_call_back;
            break;

        case Phone.TYPE_CAR:
            typeIds[0] = R.string.phone_type_car;
            break;

        case Phone.TYPE_COMPANY_MAIN:
            typeIds[0] = R.string.phone_type_company_main;
            break;

        case Phone.TYPE_ISDN:
            typeIds[0] = R.string.phone_type_isdn;
            break;

        case Phone.TYPE_MAIN:
            typeIds[0] = R.string.phone_type_main;
            break;

        case Phone.TYPE_OTHER_FAX:
            typeIds[0] = R.string.phone_type_other_fax;
            typeIds[1] = R.drawable.ic_contact_fax;
            break;

        case Phone.TYPE_RADIO:
            typeIds[0] = R.string.phone_type_radio;
            break;

        case Phone.TYPE_TELEX:
            typeIds[0] = R.string.phone_type_telex;
            break;

        case Phone.TYPE_TTY_TDD:
            typeIds[0] = R.string.phone_type_tty_tdd;
            break;

        case Phone.TYPE_WORK_MOBILE:
            typeIds[0] = R.string.phone_type_work_mobile;
            break;

        case Phone.TYPE_WORK_PAGER:
            typeIds[0] = R.string.phone_type_work_pager;
            break;

        case Phone.TYPE_ASSISTANT:
            typeIds[0] = R.string.phone_type_assistant;
            break;

        case Phone.TYPE_MMS:
            typeIds[0] = R.string.phone_type_mms;
            break;

        // An unknown code keeps the defaults, so the tab shows the other icon with an empty label.
        default:
            return_value = false;
            break;
        }

        if (DEBUG) {
            Log.d(TAG, "getNumTypeInfo(), " + "type=" + type + ", typeIds[0]="
                    + typeIds[0] + ", typeIds[1]=" + typeIds[1]);
        }

        return return_value;
    }
}
