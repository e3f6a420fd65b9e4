/*
 * Shows the phone's call log as pages of four tiles, one entry per distinct number, newest first.
 * initCursorAndContactInfo reads the log into mCallInfo under keys 0 to n-1 and sets mTotalNum.
 * fillPanel then copies one page's entries into a panel's tiles and call-type icons, whose slot
 * index is panelNum * 4 plus the tile position. A tile click is mapped back through mPage * 4 +
 * position to dial that entry, with the voicemail label swapped for the real voicemail number. The
 * current page is kept in a static field between instances until resetPage clears it.
 */
package com.motorola.smartcardock.phone;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.smartcardock.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SmartCarDockRecentActivity extends SmartCarDockCallingBaseActivity
        implements View.OnClickListener {

    /**
     * One row to show: number holds the dial string or the display label that replaced it,
     * datetime the call time in epoch milliseconds from the log, and type the call log type code.
     */
    final static class CallInfo {
        public String number;
        public Long datetime;
        public int type = 0;
    }

    private static final String TAG = SmartCarDockRecentActivity.class.getSimpleName();

    /**
     * Static, so a page saved in onDestroy is restored by the next instance created in the same
     * process.
     */
    private static Integer mLastAccessedPage = 0;
    private TextView mNoRecentCalls = null;
    private FrameLayout mMainPanelRecent = null;
    private HashMap<Integer, CallInfo> mCallInfo = new HashMap<Integer, CallInfo>();

    /**
     * Twelve call-type icon slots, filled four per panel by inflateLayoutPanel, so panel numbers 0
     * to 2 fit.
     */
    private ImageView[] mCallType = {
            null, null, null, null, null, null, null, null, null, null, null, null
    };

    /**
     * Raw numbers already taken from the log, stored before any label replaced them; used only to
     * skip repeats.
     */
    private ArrayList distinctNumbers = new ArrayList();
    private String mVoiceMailNumber = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        // Set before super.onCreate, so the page number is already in place when the base class's
        // onCreate runs.
        setCurrentPageNum(mLastAccessedPage);

        super.onCreate(savedInstanceState);

        mDefaultImageResId = R.drawable.ic_no_contact;

        mNoRecentCalls = (TextView) findViewById(R.id.no_contacts_text);
        mMainPanelRecent = (FrameLayout) findViewById(R.id.MainPanelRecent);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        mNoRecentCalls.setText(R.string.no_recent_calls);
        setTitleText(R.string.recent);
    }

    @Override
    public void onDestroy() {
        saveLastAccessedPage();
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    @Override
    public LinearLayout getLayout() {
        Log.d(TAG, "getLayout() called");
        return (LinearLayout) getLayoutInflater()
                .inflate(R.layout.sm_left_recent, null);
    }

    @Override
    protected LinearLayout inflateLayoutPanel(int panelNum) {
        LinearLayout ll = super.inflateLayoutPanel(panelNum);
        // Panel 1 fills slots 4 to 7, the same indexing that fillPanel and resetPanelTabs use for
        // that panel.
        int panelBase = panelNum * 4;

        mCallType[panelBase + 0] = (ImageView) ll.findViewById(R.id.Left_calltype);
        mCallType[panelBase + 1] = (ImageView) ll.findViewById(R.id.MidLeft_calltype);
        mCallType[panelBase + 2] = (ImageView) ll.findViewById(R.id.MidRight_calltype);
        mCallType[panelBase + 3] = (ImageView) ll.findViewById(R.id.Right_calltype);

        return ll;
    }

    private void saveLastAccessedPage() {
        mLastAccessedPage = getCurrentPageNum();
    }

    @Override
    public void initCursorAndContactInfo() {
        /*
         * Query the "recent calls" uri to get a hold of the recent calls
         */

        String[] mRecentColumns = new String[] {
                CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE
        };

        // Newest calls come first, so the first time a number is seen is its most recent call and
        // later repeats are dropped.
        String sortorder = CallLog.Calls.DATE + " DESC";

        Cursor cursor = null;

        try {
            cursor = getContentResolver()
                    .query(CallLog.Calls.CONTENT_URI, mRecentColumns, null, null, sortorder);
        } catch (Exception e) {
            Log.d(TAG, "Exception while reading CallLogs" + e.getMessage());
            // If the query throws, mCallInfo and mTotalNum keep whatever they held from the
            // previous load.
            return;
        }

        Integer callInfoIndex = 0;
        // Fills the cached voicemail number that clickRecent later dials.
        mVoiceMailNumber = getVoiceMailNumber();

        if (cursor != null) {
            mCallInfo.clear();
            distinctNumbers.clear();
            cursor.moveToFirst();
            Log.d(TAG, "Total num of calls in cursor = " + cursor.getCount());
            for (int i = 0; i < cursor.getCount(); i++) {
                String number = cursor.getString(0);
                boolean add = false;

                // The loop runs once while the list is empty, to add the first number. Otherwise
                // add ends true only if no stored number matches under PhoneNumberUtils.compare,
                // which also matches the same number written in another format.
                for (int j = 0; (j < distinctNumbers.size()) || (distinctNumbers.size() == 0); j++) {
                    if (distinctNumbers.size() == 0) {
                        add = true;
                        break;
                    }
                    if (PhoneNumberUtils.compare((String) distinctNumbers.get(j), number)) {
                        add = false;
                        break;
                    } else {
                        add = true;
                    }
                }

                if (add) {
                    distinctNumbers.add(number);
                    Log.d(TAG, "number is " + number);
                    Log.d(TAG, "mVoiceMailNumber is " + mVoiceMailNumber);

                    // The log stores these three values in place of a number for unknown,
                    // restricted and payphone callers. They are swapped for display labels, which
                    // fillPanel later checks to turn dialing off.
                    if (number.matches("-1"))
                        number = getResources().getString(R.string.unknown);
                    if (number.matches("-2"))
                        number = getResources().getString(R.string.restricted_number);
                    if (number.matches("-3"))
                        number = getResources().getString(R.string.payphone);
                    if (isVoiceMailNumber(number))
                        number = getResources().getString(R.string.Voicemail);

                    Log.d(TAG, "number is " + number);

                    CallInfo callinfo = new CallInfo();
                    callinfo.number = number;
                    callinfo.datetime = cursor.getLong(1);
                    callinfo.type = cursor.getInt(2);
                    // Keys stay consecutive from 0 because the index grows only when an entry is
                    // kept, so page p holds keys 4p to 4p+3.
                    mCallInfo.put(callInfoIndex, callinfo);
                    callInfoIndex++;
                }
                cursor.moveToNext();
            }
            mTotalNum = callInfoIndex;
            Log.d(TAG, "Total num of call to be displayed = " + mTotalNum);
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void fillPanel(int panelNumToFill, int whichPageToFill) {

        Log.d(TAG, "fillPanel. panelNumToFill = " + panelNumToFill + ", whichPageToFill = "
                + whichPageToFill + ", mPage=" + mPage);

        // An empty list clears all twelve slots and shows the no-calls text in the day or night
        // colour.
        if (mCallInfo == null || mCallInfo.size() == 0) {
            Log.d(TAG, "Call list is null or empty");
            resetPanelTabs(0, 12);
            mNoRecentCalls.setVisibility(View.VISIBLE);

            int color = mIsDayMode ? mSettingUtil.mDayColor : mSettingUtil.mNightColor;
            mNoRecentCalls.setTextColor(color);
            return;
        }
        else if (whichPageToFill < 0
                || whichPageToFill * 4 > mTotalNum
               ) {
            // Pages below 0, or starting past the last entry, are left as they are.
            Log.d(TAG, "Nothing to do. whichPageToFill = " + whichPageToFill
                    + ", mTotalNum =" + mTotalNum);
            return;
        }


        mNoRecentCalls.setVisibility(View.INVISIBLE);

        int panelStartIndex = panelNumToFill * 4;
        int pageStartIndex = (whichPageToFill * 4);

        int numInCurPage = 0;

        // A full page needs four entries at or after its start; otherwise only the remainder is
        // shown. With mTotalNum 10, page 1 shows keys 4 to 7, and page 2 gets 10 % 4 = 2 (keys 8
        // and 9), with the last two tiles reset below. With mTotalNum 8, page 2 gets 0 and the
        // whole panel is reset.
        if (mTotalNum >= ((whichPageToFill * 4) + 4)) {
            numInCurPage = 4;
        } else
            numInCurPage = mTotalNum % 4;
        
        // i walks the panel's tile slots while j walks the matching mCallInfo keys.
        for (int i = panelStartIndex, j = pageStartIndex; i < panelStartIndex
                + numInCurPage; i++, j++) {

            CallInfo callinfo = mCallInfo.get(j);
            if (callinfo != null) {

                String number = callinfo.number;
                Long date = callinfo.datetime;
                int callType = callinfo.type;

                if (callType == android.provider.CallLog.Calls.OUTGOING_TYPE) {
                    Log.d(TAG, "Calltype = outgoing");
                    mCallType[i].setImageResource(R.drawable.ic_recent_outgoing);
                    mCallType[i].setVisibility(View.VISIBLE);
                } else if (callType == android.provider.CallLog.Calls.INCOMING_TYPE) {
                    Log.d(TAG, "Calltype = incoming");
                    mCallType[i].setImageResource(R.drawable.ic_recent_incoming);
                    mCallType[i].setVisibility(View.VISIBLE);
                } else {
                    Log.d(TAG, "Calltype = missed");
                    mCallType[i].setImageResource(R.drawable.ic_recent_missed);
                    mCallType[i].setVisibility(View.VISIBLE);
                }
                int   abbrFlag    = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                        | DateUtils.FORMAT_SHOW_YEAR;
                // Builds a relative time text, measured against the current time at minute
                // resolution, with abbreviated forms.
                String datetime = (String) DateUtils.getRelativeTimeSpanString(date,
                        System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, abbrFlag);

                updatePanelTab(i, datetime, PhoneNumberUtils.formatNumber(number));

                // Labels put in by initCursorAndContactInfo have no number behind them, so every
                // click target on this tile is made non-clickable.
                if ((number.equals(getResources().getString(R.string.restricted_number)))
                        || (number.equals(getResources().getString(R.string.unknown)))
                        || (number.equals(getResources().getString(R.string.payphone)))) {
                    Log.d(TAG, "Disable dialing for index " + i
                            + ", the number is either a Restricted number, Payphone or an unknown number");
                    mContactImage[i].setClickable(false);
                    mContactImageButton[i].setClickable(false);
                    mContactName[i].setClickable(false);
                    mDateTime[i].setClickable(false);
                }
            }
        }
        // Tiles past the last entry of a short page are cleared so they do not keep data from the
        // page shown before.
        if (numInCurPage < 4) {
            resetPanelTabs(panelStartIndex + numInCurPage, panelStartIndex
                    + 4);
        }
    }

    @Override
    protected void resetPanelTabs(int start, int end) {
        // Hides the call-type icons in the range before the base class clears the rest of each
        // tile; start and end are slot indices from 0 to 12.
        for (int i = start; i < end; i++) {
            mCallType[i].setVisibility(View.INVISIBLE);
        }
        super.resetPanelTabs(start, end);
    }

    @Override
    public void onClick(View v) {

        if (v == null)
            return;
        int id = v.getId();
        // Haptic feedback runs for every non-null click, including the ones passed on to the base
        // class.
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // Only the four tile image buttons dial from this screen; any other view goes to the base
        // class.
        switch (id) {

            case R.id.Left_imagebutton: {
                Log.d(TAG, "Clicked contact 0");
                clickRecent(0);
                break;
            }
            case R.id.MidLeft_imagebutton: {
                Log.d(TAG, "Clicked contact 1");
                clickRecent(1);
                break;
            }
            case R.id.MidRight_imagebutton: {
                Log.d(TAG, "Clicked contact 2");
                clickRecent(2);
                break;
            }
            case R.id.Right_imagebutton: {
                Log.d(TAG, "Clicked contact 3");
                clickRecent(3);
                break;
            }

            default: {
                super.onClick(v);
                break;
            }
        }
    }

    /**
     * Dials the entry behind tile position 0 to 3 on the current page; on page 2, position 1 maps
     * to key 9.
     */
    private void clickRecent(int position) {

        /*
         * Gets a hold of the call entry from the overall position:
         * page number * 4 + position
         */

        int newpos = mPage * 4 + position;

        // A key at or past the list size has no entry.
        if (mCallInfo == null || newpos >= mCallInfo.size()) {
            Log.e(TAG, "Cannot find the contact. cursor is null");
            return;
        }

        if (mCallInfo == null || (mCallInfo.get(newpos) == null)) {
            return;
        }

        CallInfo callInfo = mCallInfo.get(newpos);
        if (callInfo == null) {
            return;
        }

        String number = callInfo.number;
        // Voicemail rows hold a label instead of a number, so the real voicemail number is looked
        // up to dial.
        if (number.equals(getString(R.string.Voicemail))) {
            initiateCall(getVoiceMailNumber());
        } else {
            initiateCall(number);
        }
    }

    /**
     * Queries TelephonyManager only while the cached value is null, so a null result is queried
     * again on the next call.
     */
    private String getVoiceMailNumber() {
        if (mVoiceMailNumber == null) {
            Log.d(TAG, "Start to query voicemail number");
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mVoiceMailNumber = tm.getVoiceMailNumber();
        }
        return mVoiceMailNumber;
    }

    /**
     * Unlike getVoiceMailNumber, this asks TelephonyManager on every call. The number is first
     * reduced to its dialable characters, and a result with none never counts as voicemail.
     */
    private boolean isVoiceMailNumber(String number) {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String vmNumber = tm.getVoiceMailNumber();

        String s = formatNumber(number);
        return (!TextUtils.isEmpty(s)) && PhoneNumberUtils.compare(s, vmNumber);
    }

    /**
     * Reduces the given number to its dialable characters. Only the first '+'
     * is kept, and everything from the first post-dial character on is dropped.
     *
     * @param number the number to be formatted.
     * @return the normalized number string, or null if number is null.
     */
    public String formatNumber(String number) {
        if (number == null) {
            return null;
        }
        int len = number.length();
        StringBuilder ret = new StringBuilder(len);
        boolean havePlus = false;
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            // Keep only the first '+'
            if (c == '+') {
                if (havePlus) {
                    continue;
                }
                havePlus = true;
            }
            // A kept '+' falls through to here and is appended, since '+' is dialable. For
            // example, "+1 2+3;4" gives "+123": the space is skipped, the second '+' is dropped,
            // and ';' starts the post-dial part, which ends the loop.
            if (PhoneNumberUtils.isDialable(c)) {
                ret.append(c);
            } else if (PhoneNumberUtils.isStartsPostDial(c)) {
                break;
            }
        }

        return ret.toString();
    }

    /**
     * Resets only the static value, so the next instance opens on page 0; a running instance's
     * current page is not changed.
     */
    public static void resetPage() {
        Log.d(TAG, "Resetting Page to 0");
        mLastAccessedPage = 0;
    }
}
