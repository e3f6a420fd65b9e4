/*
 * Shows a paged grid of phone entries, four tabs per page, and lets the user move between pages
 * with arrow buttons or swipes, then place a call. Three panel layouts of four tabs each rotate:
 * for page p, panel (p+1)%3 is the one shown, (p+2)%3 holds the next page and p%3 the previous
 * one, so a page turn animates two panels and refills the third. Subclasses supply the layout, the
 * data load (initCursorAndContactInfo, run on a background task that also reruns whenever the call
 * log changes) and fillPanel, which renders one page into one panel. Tabs are drawn through
 * updatePanelTab or updatePanelTabWithContact, which use a per-number cache of contact names and
 * load photos asynchronously into per-tab bitmaps. mInitState gates UI refreshes so nothing is
 * drawn before the first load finishes.
 */
package com.motorola.smartcardock.phone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.main.SmartCarDockActivity;
import com.motorola.smartcardock.utility.SmartCarDockAnimUtis;
import com.motorola.smartcardock.utility.SmartCarDockConstants;
import com.motorola.smartcardock.utility.SmartCarDockDrawableUtil;
import com.motorola.smartcardock.utility.SwiperView;

import java.util.Calendar;
import java.util.HashMap;

abstract public class SmartCarDockCallingBaseActivity extends SmartCarDockActivity implements
        View.OnClickListener, SwiperView.OnSwipeListener, SmartCarDockConstants {

    /**
     * Cached contact details for one phone number, as stored by storeContactDetailsIfUnavailable;
     * photoId 0 makes ShowPhotoTask skip the photo lookup.
     */
    static final class ContactInfo {
        public String firstName;
        public String lastName;
        public long photoId;
        public long lastTimeContacted;
        public int type;
    }

    private static final String TAG = SmartCarDockCallingBaseActivity.class.getSimpleName();

    /**
     * Cache keyed by the raw phone number string. An entry is added the first time a number's
     * lookup query returns a cursor, even when no contact matched, so later tabs for that number
     * skip the provider queries.
     */
    protected HashMap<String, ContactInfo> mContactInfo = new HashMap<String, ContactInfo>();

    /**
     * Zero-based page index; page p covers items p*4 through p*4+3 and is shown in panel (p+1)%3.
     */
    protected int mPage = 0; // Current page

    protected int mTotalNum = 0; // Total calls or contacts according to the page

    private ImageButton mLeftArrow = null;

    private ImageButton mRightArrow = null;

    /**
     * The three rotating panels; which one is visible depends only on mPage modulo 3.
     */
    private LinearLayout[] mCentreLayout = {
            null, null, null
    };

    /**
     * The tab arrays below are indexed panel*4 + slot, slot 0..3 from left to right, giving 12
     * entries. For example the third tab of panel 2 is index 10.
     */
    protected LinearLayout[] mContactImageButton = {
            null, null, null, null, null, null, null, null, null, null, null, null
    };

    protected ImageView[] mContactImage = {
            null, null, null, null, null, null, null, null, null, null, null, null
    };

    protected TextView[] mContactName = {
            null, null, null, null, null, null, null, null, null, null, null, null
    };

    private ContentResolver mCr;

    private ContactsObserver mContactObserver;

    /**
     * Drawable shown for tabs with no contact photo; reset on auto-mode updates.
     */
    protected int mDefaultImageResId;

    protected TextView[] mDateTime = {
            null, null, null, null, null, null, null, null, null, null, null, null
    };

    /**
     * Owns the scaled photo bitmap shown in each tab, so it can be recycled when the tab gets a
     * new photo or the activity is destroyed.
     */
    private BitmapDrawable[] mBitmap = {
            null, null, null, null, null, null, null, null, null, null, null, null
    };

    SwiperView mContentView = null;

    LinearLayout mCarDockParent = null;

    /**
     * Duration in milliseconds of arrow-button slides and of the final swipe animation.
     */
    private static final long ANIM_DURATION = 200;

    /**
     * Helpers that build the step-by-step animations for one drag; both are null when no swipe is
     * in progress, and they are rebuilt when the swipe direction changes.
     */
    private SmartCarDockAnimUtis mOutAnim = null;

    private SmartCarDockAnimUtis mInAnim = null;

    /**
     * Panel indices read by the four animation listeners when the animation starts or ends, so
     * each must be set before the matching animation is started.
     */
    private int mLeftOutAnimPanel = -1;

    private int mRightOutAnimPanel = -1;

    private int mLeftInAnimPanel = -1;

    private int mRightInAnimPanel = -1;

    /**
     * Title string resource set by setTitleText(int); -1 means none has been stored yet.
     */
    private int mTitleId = -1;

    /**
     * Load state of the data: 0 before loading, 1 while InitCursor runs in the background, 2 after
     * its result has been applied. UI refreshes only run at 2.
     */
    protected int mInitState = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before the observer is registered and the load task is started,
        // because InitCursor's onPostExecute calls updateUi, which touches the panel views.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // get rid of the window top bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(android.graphics.PixelFormat.RGB_565);
        inflateLayout();
        mCr = getContentResolver();
        mContactObserver = new ContactsObserver();
        // Watching the call log with descendants included means any call-log change reloads the
        // data through InitCursor.
        mCr.registerContentObserver(CallLog.Calls.CONTENT_URI, true, mContactObserver);
        new InitCursor().execute();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        mIsDayMode = mSettingUtil.checkCarDockDayMode();
        setTextColor();
        // Skipped until the first background load completes, since the subclass data is not ready
        // before then.
        if (mInitState == 2) {
            updateUi();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Each photo bitmap still held by a tab is recycled here; the observer is unregistered so
        // call-log changes no longer start InitCursor after destruction.
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        int index = 0;
        // Free up all the bitmap resources
        for (index = 0; index < 12; index++) {
            if (mBitmap[index] != null) {
                mBitmap[index].getBitmap().recycle();
                mBitmap[index] = null;
            }
        }
        // Clear the keyguard dismissal flag
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Unregister content observers
        mCr.unregisterContentObserver(mContactObserver);
    }

    @Override
    protected void handleAutoModeUpdate(Intent intent) {

        Log.d(TAG, "handleAutoModeUpdate()");

        super.handleAutoModeUpdate(intent);
        mDefaultImageResId = R.drawable.ic_no_contact;
        setTextColor();
        if (mInitState == 2) {
            updateUi();
        }
        refershLayoutTitle();
        setTitleText();
    }

    /**
     * Binds all three panels, the title and both arrows to this activity as click and swipe
     * listener; getLayout comes from the subclass.
     */
    protected void inflateLayout() {
        Log.d(TAG, "inflateLayout");
        mCarDockParent = getLayout();
        mIsDayMode = mSettingUtil.checkCarDockDayMode();
        mDefaultImageResId = R.drawable.ic_no_contact;
        if (mCarDockParent == null) {
            Log.e(TAG, "Layout file not found to inflate");
        } else {
            setContentView(mCarDockParent);
            SwiperView sv = (SwiperView) findViewById(R.id.swiperview);
            sv.setOnSwipeListener(this);
            inflateLayoutPanel(0);
            inflateLayoutPanel(1);
            inflateLayoutPanel(2);
            intiateTitleLayout(); // It will work with the main layout view.
            // Get the references of Arrows
            mLeftArrow = (ImageButton) findViewById(R.id.LeftArrowbutton);
            mLeftArrow.setOnClickListener(this);
            mRightArrow = (ImageButton) findViewById(R.id.RightArrowbutton);
            mRightArrow.setOnClickListener(this);
        }
    }

    /**
     * Binds the four tabs of one panel into the shared arrays at offset panelNum*4 and makes each
     * tab's container report clicks to onClick. Any panelNum other than 0 or 1 binds the third
     * panel.
     */
    protected LinearLayout inflateLayoutPanel(int panelNum) {

        Log.d(TAG, "inflateLayoutPanel, panelNum = " + panelNum);

        int panelBase = panelNum * 4;

        if (panelNum == 0) {
            mCentreLayout[panelNum] = (LinearLayout) findViewById(R.id.CentreLayout0);
        } else if (panelNum == 1) {
            mCentreLayout[panelNum] = (LinearLayout) findViewById(R.id.CentreLayout1);
        } else {
            mCentreLayout[panelNum] = (LinearLayout) findViewById(R.id.CentreLayout2);
        }

        LinearLayout ll = mCentreLayout[panelNum];

        mContactImage[panelBase + 0] = (ImageView) ll.findViewById(R.id.Left_imageview);
        mContactImage[panelBase + 1] = (ImageView) ll.findViewById(R.id.MidLeft_imageview);
        mContactImage[panelBase + 2] = (ImageView) ll.findViewById(R.id.MidRight_imageview);
        mContactImage[panelBase + 3] = (ImageView) ll.findViewById(R.id.Right_imageview);

        mContactImageButton[panelBase + 0] = (LinearLayout) ll
                .findViewById(R.id.Left_imagebutton);
        mContactImageButton[panelBase + 1] = (LinearLayout) ll
                .findViewById(R.id.MidLeft_imagebutton);
        mContactImageButton[panelBase + 2] = (LinearLayout) ll
                .findViewById(R.id.MidRight_imagebutton);
        mContactImageButton[panelBase + 3] = (LinearLayout) ll
                .findViewById(R.id.Right_imagebutton);

        mContactName[panelBase + 0] = (TextView) ll.findViewById(R.id.Left_textview_first);
        mContactName[panelBase + 1] = (TextView) ll.findViewById(R.id.MidLeft_textview_first);
        mContactName[panelBase + 2] = (TextView) ll.findViewById(R.id.MidRight_textview_first);
        mContactName[panelBase + 3] = (TextView) ll.findViewById(R.id.Right_textview_first);

        mDateTime[panelBase + 0] = (TextView) ll.findViewById(R.id.Left_textviewtime);
        mDateTime[panelBase + 1] = (TextView) ll.findViewById(R.id.MidLeft_textviewtime);
        mDateTime[panelBase + 2] = (TextView) ll.findViewById(R.id.MidRight_textviewtime);
        mDateTime[panelBase + 3] = (TextView) ll.findViewById(R.id.Right_textviewtime);

        // Set listeners to contact image buttons
        mContactImageButton[panelBase + 0].setOnClickListener(this);
        mContactImageButton[panelBase + 1].setOnClickListener(this);
        mContactImageButton[panelBase + 2].setOnClickListener(this);
        mContactImageButton[panelBase + 3].setOnClickListener(this);

        return ll;
    }

    /**
     * Loads title to the main view.
     */
    protected void setTitleText(int titleId) {

        // Stored so the no-argument setTitleText can restore the same title after a day or night
        // mode change.
        mTitleId = titleId; // Store initial Title id.
        mTitleText.setText(titleId);
    }

    protected void setTitleText() {

        if (mTitleId != -1) {
            mTitleText.setText(mTitleId);
        }
    }

    /**
     * Clears tabs in the half-open index range [start, end) and makes them unclickable, so empty
     * slots on a short last page ignore taps. For example (5, 8) clears slots 1 to 3 of panel 1.
     */
    protected void resetPanelTabs(int start, int end) {
        for (int index = start; index < end; index++) {
            mDateTime[index].setText("");
            mContactName[index].setText("");
            mContactImage[index].setImageDrawable(null);
            mContactImage[index].setBackgroundDrawable(null);
            mContactImageButton[index].setClickable(false);
            mContactImageButton[index].setHapticFeedbackEnabled(false);
        }
    }

    /**
     * Runs on the InitCursor background thread; expected to load the entries and set mTotalNum
     * before the UI is refreshed.
     */
    abstract public void initCursorAndContactInfo();

    /**
     * Full redraw for the current page: fill the panels, show only the centre one, then update the
     * arrows.
     */
    protected void updateUi() {
        Log.d(TAG, "updateUi start");
        initPanels();
        showPanels();
        updateArrows();
    }

    /**
     * Renders the given page into the given panel, normally via updatePanelTab or resetPanelTabs
     * on the indices panelNum*4 to panelNum*4+3. Page values can fall outside the data: page turns
     * pass mPage+2 or mPage-2, which is -1 when moving back from page 1.
     */
    abstract public void fillPanel(int panelNum, int page);

    /**
     * Fills the current page and, where they exist, its neighbours in their rotating slots. With
     * mTotalNum 10 and mPage 1: page 1 goes to panel 2; since 8 <= 10, page 2 goes to panel 0; and
     * page 0 goes to panel 1. The next-page test uses <=, so with mTotalNum 4 and mPage 0, page 1
     * is still filled.
     */
    private void initPanels() {

        Log.d(TAG, "initPanels called. mPage = " + mPage + ", mTotalNum = " + mTotalNum);
        // Get first page on Centre level
        fillPanel((mPage + 1) % 3, mPage);

        // Get second page on Right level
        if ((mPage + 1) * 4 <= mTotalNum) {
            fillPanel((mPage + 2) % 3, mPage + 1);
        }

        // Get previous page on Left level
        if (mPage > 0) {
            fillPanel((mPage + 3) % 3, mPage - 1);
        }
    }

    /**
     * Shows the center panel on top.
     */
    private void showPanels() {

        Log.d(TAG, "showPanels. mPage = " + mPage);
        // Index (mPage+3)%3 equals mPage%3, the previous-page panel.
        mCentreLayout[(mPage + 3) % 3].setVisibility(View.INVISIBLE);
        mCentreLayout[(mPage + 1) % 3].setVisibility(View.VISIBLE);
        mCentreLayout[(mPage + 2) % 3].setVisibility(View.INVISIBLE);
    }

    /*** The post method will get invoked after right in animation ends. */
    protected void postRightInAnimationEnd() {
    }

    /*** The post method will get invoked after left in animation ends. */
    protected void postLeftInAnimationEnd() {
    }

    /**
     * Slides to the next page and fills the panel that follows it.
     */
    protected void nextButtonAnimationAndFillPanels() {

        // Called by the right-arrow click before mPage is incremented. The centre panel slides out
        // to the left, the next panel slides in from the right, and the previous panel is hidden
        // and refilled with page mPage+2, which is the next page once mPage grows by one. Example
        // with mPage 0: panel 1 leaves, panel 2 (page 1) enters, and panel 0 is filled with page
        // 2.
        Animation animLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        animLeftOut.setAnimationListener(LeftOutAnimationListener); // Invisible

        animLeftOut.setInterpolator(new DecelerateInterpolator());
        animLeftOut.setDuration(ANIM_DURATION);

        // Stored before the animation starts because LeftOutAnimationListener reads it when the
        // slide ends.
        mLeftOutAnimPanel = (mPage + 1) % 3;
        mCentreLayout[mLeftOutAnimPanel].startAnimation(animLeftOut);

        Animation animRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        mRightInAnimPanel = (mPage + 2) % 3;
        animRightIn.setAnimationListener(RightInAnimationListener); // Visible
        animRightIn.setInterpolator(new DecelerateInterpolator());
        animRightIn.setDuration(ANIM_DURATION);
        mCentreLayout[mRightInAnimPanel].startAnimation(animRightIn);

        mCentreLayout[(mPage + 3) % 3].setVisibility(View.INVISIBLE);

        fillPanel((mPage + 3) % 3, mPage + 2);
    }

    /**
     * Hides the panel that slid out to the left once its animation ends; also used as the outgoing
     * listener for a completed left swipe.
     */
    Animation.AnimationListener LeftOutAnimationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
            Log.d(TAG, "LeftOutAnimationListener. Visible mLeftOutAnimPanel = "
                    + mLeftOutAnimPanel);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            Log.d(TAG, "LeftOutAnimationListener. onAnimationEnd. mLeftOutAnimPanel = "
                    + mLeftOutAnimPanel + " invisible");
            mCentreLayout[mLeftOutAnimPanel].setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Slides to the previous page and fills the panel that precedes it.
     */
    protected void prevButtonAnimationAndFillPanels() {

        Animation animRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        animRightOut.setAnimationListener(RightOutAnimationListener); // Invisible

        animRightOut.setInterpolator(new DecelerateInterpolator());
        animRightOut.setDuration(ANIM_DURATION);

        mRightOutAnimPanel = (mPage + 1) % 3;
        mCentreLayout[mRightOutAnimPanel].startAnimation(animRightOut);

        Animation animLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        animLeftIn.setAnimationListener(LeftInAnimationListener); // Visible

        animLeftIn.setInterpolator(new DecelerateInterpolator());
        animLeftIn.setDuration(ANIM_DURATION);

        // The previous-page panel; (mPage)%3 is the same slot as (mPage+3)%3 used elsewhere.
        mLeftInAnimPanel = (mPage) % 3;
        mCentreLayout[mLeftInAnimPanel].startAnimation(animLeftIn);

        mCentreLayout[(mPage + 2) % 3].setVisibility(View.INVISIBLE);

        fillPanel((mPage + 2) % 3, mPage - 2);
    }

    /**
     * Makes the incoming panel visible as soon as the slide from the left begins, then calls the
     * subclass hook when it ends.
     */
    Animation.AnimationListener LeftInAnimationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
            Log.d(TAG, "LeftInAnimationListener. onAnimationStart. Visible mLeftInAnimPanel = "
                    + mLeftInAnimPanel + " visible");
            mCentreLayout[mLeftInAnimPanel].setVisibility(View.VISIBLE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            Log.d(TAG, "LeftInAnimationListener. Invisible divider mLeftInAnimPanel = "
                    + mLeftInAnimPanel);
            postLeftInAnimationEnd();
        }
    };

    /**
     * Hides the panel that slid out to the right once its animation ends.
     */
    Animation.AnimationListener RightOutAnimationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            Log.d(TAG, "RightOutAnimationListener. onAnimationEnd. making panel = "
                    + mRightOutAnimPanel + " invisible");
            mCentreLayout[mRightOutAnimPanel].setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Makes the incoming panel visible as the slide from the right begins and calls the subclass
     * hook at the end.
     */
    Animation.AnimationListener RightInAnimationListener = new Animation.AnimationListener() {

        public void onAnimationStart(Animation animation) {
            Log.d(TAG, "RightInAnimationListener. onAnimationStart. making panel = "
                    + mRightInAnimPanel + " visible");
            mCentreLayout[mRightInAnimPanel].setVisibility(View.VISIBLE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            postRightInAnimationEnd();
        }
    };

    /**
     * Fills one tab for a phone number, looking up the contact first if the cache has no entry. A
     * matched contact shows "first last" and loads the photo asynchronously. An unmatched number
     * is compared with the localized voicemail, restricted and payphone strings, otherwise shown
     * formatted. With no cache entry the formatted number is shown directly. The tab is made
     * clickable at the end in all paths.
     */
    protected void updatePanelTab(int index, String datetime, String number) {

        storeContactDetailsIfUnavailable(number); // Get contact details if needed

        ContactInfo info = mContactInfo.get(number);

        if (info != null) {
            String name;
            if (info.firstName != null) {
                if (info.lastName != null) {
                    // When the contact was found by lookup but not split by the raw-contact query,
                    // lastName is "", so the shown name carries a trailing space, e.g. "Jane ".
                    name = info.firstName + " " + info.lastName;
                } else {
                    name = info.firstName;
                }
                mContactName[index].setText(name);
                // The photo arrives later on the UI thread; until then the image view keeps
                // whatever it showed before.
                new ShowPhotoTask(index, info.photoId).execute();
            } else {
                if (number.equals(getString(R.string.Voicemail))) {
                    mContactName[index].setText(R.string.Voicemail);
                    mContactImage[index].setImageResource(R.drawable.ic_recent_vm);
                } else if (number.equals(getString(R.string.restricted_number))) {
                    mContactName[index].setText(R.string.restricted_number);
                    mContactImage[index].setImageResource(mDefaultImageResId);
                } else if (number.equals(getString(R.string.payphone))) {
                    mContactName[index].setText(R.string.payphone);
                    mContactImage[index].setImageResource(mDefaultImageResId);
                } else {
                    Log.d(TAG, "number is  = " + number);
                    String s = PhoneNumberUtils.formatNumber(number);
                    Log.d(TAG, "number is  = " + s);
                    mContactName[index].setText(s);
                    mContactImage[index].setImageResource(mDefaultImageResId);
                }
            }
        } else {
            mContactName[index].setText(PhoneNumberUtils.formatNumber(number));
            if (number.equals(getString(R.string.Voicemail))) {
                mContactImage[index].setImageResource(R.drawable.ic_recent_vm);
            } else {
                mContactImage[index].setImageResource(mDefaultImageResId);
            }
        }

        // An explicit datetime string wins; otherwise the last-contacted time is shown relative to
        // now at minute resolution with abbreviated units, for example "5 mins ago" style text,
        // and with neither the time view is left unchanged.
        if (datetime != null) {
            mDateTime[index].setText(datetime);
            Log.d(TAG, "datetime = " + datetime);
        } else if (info != null) {
            int abbrFlag = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                    | DateUtils.FORMAT_SHOW_YEAR;
            String time = (String) DateUtils.getRelativeTimeSpanString(info.lastTimeContacted,
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, abbrFlag);
            mDateTime[index].setText(time);
        }
        Log.d(TAG, "mContactName[" + index + "]= " + mContactName[index].getText());
        mContactImageButton[index].setClickable(true);
        mContactImageButton[index].setHapticFeedbackEnabled(true);
    }

    /**
     * Same as updatePanelTab but for an entry already resolved by FavoriteContactsDBHelper.
     * Without a contact name the first number in numberList drives the special-case labels; with
     * an empty list the method returns before the time is set or the tab becomes clickable.
     */
    protected void updatePanelTabWithContact(int index,
            FavoriteContactsDBHelper.FavoriteContactInfo favContact, String datetime) {

        // Set name
        if (favContact != null) {
            if (favContact.contactName != null) {
                mContactName[index].setText(favContact.contactName);
                new ShowPhotoTask(index, favContact.photoId).execute();
            } else {
                if (favContact.numberList.size() == 0)
                    return;
                String number = favContact.numberList.get(0);
                if (number.equals(getString(R.string.Voicemail))) {
                    mContactName[index].setText(R.string.Voicemail);
                    mContactImage[index].setImageResource(R.drawable.ic_recent_vm);
                } else if (number.equals(getString(R.string.restricted_number))) {
                    mContactName[index].setText(R.string.restricted_number);
                    mContactImage[index].setImageResource(mDefaultImageResId);
                } else if (number.equals(getString(R.string.payphone))) {
                    mContactName[index].setText(R.string.payphone);
                    mContactImage[index].setImageResource(mDefaultImageResId);
                } else {
                    Log.d(TAG, "number is  = " + number);
                    number = PhoneNumberUtils.formatNumber(number);
                    Log.d(TAG, "number is  = " + number);
                    mContactName[index].setText(number);
                    mContactImage[index].setImageResource(mDefaultImageResId);
                }
            }
        }

        // Show Time In Time Text View
        if (datetime != null) {
            mDateTime[index].setText(datetime);
            Log.d(TAG, "datetime = " + datetime);
        } else {
            // With no explicit datetime the favourite's lastTimeContacted is used, formatted the
            // same way as in updatePanelTab.
            int abbrFlag = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                    | DateUtils.FORMAT_SHOW_YEAR;
            String time = (String) DateUtils.getRelativeTimeSpanString(
                    favContact.lastTimeContacted, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS, abbrFlag);
            mDateTime[index].setText(time);
        }
        Log.d(TAG, "mContactName[" + index + "]= " + mContactName[index].getText());
        mContactImageButton[index].setClickable(true);
        mContactImageButton[index].setHapticFeedbackEnabled(true);
    }

    /**
     * Handles the arrow buttons and passes any other view, including the tab containers, to the
     * superclass. Arrow clicks start the animation first, then change mPage, then refresh the
     * arrows.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            switch (id) {
                case R.id.LeftArrowbutton:
                    Log.d(TAG, "Clicked Left Arrow");
                    prevButtonAnimationAndFillPanels();
                    if (mPage > 0) {
                        mPage--;
                    } else {
                        mPage = 0;
                    }
                    updateArrows();
                    break;

                case R.id.RightArrowbutton:
                    Log.d(TAG, "Clicked Right Arrow");
                    nextButtonAnimationAndFillPanels();
                    // Moves to the next page only when items remain past the current page;
                    // otherwise pins mPage to mTotalNum/4. Example with mTotalNum 10: from page 1,
                    // 10 > 8 so page 2; from page 2, 10 > 12 fails and mPage becomes 10/4 = 2.
                    if (mTotalNum > mPage * 4 + 4) {
                        mPage++;
                    } else {
                        mPage = mTotalNum / 4;
                    }
                    updateArrows();
                    break;

                default:
                    super.onClick(v);
            }
        }
    }

    /**
     * Triggers a full reload on each call-log change; the Handler is created on the thread that
     * builds the observer, so callbacks run on that thread.
     */
    private class ContactsObserver extends ContentObserver {

        public ContactsObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d(TAG, "ContactsObserver onChange() called");
            new InitCursor().execute();
        }
    }

    /**
     * Looks the number up in the contacts provider and caches a ContactInfo for it, only when the
     * cache has no entry yet. Returns true only when the lookup returned a row. If the lookup
     * query fails or returns no cursor, nothing is cached, so the next call queries again.
     */
    protected boolean storeContactDetailsIfUnavailable(String contactNumber) {
        boolean ret = false;
        Cursor cur = null;
        Cursor curRawContact = null;

        String[] projectionContacts = {
                Contacts.DISPLAY_NAME, // 0
                Contacts.PHOTO_ID, // 1
                ContactsContract.PhoneLookup.TYPE, // 2
                Contacts.LAST_TIME_CONTACTED
        };

        String[] projectionName = {
                RawContacts.DISPLAY_NAME_PRIMARY, // 0
                RawContacts.DISPLAY_NAME_ALTERNATIVE // 1
        };

        if (mContactInfo.get(contactNumber) == null) {
            String contactName = null;
            try {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(contactNumber));
                cur = mCr.query(uri, projectionContacts, null, null, null);
            } catch (Exception e) {
                Log.d(TAG, " Exception occurred trying to retrieve details for number = "
                        + contactNumber);
            }
            if (cur == null) {
                Log.d(TAG, "No matching contact found with number:" + contactNumber);
            } else {
                ContactInfo info = new ContactInfo();
                // When the lookup cursor has no row, contactName stays null and info keeps photoId
                // 0 and null names, yet the entry is still cached below.
                if (cur.moveToFirst()) {
                    contactName = cur.getString(0);
                    info.photoId = cur.getLong(1);
                    info.type = cur.getInt(2);
                    info.lastTimeContacted = cur.getLong(3);
                    ret = true;
                }
                cur.close();

                String temp = null;
                if (contactName != null) {
                    // Single quotes are doubled so the name can be embedded in the SQL literal;
                    // for example O'Brien becomes O''Brien.
                    temp = contactName.replaceAll("'", "''");
                }

                // Matches a raw contact by its primary display name to get the alternative
                // (surname-first) form used to split the name.
                curRawContact = mCr.query(RawContacts.CONTENT_URI, projectionName,
                        RawContacts.DISPLAY_NAME_PRIMARY + "='" + temp + "'", null, null);
                if (curRawContact == null) {
                    info.firstName = contactName;
                    info.lastName = "";
                } else {
                    if (curRawContact.moveToFirst()) {
                        String altName = curRawContact.getString(1);
                        // An alternative name such as "Doe, John" splits into lastName "Doe" and
                        // firstName "John"; the +2 skips the comma and the one character after it.
                        // If the comma is the last character, the substring throws and firstName
                        // takes the whole alternative name.
                        if (altName.indexOf(',') >= 0) {
                            try {
                                info.lastName = altName.substring(0, altName.indexOf(','));
                            } catch (Exception e) {
                                info.lastName = "";
                            }
                            try {
                                info.firstName = altName.substring(altName.indexOf(',') + 2);
                            } catch (Exception e) {
                                info.firstName = altName;
                            }
                        } else {
                            // No comma in the alternative name, so the primary display name is
                            // used whole as the first name.
                            info.firstName = curRawContact.getString(0); // Set Name without
                            // parsing
                            info.lastName = "";
                        }
                    }
                    curRawContact.close();
                }
                mContactInfo.put(contactNumber, info);
            }
        }
        return ret;
    }

    /**
     * Starts a call to the number; null or empty numbers are ignored. The screen orientation is
     * passed as an extra, and a failure to launch is only logged.
     */
    protected void initiateCall(String phoneNumber) {

        if ((phoneNumber == null) || (phoneNumber.length() == 0)) {
            Log.d(TAG, "Phone number either null or empty. Should not come here");
            return;
        }

        Log.d(TAG, "Calling contactNumber = " + phoneNumber);
        Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts(
                "tel", phoneNumber, null));
        intent.putExtra("Vehicle_Orientation", getResources().getConfiguration().orientation);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "exception on launching activity" + e.toString());
        }
    }

    /**
     * Reads the photo blob of the Data row whose id is photoId and decodes it with the given
     * options; returns null when there is no row or the blob is null. The cursor is closed in
     * every case.
     */
    private Bitmap loadContactPhoto(Context context, long photoId, BitmapFactory.Options options) {
        Cursor photoCursor = null;
        Bitmap photoBm = null;

        try {
            photoCursor = context.getContentResolver().query(
                    ContentUris.withAppendedId(Data.CONTENT_URI, photoId),
                    new String[] {
                        CommonDataKinds.Photo.PHOTO
                    }, null, null, null);

            if (photoCursor != null && photoCursor.moveToFirst() && !photoCursor.isNull(0)) {
                byte[] photoData = photoCursor.getBlob(0);
                photoBm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
            }
        } finally {
            if (photoCursor != null) {
                photoCursor.close();
            }
        }
        return photoBm;
    }

    /**
     * Update the appearance of the arrows.
     */
    protected void updateArrows() {

        Log.d(TAG, "updateArrows called. page = " + mPage);
        // Left arrow is active on any page after the first.
        if (mPage <= 0) {
            mLeftArrow.clearFocus();
            mLeftArrow.setPressed(false);
            mLeftArrow.setClickable(false);
            mLeftArrow.setImageResource(R.drawable.ic_navarrow_left_inactive);
            mLeftArrow.setBackgroundResource(R.drawable.button_side_normal);
        } else {
            mLeftArrow.setClickable(true);
            mLeftArrow.clearFocus();
            mLeftArrow.setPressed(false);
            mLeftArrow.setImageResource(R.drawable.ic_navarrow_left_active);
            mLeftArrow.setBackgroundResource(R.drawable.button_side_background);
        }
        // Right Arrow
        if (mTotalNum > mPage * 4 + 4) {
            // set right as active
            mRightArrow.clearFocus();
            mRightArrow.setPressed(false);
            mRightArrow.setClickable(true);
            mRightArrow.setImageResource(R.drawable.ic_navarrow_right_active);
            mRightArrow.setBackgroundResource(R.drawable.button_side_background);
        } else {
            mRightArrow.clearFocus();
            mRightArrow.setPressed(false);
            mRightArrow.setClickable(false); // Last page
            mRightArrow.setImageResource(R.drawable.ic_navarrow_right_inactive);
            mRightArrow.setBackgroundResource(R.drawable.button_side_normal);
        }
    }

    /**
     * Loads one contact photo off the UI thread and puts it into the tab at curScreenPos, a tab
     * index 0..11. A photoId of 0 skips the query and shows the default image.
     */
    protected class ShowPhotoTask extends AsyncTask<Void, Void, Bitmap> {
        int curScreenPos = 0;
        long curPhotoId = 0;

        public ShowPhotoTask(int screenPos, long photoId) {
            curScreenPos = screenPos;
            curPhotoId = photoId;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bm = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoded as RGB_565 to halve memory per pixel compared with ARGB_8888, matching the
            // window format set in onCreate.
            options.inPurgeable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            if (curPhotoId != 0) {
                // Searching for Bitmap
                bm = loadContactPhoto(getApplicationContext(), curPhotoId, options);
            }

            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            // Scale bitmap
            if (bm != null) {
                // The tab's previous bitmap is recycled before it is replaced so each slot holds
                // at most one live photo; the new one is scaled to 126 by 126 pixels.
                if (mBitmap[curScreenPos] != null) {
                    mBitmap[curScreenPos].getBitmap().recycle();
                    mBitmap[curScreenPos] = null;
                }
                mBitmap[curScreenPos] = new BitmapDrawable(SmartCarDockDrawableUtil
                        .getResizedBitmap(bm, 126, 126));
                mContactImage[curScreenPos].setImageDrawable(mBitmap[curScreenPos]);
            } else {
                // No photo found
                mContactImage[curScreenPos].setImageResource(mDefaultImageResId);
            }
        }
    }

    /**
     * Formats a timestamp as the locale time, a newline, then the locale date; returns null for 0.
     */
    public String getLongDateTime(Context instance, long datetime) throws Throwable {
        Log.d(TAG, "getLongDateTime, input datetime = " + datetime);
        String ret = null;
        if (datetime != 0) {
            Calendar msgTimeDate = Calendar.getInstance();
            msgTimeDate.setTimeInMillis(datetime);
            String date = DateFormat.getDateFormat(getApplicationContext()).format(
                    datetime);
            String time = DateFormat.getTimeFormat(getApplicationContext()).format(
                    datetime);
            Log.d(TAG, "formatted date = " + date + ", formatted time = " + time);
            ret = time + "\n" + date;
            Log.d(TAG, "after formatting, time and date = " + ret);
        }
        return ret;
    }

    /**
     * Existing behaviour is described in the comment inside; mPanel and mNewPanel still hold the
     * panels chosen by onSwipeMove.
     */
    @Override
    public void onSwipeCancelled() {
        Log.d(TAG, "onSwipeCancelled called");
        // A cancelled drag plays the final animation back towards the original position, and the
        // current panel stays shown while the neighbour is hidden again. The page-change
        // listeners are not attached, since the page does not change. Direction -1 is then
        // cleared, so the next move starts fresh.
        if (mInAnim != null && mOutAnim != null) {
            Log.d(TAG, "mInAnim and mOutAnim are not null");
            AnimationSet inSet = mInAnim.getFinalInAnimation(false);
            AnimationSet outSet = mOutAnim.getFinalOutAnimation(false);
            if (inSet != null && outSet != null) {
                Log.d(TAG, "inSet and outSet are not null");
                inSet.setInterpolator(new DecelerateInterpolator());
                outSet.setInterpolator(new DecelerateInterpolator());
                mCentreLayout[mPanel].startAnimation(outSet);
                mCentreLayout[mNewPanel].startAnimation(inSet);
            }
            Log.d(TAG, "panel=" + mPanel + ", newPanel=" + mNewPanel);
            mCentreLayout[mPanel].setVisibility(View.VISIBLE);
            mCentreLayout[mNewPanel].setVisibility(View.INVISIBLE);
        }
        mOutAnim = null;
        mInAnim = null;
        mSwipeDirection = -1;
    }

    /**
     * Finishes a drag that crossed the threshold: plays the final animations with the listeners
     * chosen in onSwipeMove, then turns the page exactly as the arrow buttons do, refilling the
     * rotated-out panel. If the drag never started (direction -1, e.g. a left swipe on the last
     * page) only the state is reset.
     */
    @Override
    public void onSwipeCompleted() {
        Log.d(TAG, "onSwipeCompleted called");

        if (mInAnim != null && mOutAnim != null) {
            Log.d(TAG, "mInAnim and mOutAnim are not null");
            AnimationSet inSet = mInAnim.getFinalInAnimation(true);
            AnimationSet outSet = mOutAnim.getFinalOutAnimation(true);

            if (inSet != null && outSet != null) {
                Log.d(TAG, "inSet and outSet are not null");
                inSet.setInterpolator(new DecelerateInterpolator());
                outSet.setInterpolator(new DecelerateInterpolator());
                inSet.setDuration(ANIM_DURATION);
                outSet.setDuration(ANIM_DURATION);
                inSet.setAnimationListener(mInAnimationListener);
                outSet.setAnimationListener(mOutAnimationListener);
                mCentreLayout[mPanel].startAnimation(outSet);
                mCentreLayout[mNewPanel].startAnimation(inSet);
            }

            Log.d(TAG, "panel=" + mPanel + ", newPanel=" + mNewPanel);
            mCentreLayout[mPanel].setVisibility(View.INVISIBLE);
            mCentreLayout[mNewPanel].setVisibility(View.VISIBLE);
        }
        // Left swipe: the previous panel (mPage+3)%3 is refilled with page mPage+2 before mPage
        // moves forward, matching nextButtonAnimationAndFillPanels.
        if (mSwipeDirection == 0) {
            Log.d(TAG, "Left swipe animation. show next page");
            fillPanel((mPage + 3) % 3, mPage + 2);
            if (mTotalNum > mPage * 4 + 4) {
                mPage++;
            } else {
                mPage = mTotalNum / 4;
            }
            updateArrows();
        } else if (mSwipeDirection == 1) {
            Log.d(TAG, "Right swipe animation. show previous page");
            // Right swipe: the next panel (mPage+2)%3 is refilled with page mPage-2 before mPage
            // moves back, matching prevButtonAnimationAndFillPanels.
            fillPanel((mPage + 2) % 3, mPage - 2);
            if (mPage > 0) {
                mPage--;
            } else {
                mPage = 0;
            }
            updateArrows();
        } else {
            Log.d(TAG, "no swipe");
        }
        mOutAnim = null;
        mInAnim = null;
        mSwipeDirection = -1;
    }

    /**
     * -1 when no swipe is being animated, 0 for a left swipe (next page), 1 for a right swipe
     * (previous page).
     */
    int mSwipeDirection = -1;

    /**
     * Index of the panel leaving (the centre one) and of the panel entering during the current
     * swipe.
     */
    int mPanel, mNewPanel;

    /**
     * Listeners attached to the final animations in onSwipeCompleted; chosen per direction in
     * onSwipeMove.
     */
    Animation.AnimationListener mInAnimationListener;

    Animation.AnimationListener mOutAnimationListener;

    /**
     * Called for each drag step with the current position x. The first step in a direction picks
     * the outgoing and incoming panels, builds the two animation helpers and makes both panels
     * visible; each step then starts the next partial animation for position x.
     */
    @Override
    public void onSwipeMove(float x, int swipeDirection) {
        // A change of direction during one drag discards the built animations and the direction,
        // so both panels, the animation helpers and the direction are chosen again.
        if (swipeDirection != mSwipeDirection) {
            mInAnim = mOutAnim = null;
            mSwipeDirection = -1;
        }

        if (mInAnim == null || mOutAnim == null) {
            // The centre panel always leaves; the neighbour that enters depends on direction.
            mPanel = (mPage + 1) % 3;
            mNewPanel = mPanel;

            // Direction 0 is a left swipe, 1 a right swipe
            if (swipeDirection == 0) {
                Log.d(TAG, "Swipe direction is left");
                // Left swipe needs items past the current page; with mTotalNum 8 on page 1, 8 >= 8
                // returns and mSwipeDirection stays -1, so completion does nothing.
                if ((mPage + 1) * 4 >= mTotalNum) {
                    return; // No data to shift
                }
                mNewPanel = (mPanel + 1) % 3;

                Log.d(TAG, "panel=" + mPanel + ", newPanel=" + mNewPanel);
                mSwipeDirection = 0;
                float width = (float) mCentreLayout[mPanel].getWidth();
                Log.d(TAG, "width of swipe animation layout = " + width);
                mOutAnim = new SmartCarDockAnimUtis(this, x, 1,
                        width, false);
                mInAnim = new SmartCarDockAnimUtis(this, x, 2,
                        width, false);
                mInAnimationListener = RightInAnimationListener;
                mOutAnimationListener = LeftOutAnimationListener;

                // Set now so the listeners attached at completion hide and show the right panels.
                mLeftOutAnimPanel = mPanel;
                mRightInAnimPanel = mNewPanel;

            } else {
                Log.d(TAG, "Swipe direction is right");
                // On the first page a right swipe returns early, leaving direction -1 so
                // completion and cancel just reset.
                if (mPage == 0) {
                    return; // Already first page
                }
                // (mPanel + 2) % 3 equals mPage % 3, the previous-page panel.
                mNewPanel = (mPanel + 2) % 3;
                Log.d(TAG, "panel=" + mPanel + ", newPanel=" + mNewPanel);
                mSwipeDirection = 1;
                float width = (float) mCentreLayout[mPanel].getWidth();
                Log.d(TAG, "width of swipe animation layout = " + width);
                mOutAnim = new SmartCarDockAnimUtis(this, x, 3,
                        width, false);
                mInAnim = new SmartCarDockAnimUtis(this, x, 0,
                        width, false);

                mInAnimationListener = LeftInAnimationListener;
                mOutAnimationListener = RightOutAnimationListener;

                mRightOutAnimPanel = mPanel;
                mLeftInAnimPanel = mNewPanel;

            }
            mCentreLayout[mPanel].setVisibility(View.VISIBLE);
            mCentreLayout[mNewPanel].setVisibility(View.VISIBLE);
        }

        // The helpers may return null for a step, in which case no animation is started for that
        // position.
        AnimationSet inSet = mInAnim.getNextInAnimation(x);
        AnimationSet outSet = mOutAnim.getNextOutAnimation(x);

        if (inSet != null && outSet != null) {
            Log.d(TAG, "StartAnimation");
            mCentreLayout[mPanel].startAnimation(outSet);
            mCentreLayout[mNewPanel].startAnimation(inSet);
        }

    }

    @Override
    public void onSwipeScrollSettled() {
        Log.d(TAG, "onSwipeScrollSettled called");
    }

    @Override
    public void onSwipeStart() {
        Log.d(TAG, "onSwipeStart called");
    }

    /**
     * Loads the cursor and contact details in the background, then refreshes the UI.
     */
    protected class InitCursor extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "InitCursor - doInBackground called");
            if (!isFinishing()) {
                mInitState = 1;
                initCursorAndContactInfo(); // Initialize in background.
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            Log.d(TAG, "InitCursor - onPostExecute called");
            if (!isFinishing()) {
                mInitState = 2;
                // updateMusicCallStatus is inherited; it runs only after the UI has been redrawn
                // with the new data.
                updateUi(); // Update UI on foreground thread
                updateMusicCallStatus();
            }
        }
    }

    /**
     * Applies the day or night colour from the settings to the name and time text of all 12 tabs.
     */
    protected void setTextColor() {
        for (int i = 0; i < 12; i++) {
            mDateTime[i].setTextColor(mIsDayMode ? mSettingUtil.mDayColor
                    : mSettingUtil.mNightColor);
            mContactName[i].setTextColor(mIsDayMode ? mSettingUtil.mDayColor
                    : mSettingUtil.mNightColor);
        }
    }

    protected int getCurrentPageNum() {
        return mPage;
    }

    protected void setCurrentPageNum(int page) {
        mPage = page;
    }

    /**
     * Supplied by the subclass; must contain the swiper view, the three panel layouts and both
     * arrow buttons that inflateLayout binds.
     */
    abstract public LinearLayout getLayout();

}
