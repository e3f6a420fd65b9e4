/*
 * Shows the user's favorite contacts four to a panel, and dials a contact or opens a details
 * screen when a panel is tapped. On resume it registers a listener with a favorites interface
 * obtained from the main activity. The listener stores each delivered list, shows or hides the "no
 * favorites" text and starts an InitCursor task. initCursorAndContactInfo copies the stored list
 * and sets the total count, and fillPanel fills panel slots from that copy. The page last viewed
 * is kept in a static field: it is restored before super.onCreate, saved in onDestroy and cleared
 * by resetPage.
 */
package com.motorola.smartcardock.phone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.main.SmartCarDockMainActivity;
import com.motorola.smartcardock.phone.FavoriteContactsDBHelper.FavoriteContactInfo;

import java.util.ArrayList;
import java.util.List;

public class SmartCarDockFavoriteActivity extends SmartCarDockCallingBaseActivity implements View.OnClickListener{

	private final static String TAG = SmartCarDockFavoriteActivity.class.getSimpleName();
	private static final boolean DEBUG = true;

	/**
	 * Static, so the page outlives this instance and a later instance of the activity reopens on
	 * it.
	 */
	private static Integer mLastAccessedPage = 0;
    /**
     * Bundle keys used by clickFavorite to pass one contact to the details activity; the other
     * values go into an inner Bundle stored under keyFavoriteContactData.
     */
    protected static String keyFavContactPhotoId = "favContactPhotoId";
    protected static String keyFavContactId = "favContactId";
    protected static String keyFavContactName = "favContactName";
    protected static String keyFavNumListId = "favNumberList";
    protected static String keyFavNumTypeListId = "favNumberTypeList";
    protected static String keyFavoriteContactData = "favContactData";
	/**
	 * Working list built by initCursorAndContactInfo; clickFavorite indexes it as mPage * 4 +
	 * position.
	 */
	protected List<FavoriteContactInfo> mFavoriteContactList = null;
	/**
	 * Refilled from mFavoriteContactList on each fillPanel call; created in onCreate and released
	 * in onDestroy.
	 */
	protected List<FavoriteContactInfo> mPanelFavoriteContactList = null;
	/**
	 * Latest list handed over by the callback; initCursorAndContactInfo reads it and copies from
	 * it.
	 */
	private List<FavoriteContactInfo> mFavoriteContactListTemp = null;
	private FavoriteContactsInterface mFavContactsInterface = null;
	private TextView mNoFavContacts = null;
	private boolean mReceivedCallBack = false;
	/**
	 * True while there is nothing to page through, so updateArrows greys out both arrows; the
	 * callback sets it false only for a non-empty list.
	 */
	private boolean mFlag = true;


	private ImageButton mLeftArrowButton;
	private ImageButton mRightArrowButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate so the base setup already sees the remembered page.
		setCurrentPageNum(mLastAccessedPage);
		
		super.onCreate(savedInstanceState);

		Log.d(TAG,"onCreate()");

		setTitleText(R.string.favorites);

		mPanelFavoriteContactList = new ArrayList<FavoriteContactInfo>();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"onResume()");
		Log.d(TAG,"mPage = "+ mPage +"mFavoriteContactList"+mFavoriteContactList);
		// The arrow buttons must be found before updateArrows runs, because it calls methods on
		// them without a null check.
		findView();
		mNoFavContacts = (TextView) findViewById(R.id.no_contacts_text);
		setTitleText(R.string.favorites);
		
		mFavContactsInterface = SmartCarDockMainActivity.getFavoriteContactsInterfaceInstance();
		
		if (mFavContactsInterface != null){
			// A listener is registered on each resume, and onDestroy unregisters it.
			int result = mFavContactsInterface.registerCallback(new FavoriteContactsCallbackListener(),null);		    	
	    	Log.d(TAG,"registerCallback with FavoriteContacts algorithm. Status = "+ result);
		} else {
			Log.d(TAG,"mFavContactsInterface is null");
		}
		
		if (mFavoriteContactList != null){
			Log.i(TAG,"mFavoriteContactList size = "+ mFavoriteContactList.size());
		}
		
		mDefaultImageResId = R.drawable.ic_no_contact;		
		
	}

	@Override
	public void onDestroy() {
		// Saves the current page before teardown so the next instance can restore it.
		saveLastAccessedPage();
		super.onDestroy();
		Log.d(TAG,"onDestroy()");
        if (mPanelFavoriteContactList != null){
            mPanelFavoriteContactList.clear();
            mPanelFavoriteContactList = null;
        }
        
        if (mFavContactsInterface!=null){
        	mFavContactsInterface.unregisterCallback();
        }
        
	}

	private void findView(){
	    mLeftArrowButton = (ImageButton) findViewById(R.id.LeftArrowbutton);
        mRightArrowButton = (ImageButton) findViewById(R.id.RightArrowbutton);
	}

	@Override
	protected void updateArrows(){
		Log.d(TAG,"updateArrows called. page = "+ mPage);


	    // The base class's arrow handling runs only in the enabled branch, so an empty list never
	    // turns the arrows active.
	    if (mFlag){
	    	mLeftArrowButton.setImageResource(R.drawable.ic_navarrow_left_inactive);
	        mLeftArrowButton.setBackgroundResource(R.drawable.button_side_normal);
	        mLeftArrowButton.setClickable(false);
	        mRightArrowButton.setImageResource(R.drawable.ic_navarrow_right_inactive);
	        mRightArrowButton.setBackgroundResource(R.drawable.button_side_normal);
	        mRightArrowButton.setClickable(false);
	    	
	    }
	    else{
	    	mLeftArrowButton.setImageResource(R.drawable.ic_navarrow_left_active);
	        mLeftArrowButton.setBackgroundResource(R.drawable.button_side_background);
	        mLeftArrowButton.setClickable(true);
	        mRightArrowButton.setImageResource(R.drawable.ic_navarrow_right_active);
	        mRightArrowButton.setBackgroundResource(R.drawable.button_side_background);
	        mRightArrowButton.setClickable(true);
	        super.updateArrows();
	    }
	}
	
	private void saveLastAccessedPage(){
		mLastAccessedPage = getCurrentPageNum();
	}

	@Override
	public LinearLayout getLayout() {
		Log.d(TAG,"getLayout() called");

		return (LinearLayout) getLayoutInflater().inflate(R.layout.sm_favorite, null);
	}

	@Override
	public void initCursorAndContactInfo() {

		Log.d(TAG,"initCursorAndContactInfo called");

		// The old list is cleared first; if no list has been delivered yet, it stays empty and
		// mTotalNum keeps its previous value.
		if (mFavoriteContactList != null){
			mFavoriteContactList.clear();
		}

		try {
			Log.d(TAG,"favlist = "+ mFavoriteContactListTemp);
			if (mFavoriteContactListTemp != null){
			    Log.d(TAG,"Inside if condition");
			    mFavoriteContactList = new ArrayList<FavoriteContactInfo>(mFavoriteContactListTemp.size());
			    if (mFavoriteContactListTemp.size() == 0){
			    	Log.d(TAG,"List size is 0");
			    }
				if (mContactInfo != null){
					mContactInfo.clear();
				}

				// Copy into a new list so mFavoriteContactList is independent of
				// the list handed over in mFavoriteContactListTemp.
			    for (int i=0; i< mFavoriteContactListTemp.size();i++){
			    	FavoriteContactInfo favContact = (FavoriteContactInfo)mFavoriteContactListTemp.get(i);
			    	mFavoriteContactList.add(favContact);
			    }

			    // mTotalNum sets the paging bounds that fillPanel checks.
			    mTotalNum = mFavoriteContactList.size();

			    Log.d(TAG,"mTotalNum = "+mTotalNum);

			}
			Log.d(TAG,"After the copy, mFavoriteContactList = "+ mFavoriteContactList);

		} catch (Exception e) {
			Log.e(TAG, "Exception while reading favorite contacts list"+e.getMessage());
		}
	}
	
	/**
	 * Returns the time of the newest call-log entry for the number, or 0 if the query throws,
	 * finds no rows or the stored number differs. The voicemail label is first swapped for the
	 * device's voicemail number.
	 */
	public long updateLastCallTime(String number){
		final String[] projection = new String[] {
				android.provider.CallLog.Calls.NUMBER, // 0
	            android.provider.CallLog.Calls.DATE, // 1
	            android.provider.CallLog.Calls.TYPE, // 2
	        };
		// Appending LIMIT 1 to the default sort order keeps only the first row the provider
		// returns.
		String sortorder = android.provider.CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT 1";
		String where = android.provider.CallLog.Calls.NUMBER + " = ? ";
		long date = 0L;
		
	    Cursor cursor;
	    if (number.equals(getString(R.string.Voicemail))){
	    
            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            number = tm.getVoiceMailNumber();
            
        }
	    String[] whereParams = new String[] { number };

		
		try {
			cursor = getContentResolver().query(
					android.provider.CallLog.Calls.CONTENT_URI, projection, where,
					whereParams, sortorder);
		} catch (Exception e) {
			Log.d(TAG, "Exception while reading CallLogs"+e.getMessage());
			return date;
		}
		
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			if(DEBUG) Log.d(TAG, "Total num of calls in cursor = " + cursor.getCount());
			// The row counts only if its stored number is exactly the query string.
			if (cursor.getString(0).equals(number)) {
				if (DEBUG) Log.d(TAG, "Lastcall for number " + number+"is "+cursor.getLong(1));
				date = cursor.getLong(1);  
			}
			
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		return date;
		
	}

	@Override
	public void fillPanel(int panelNumToFill, int whichPageToFill) {

		Log.d(TAG,"fillPanel. panelNumToFill = "+ panelNumToFill +", whichPageToFill = "+
				whichPageToFill + ", mPage="+ mPage);

		FavoriteContactInfo favContact = null;

		// With no favorites, slots 0 to 11 (three panels of four) are cleared.
		if ((mFavoriteContactList == null) || (mFavoriteContactList.size() == 0)) {
			Log.d(TAG,"displayCurrentPage: mFavoriteContactList is null or empty" );
		    resetPanelTabs(0, 12);
			return;
		}
		
		if (mPanelFavoriteContactList != null)
			mPanelFavoriteContactList.clear();
		
		for (int i=0; i< mFavoriteContactList.size();i++){
			favContact = (FavoriteContactInfo)mFavoriteContactList.get(i);
			mPanelFavoriteContactList.add(favContact);
		}
			
        // Example: with mTotalNum = 6, page 1 passes (4 <= 6) and page 2 returns (8 > 6). With
        // mTotalNum = 8, page 2 still passes, because 8 > 8 is false.
        if ((whichPageToFill < 0) || ((whichPageToFill * 4) > mTotalNum)) {
            Log.d(TAG,"Nothing to do. whichPageToFill = "+ whichPageToFill +", mTotalNum ="+ mTotalNum);
            return;
        }

        if(DEBUG)Log.d(TAG,"displayCurrentPage. mFavoriteContactList = "+ mPanelFavoriteContactList +
        		", list size = "+ mPanelFavoriteContactList.size());

        String number = null;
        String time = null;
        int curPagePos = 0;
        int numContactsInCurPage = 0;

        // Panel n covers slots 4n to 4n+3, while j walks the list from the first contact of the
        // requested page.
        curPagePos = panelNumToFill * 4;
        


        // Example: with mTotalNum = 6, page 0 gets 4 contacts and page 1 gets 6 % 4 = 2. With
        // mTotalNum = 8 and page 2, this gives 8 % 4 = 0, so the loop is skipped and all four
        // slots are cleared below.
        if (mTotalNum >= ((whichPageToFill * 4) + 4)){
            numContactsInCurPage = 4;
        } else {
            numContactsInCurPage = mTotalNum % 4;
        }

        int j = whichPageToFill * 4;

        for (int i = curPagePos; i < ((curPagePos)+numContactsInCurPage); i++, j++) {
            Log.d(TAG,"fillPanel loop. i = " + i);

            favContact = (FavoriteContactInfo)mPanelFavoriteContactList.get(j);

            // A contact with no numbers leaves its slot empty, and the fill goes on with the rest.
            if (favContact.numberList.size() == 0) {
                resetPanelTabs(i, i + 1);
                continue;
            }
            // Only the first number is shown, formatted for display.
            number = favContact.numberList.get(0);
            number = PhoneNumberUtils.formatNumber(number);
            long lastTimeContacted = favContact.lastTimeContacted; 
            Log.d(TAG,"fillPanel() lastTimeContacted="+lastTimeContacted); 
            
            // A positive last-contact time is shown as a relative span such as minutes or days
            // ago; otherwise the slot shows the number.
            if( lastTimeContacted>0 ) {
            	int abbrFlag = android.text.format.DateUtils.FORMAT_SHOW_YEAR  
        		| android.text.format.DateUtils.FORMAT_ABBREV_MONTH  
        		| android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE;  
            	time = (String)android.text.format.DateUtils.getRelativeTimeSpanString( lastTimeContacted, System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS, abbrFlag ); 
            	updatePanelTabWithContact(i, favContact, time);
            }
            else {   
            	updatePanelTabWithContact(i, favContact, number);
            }
        }
        
        // Clears the unused tail; e.g. 2 contacts in panel 1 fill slots 4 and 5 and reset slots 6
        // and 7.
        if(numContactsInCurPage < 4){
        	resetPanelTabs(curPagePos + numContactsInCurPage, curPagePos + 4);
        }
	}

	@Override
	public void onClick(View v) {
		if(v != null){
			int id = v.getId();
			if(DEBUG)Log.d(TAG,"************ Clicked "+ id);
		    // Haptic feedback is given for every click, including those passed on to the base
		    // class.
		    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			switch (id) {            
			case R.id.Left_imagebutton: // Left panel
				Log.d(TAG,"Clicked contact 0");
				clickFavorite(0);
				break;
			case R.id.MidLeft_imagebutton: // Middle left panel
				Log.d(TAG,"Clicked contact 1");
				clickFavorite(1);
				break;
			case R.id.MidRight_imagebutton: // Middle right panel
				Log.d(TAG,"Clicked contact 2");
				clickFavorite(2);
				break;
			case R.id.Right_imagebutton: // Right panel
				Log.d(TAG,"Clicked contact 3");
				clickFavorite(3);
				break;
			default:
				super.onClick(v);
				break;
			}
		}
	}
	
	private void clickFavorite(int position){
		// Example: on page 1, tapping position 2 selects list index 6; an index past the end is
		// ignored.
		int newpos = (mPage * 4)+position;
		if ((mFavoriteContactList == null) || (mFavoriteContactList.size() == 0) || (newpos >= mFavoriteContactList.size())) {
			Log.d(TAG,"Cannot find the contact. List is null. newpos = "+ newpos);
			return;
		}
		FavoriteContactInfo favContact = null;
		favContact = (FavoriteContactInfo)mFavoriteContactList.get(newpos);
		// A contact with several numbers opens the details activity, one number is dialled
		// directly, and a contact with no numbers does nothing.
		if (favContact.numberList.size() > 1){
		    Log.d(TAG,"clickFavorite() have more than 1 number, show details.");
		    Intent fav = new Intent(Intent.ACTION_MAIN);
            fav.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fav.setClassName("com.motorola.smartcardock",
                    "com.motorola.smartcardock.phone.SmartCarDockFavoriteContactActivity");
            Bundle contactData = new Bundle();
            Log.d(TAG,"favContact name="+favContact.contactName);
            contactData.putLong(keyFavContactPhotoId, favContact.photoId);
            contactData.putString(keyFavContactId, favContact.contactId);
            contactData.putString(keyFavContactName, favContact.contactName);
            contactData.putStringArrayList(keyFavNumListId, favContact.numberList);
            contactData.putIntegerArrayList(keyFavNumTypeListId, favContact.numberTypeList);
            fav.putExtra(keyFavoriteContactData, contactData);
            // A failed launch is only logged, so a tap on a favorite cannot crash this screen.
            try{
            startActivity(fav);
            }
            catch(Exception e){
            	Log.d(TAG,"exception on launching activity"+e.toString());
            }
		}
		else if (!favContact.numberList.isEmpty()){
			String number = favContact.numberList.get(0);	
			// The voicemail label stands in for the device voicemail number, which
			// TelephonyManager supplies at call time.
			if (number.equals(getString(R.string.Voicemail))){
	            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	            number = tm.getVoiceMailNumber();
	            initiateCall(number);
	        }
			else{
				initiateCall(number);
			}
		}
	}


	/**
	 * Clears the static page so the next instance of the activity opens on the first page.
	 */
	public static void resetPage(){
		Log.d(TAG,"Resetting Page to 0");
		mLastAccessedPage = 0;
	}
	
	
	//---------------------------------------------------------------------------------
	// Inner classes
	//---------------------------------------------------------------------------------

	class FavoriteContactsCallbackListener implements
	FavoriteContactsInterface.CallbackListener {

		@Override
		public void onFavoriteContactsChanged(
				List<FavoriteContactInfo> favList) {

			 if (DEBUG) Log.i(TAG,"Callbacks received for favListChange : length - "+favList.size());

			 // The delivered list is stored as given; initCursorAndContactInfo copies its entries
			 // into a separate list.
			 mFavoriteContactListTemp = favList;
			 mReceivedCallBack = true;
			 
			 // A non-empty list hides the empty-state text, enables the arrows and starts loading.
			 // An empty list clears slots 0 to 11, shows the text and disables the arrows.
			 if ((mFavoriteContactListTemp != null) && (mFavoriteContactListTemp.size() != 0)){
				 Log.d(TAG,"text view set to invisible");
				 mNoFavContacts.setVisibility(View.INVISIBLE);
				 mFlag=false;
				 new InitCursor().execute();
				 updateMusicCallStatus();
			    }
			    else{
			    	Log.d(TAG,"displayCurrentPage: mFavoriteContactList is null or empty" );
			    	resetPanelTabs(0, 12);
			    	// mReceivedCallBack was set just above, so this branch runs on each empty
			    	// callback.
			    	if (mReceivedCallBack == true)
			    	{
			    		Log.d(TAG, "mReceivedCallBack true, text view set to visible");
			    		mNoFavContacts.setVisibility(View.VISIBLE);
			    		// The text colour follows the current day or night mode.
			    		mNoFavContacts.setTextColor(mIsDayMode ? mSettingUtil.mDayColor : mSettingUtil.mNightColor);
			    	}
					mFlag=true;
			    }
		}	
	}

}
