/*
 * Records outgoing calls to saved contacts in a local SQLite table and answers favorite-contact
 * requests, running all database and provider work on its own background thread. The constructor
 * registers a broadcast receiver for the outgoing-call action. After start(), createDBMsgHandler
 * must run so the handler exists before any broadcast or determineFavoriteContacts call posts to
 * it. Each request becomes a HandlerMsg handled in queue order, and INITIALIZE_DB is sent first,
 * so the open helper exists before later messages use it. Favorite lists are delivered through
 * FavoriteContactsInterface's callback on this thread.
 */
package com.motorola.smartcardock.phone;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.motorola.smartcardock.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Runs as its own HandlerThread; the looper created by start() carries every message that
 * DBMsgHandler handles.
 */
public class FavoriteContactsDBHelper extends HandlerThread implements
	FavoriteContactsDBColumns, Constants {
    private static final String ACTION_OUTGOING_CALL = "android.provider.CallLog.OUTGOING_CALL";

    private static final String DATABASE_NAME = "FavoriteContacts.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "CallDetails";

    /**
     * Stored in call_type; a call counts as successful only when its duration is above zero, as
     * decided in storeCallDetailsInDB.
     */
    private static final int SUCCESSFUL_CALL = 1;
    private static final int UNSUCCESSFUL_CALL = 0;

    /**
     * Scoring factors used by getQuery: the first factor weighs call outcome (success MAX, failure
     * MIN), the second weighs time window (primary window MAX, secondary MIN), so changing either
     * alters every ranking.
     */
    private static double WEIGHT_MAX = 0.7;
    private static double WEIGHT_MIN = 0.3;

    private static int DATABASE_CLEANUP_TIME_FRAME = 31;

    private static final String TAG = FavoriteContactsDBHelper.class
	    .getSimpleName();

    /**
     * Created in createDBMsgHandler and null until then; every request method posts through it.
     */
    private DBMsgHandler mDbMsgHandler;
    /**
     * Created on the handler thread by INITIALIZE_DB; all reads and writes of the call table go
     * through it.
     */
    private DBOpenHelper mSqlOpenHelper;
    private Context mContext = null;
    private TelephonyManager mTelephonyManager;

    /**
     * One starred contact; numberList and numberTypeList are filled in step, so index i in both
     * lists describes the same phone entry.
     */
    public class FavoriteContactInfo {
	String contactName;
	String contactId;
	ArrayList<String> numberList;
	ArrayList<Integer> numberTypeList;
	long photoId;
	long lastTimeContacted;
    }

    /**
     * Runs on the thread that delivers broadcasts to the registering context; it only logs extras
     * and hands the intent to the handler thread, so no database work happens here.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.d(TAG, "BroadcastReceiver onReceive called");

	    if ((intent != null) && (intent.getAction() != null)) {
		String action = intent.getAction();
		Log.d(TAG, "Action - " + action);
		Bundle extras = intent.getExtras();
		if (extras != null) {
		    Log.v(TAG, "intent extras are ");
		    Set<String> keys = extras.keySet();
		    Iterator<String> keysItr = keys.iterator();
		    while (keysItr.hasNext()) {
			String key = (String) keysItr.next();
			Log.v(TAG, key + " >>> " + extras.get(key));
		    }
		}

		// Any other action is only logged; the filter registers only this one.
		if (action.equals(ACTION_OUTGOING_CALL)) {
		    processOutGoingCallInfo(intent);
		} else {
		    Log.w(TAG, "Invalid action");
		}

	    }
	}
    };

    /**
     * The receiver is registered before the thread runs, so start() and createDBMsgHandler must
     * follow before the first broadcast, because processOutGoingCallInfo posts to mDbMsgHandler.
     */
    FavoriteContactsDBHelper(Context context) {
	super(TAG);
	
	mContext = context;
	Log.d(TAG, "Starting HandlerThread");

	IntentFilter commandFilter = new IntentFilter();
	// Add all the action that broadcast receiver should handle
	commandFilter.addAction(ACTION_OUTGOING_CALL);
	mContext.registerReceiver(mIntentReceiver, commandFilter);
    }
    
    /**
     * CLOSE_DB is queued behind pending messages, so earlier inserts and queries finish before the
     * helper closes; unregistering stops new calls from arriving.
     */
    void close() {
	mDbMsgHandler.sendEmptyMessage(HandlerMsg.CLOSE_DB);
	
	mContext.unregisterReceiver(mIntentReceiver);
    }

    /**
     * HandlerThread.getLooper returns null when the thread has not been started and otherwise
     * waits until the looper is ready; INITIALIZE_DB is then the first message queued.
     */
    public void createDBMsgHandler() {
	Log.d(TAG, "creating DBMsgHandler");
	if (getLooper() != null) {
		mDbMsgHandler = new DBMsgHandler(getLooper());
	    mDbMsgHandler.sendEmptyMessage(HandlerMsg.INITIALIZE_DB);
	}
    }

    private void processOutGoingCallInfo(Intent intent) {
	Log.d(TAG, "processOutGoingCallInfo function called");

	// The intent itself travels as msg.obj and is read later on the handler thread.
	Message msg = mDbMsgHandler.obtainMessage(HandlerMsg.PROCESS_CALL_DETAILS, UNSUCCESSFUL_CALL, 0);
	msg.obj = intent;
	mDbMsgHandler.sendMessage(msg);

    }

    /**
     * Asynchronous: the list comes back later through FavoriteContactsInterface when
     * FIND_FAVORITES is handled.
     */
    void determineFavoriteContacts() {
	Log.d(TAG, "determineFavoriteContacts function called");

	Message msg = mDbMsgHandler.obtainMessage(HandlerMsg.FIND_FAVORITES, 0, 0);
	mDbMsgHandler.sendMessage(msg);

    }

    /**
     * On SQLiteException only a log entry is written, and mSqlOpenHelper keeps its previous value.
     */
    private void handleInitializeDB() {
	try {
	    mSqlOpenHelper = new DBOpenHelper(mContext,	DATABASE_NAME, null, DATABASE_VERSION);
	} catch (SQLiteException e) {
	    Log.e(TAG, "DB creation failed" + e);
	}
    }

    /**
     * Missing date or duration extras default to 0, so a call without a duration is stored as
     * unsuccessful; without a number nothing is stored.
     */
    private void handleProcessCallDetails(Message msg) {
	Intent intent = (Intent) msg.obj;

	String phoneNum = intent
		.getStringExtra("android.provider.CallLog.extra.number");
	Long start_epoch = intent
		.getLongExtra("android.provider.CallLog.extra.date", 0L); //Also used to calculate time and date properties
	int callDuration = intent.getIntExtra(
		"android.provider.CallLog.extra.duration", 0);

	if (phoneNum != null) {
	    //Check if the contacts is voicemail num then insert into DB
	    mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
	    String voicemailNumber = mTelephonyManager.getVoiceMailNumber();
	    // The voicemail number is stored under the localized Voicemail string rather than its
	    // digits. Other numbers are replaced by the form saved in contacts, so one contact dialed
	    // in different formats collects under one key; numbers not in contacts are dropped.
	    if(phoneNum.equals(voicemailNumber)) {
		Log.i(TAG, "contact:: "+ phoneNum+" is the voicemail number set by user , hence inserting calls detials in DB");
		storeCallDetailsInDB(mContext.getResources().getString(R.string.Voicemail), start_epoch, callDuration);
	    } else {
		    String phoneNumberFromLookup = getPhoneLookupNumber(phoneNum);
		    if (phoneNumberFromLookup != null) {
			    storeCallDetailsInDB(phoneNumberFromLookup, start_epoch,
					    callDuration);
		    } else {
			    Log.i(TAG, "contact:: " + phoneNum
				    + " not stored in phone to which the outgoing call was initiated, hence not inserting calls detials in DB");
		    }
	    }
	}

    }

    /**
     * Returns the NUMBER of the first PhoneLookup match, the number as saved in contacts, or null
     * when the query yields no cursor, no row or no such column; the cursor is closed on every
     * path.
     */
    private String getPhoneLookupNumber(String phoneNum) {
	Log.d(TAG, "getPhoneLookupNumber function called " + phoneNum);

	String phoneNumberFromLookup = null;

	Uri contactRef = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
		Uri.encode(phoneNum));
	Cursor cursor = mContext.getContentResolver().query(contactRef, null,
		null, null, null);
	if ((cursor == null) || (cursor.getCount() == 0)) {
	    // Handling of un-known numbers would happen here.
	    // Here we will return NULL and the handle it at the caller.
	    Log.d(TAG, "PhoneLookup query, Unknown number :: " + phoneNum);
	} else if (cursor.moveToFirst()) {
	    // get the number from the first member
	    int columnNumberIndex = cursor
		    .getColumnIndex(PhoneLookup.NUMBER);
	    if (columnNumberIndex != -1) {
		phoneNumberFromLookup = (String) cursor
			.getString(columnNumberIndex);
		Log.v(TAG,
			"PhoneLookup query, number obtained from contacts DB :: "
				+ phoneNumberFromLookup);
	    }

	}

	if (cursor != null) {
	    cursor.close();
	}

	return phoneNumberFromLookup;
    }

    /**
     * Derives the stored fields from the start time in local time. call_time is the hour 0–23 used
     * for window matching, and call_day is the weekday 0–6 used by the day filter. In call_date
     * the zero-based month is moved up by one with no zero padding, so month index 2 and day 7 end
     * in -3-7.
     */
    private void storeCallDetailsInDB(String phoneNumber, Long startEpoch,
	    int callDuration) {
	Log.d(TAG, "storeCallDetailsInDB function called " + phoneNumber);

	Time time = new Time();
	time.toMillis(true);
	time.set(startEpoch);

	Log.v(TAG, "Call time details (YYYYMMDDTHHMMSS)-> " + time.toString());

	int callTime = time.hour;
	String callDate = time.year + "-" + (time.month + 1) + "-" + time.monthDay;
	int callDay = time.weekDay;

	int callType = UNSUCCESSFUL_CALL;

	// A zero or negative duration leaves the call unsuccessful, which getQuery weighs with
	// WEIGHT_MIN.
	if (callDuration > 0) {
	    callType = SUCCESSFUL_CALL;
	}

	insertCallDetails(phoneNumber, startEpoch, callTime, callDate, callDay,
		callDuration, callType);

    }

    /**
     * insertOrThrow raises SQLiteException on failure, which is caught and only logged, so that
     * single call is not recorded.
     */
    private void insertCallDetails(String phoneNum, Long startEpoch,
	    int callTime, String callDate, int callDay, int callDuration,
	    int callType) {
	Log.d(TAG, "inserCallDetails into db called");

	ContentValues values = new ContentValues();

	values.put("phone_number", phoneNum);
	values.put("epoch_time", startEpoch);
	values.put("call_time", callTime);
	values.put("call_date", callDate);
	values.put("call_day", callDay);
	values.put("call_duration", callDuration);
	values.put("call_type", callType);

	try {
	    SQLiteDatabase db = mSqlOpenHelper.getWritableDatabase();
	    // Locking the database object keeps this write from interleaving with the other
	    // synchronized writes in this class.
	    synchronized (db) {
		db.insertOrThrow(TABLE_NAME, null, values);
	    }
	} catch (SQLiteException e) {
	    Log.e(TAG, "Exception seen while inserting row into the DB " + e);
	}
    }

    /**
     * Groups by phone_number so each stored number appears once; returns null if the query throws,
     * and the caller must close the cursor.
     */
    private Cursor getNumbersPresentInDB() {
	Cursor cursor = null;
	SQLiteDatabase db;
	try {
	    StringBuffer buf = new StringBuffer("select ");
	    buf.append("phone_number").append(" from ");
	    buf.append(TABLE_NAME).append(" group by ").append(
		    "phone_number");
	    String query = buf.toString();

	    db = mSqlOpenHelper.getReadableDatabase();
	    cursor = db.rawQuery(query, null);
	} catch (SQLException e) {
	    Log.e(TAG, e.toString());
	}

	return cursor;
    }

    /**
     * Rewrites every row of oldPhoneNum to newPhoneNum, moving that number's call history to the
     * new key; SQLException is logged and not rethrown.
     */
    private void updateNumbersPresentInDB(String oldPhoneNum, String newPhoneNum) {
	SQLiteDatabase db;
	try {
	    ContentValues contentValues = new ContentValues();
	    contentValues.put("phone_number", newPhoneNum);
	    db = mSqlOpenHelper.getWritableDatabase();
	    synchronized (db) {
		db.update(TABLE_NAME, contentValues, "phone_number" + "=?",
			new String[] {oldPhoneNum});
	    }
	} catch (SQLException e) {
	    Log.e(TAG, e.toString());
	}
    }

    /**
     * Removes all call rows for the number; unlike the update path, exceptions here reach the
     * caller.
     */
    private void deleteNumbersPresentInDB(String deletePhoneNum) {
	Log.d(TAG, "deleteNumbersPresentInDB into db called "+ deletePhoneNum);
	SQLiteDatabase db = mSqlOpenHelper.getWritableDatabase();
	synchronized (db) {
	    db.delete(TABLE_NAME, "phone_number" + "=?", new String[] {deletePhoneNum});
	}
    }

    /**
     * Builds the window around the current hour, e.g. at hour 10 the bounds are 9 and 11, then
     * delegates.
     */
    private List<FavoriteContactInfo> determineFCList() {
	Log.d(TAG, "determineFCList function called");

	// Time frame is one hour back and forward from the current hour
	Time time = new Time();
	time.setToNow();
	int currentTime = time.hour;
	final int[] timeBoundaries = getTimeBoundaries(currentTime);
	int startTime = timeBoundaries[0];
	int endTime = timeBoundaries[1];
	Log.d(TAG, "Time frame considered is from " + startTime + " to " + endTime + " (hrs)");
	return determineFCListBasedOnTimeFrame(startTime, endTime);
    }

    /**
     * Returns a new list on each call, filled from the contacts provider, so the receiver of the
     * callback may keep it.
     */
    private List<FavoriteContactInfo> determineFCListBasedOnTimeFrame(int startTime, int endTime) {
	Log.d(TAG, "determineFCListBasedOnTimeFrame function called ");

        final List<FavoriteContactInfo> favContactsList = new ArrayList<FavoriteContactInfo>();

	// Favorites are taken from the starred contacts
        populateFavoriteContactFromContactApp(favContactsList);
		
	Log.d(TAG, "determineFCListBasedOnTimeFrame()");
	
	return favContactsList;
    }

    /**
     * Bounds lie one hour either side with wraparound: hour 0 gives 23 and 1, hour 23 gives 22 and
     * 0, hour 10 gives 9 and 11. For any hour 0–23 start and end differ by two modulo 24, so they
     * are never equal.
     */
    private int[] getTimeBoundaries(int currentTime) {
	
	int startTime = currentTime - 1;
	if(startTime < 0) {
	    startTime = startTime + 24;
	}
	
	int endTime = currentTime + 1;
	if(endTime > 23) {
	    endTime = endTime - 24;
	}
	return new int[] { startTime, endTime };
    }

    /**
     * Adds at most one number, the top score for today's weekday, because getQuery appends Limit 1
     * when the day is considered; a null list makes this a no-op.
     */
    private void populateFavoriteContactConsideringDay(
	    List<String> favContactsList, int startTime, int endTime) {
	Log.d(TAG, "populateFavoriteContactConsideringDay function called ");

	if (favContactsList != null) {
	    Cursor c = findFavoriteContacts(startTime, endTime, true);
	    if (c != null && c.moveToFirst()) {
		String dayBasedFavContactNum = c.getString(c
			.getColumnIndex("phone_number"));
		favContactsList.add(dayBasedFavContactNum);
		Log.d(TAG, "DayBasedFavContactNum is " + dayBasedFavContactNum);
	    }

	    if (c != null) {
		c.close();
	    }
	}
    }

    /**
     * Reads only contacts whose STARRED and HAS_PHONE_NUMBER are both 1, then runs a second query
     * on the phone data table by contact id to collect each contact's numbers.
     */
    private void populateFavoriteContactFromContactApp(
	    List<FavoriteContactInfo> favContactsList) {
	Log.d(TAG, "populateFavoriteContactFromContactApp function called ");

	if (favContactsList != null) {
	    ContentResolver cr = mContext.getContentResolver();
	    Cursor c = cr.query(Contacts.CONTENT_URI, new String[] {
		Contacts._ID,
		Contacts.DISPLAY_NAME,
		Contacts.STARRED,
		Contacts.HAS_PHONE_NUMBER,
		Contacts.LAST_TIME_CONTACTED,
		Contacts.PHOTO_ID
	    }, Contacts.STARRED + "='1' AND " + Contacts.HAS_PHONE_NUMBER + "='1'", null, null);
	    
	    if (c != null && c.moveToFirst()) {
		Log.d(TAG, "ContactBasedFavContactNum list DB query result count :: "+ c.getCount());
		
		do {
		    if (Integer.parseInt(c.getString(c.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {
			String id = c.getString(c.getColumnIndex(Contacts._ID));
			
			FavoriteContactInfo favContactInfo = new FavoriteContactInfo();
			favContactInfo.contactId = id;
			favContactInfo.contactName = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
			favContactInfo.photoId = c.getLong(c.getColumnIndex(Contacts.PHOTO_ID));
			favContactInfo.lastTimeContacted = c.getLong(c.getColumnIndex(Contacts.LAST_TIME_CONTACTED));
			
			// Get all phone numbers.
                        Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { id }, null);
			if(pCur != null) {
			    Log.d(TAG,"Contact "+favContactInfo.contactName+" has " + pCur.getCount()  + " phone numbers:"
				    + ".lastTimeContacted=" + favContactInfo.lastTimeContacted);
			    
			    favContactInfo.numberList = new ArrayList<String>();
			    favContactInfo.numberTypeList = new ArrayList<Integer>();
			    while (pCur.moveToNext()) {
				// Numbers are formatted for display before being stored; the type list receives
				// the raw Phone.TYPE value at the same index.
				String contactNum = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
				Log.d(TAG, "===>"+contactNum+"\n");
				contactNum = PhoneNumberUtils.formatNumber(contactNum);
				Log.d(TAG, "===>"+contactNum+"\n");
				favContactInfo.numberList.add(contactNum);
				favContactInfo.numberTypeList.add(Integer.valueOf(pCur.getInt(pCur.getColumnIndex(Phone.TYPE))));
				
				Log.d(TAG, "number=" + pCur.getString(pCur.getColumnIndex(Phone.NUMBER)) + ",type=" + pCur.getInt(pCur.getColumnIndex(Phone.TYPE)));
			    }
			    // A contact is added whenever the phone query returned a cursor, even one with
			    // zero rows, which leaves both of its lists empty.
			    favContactsList.add(favContactInfo);
			    pCur.close();
			}
		    }
		    
		} while (c.moveToNext());
	    }
	    
	    if (c != null) {
		c.close();
	    }
	}
    }

    /**
     * Expects the day-based winner, if any, at index 0, so populateFavoriteContactConsideringDay
     * should fill the same list first. It then appends every number ranked over all days, highest
     * score first, skipping only the one equal to that winner so it is not listed twice.
     */
    private void populateFavoriteContactConsideringCompleteData(
	    List<String> favContactsList, int startTime, int endTime) {
	Log.d(TAG, "populateFavoriteContactConsideringCompleteData function called ");
	
	String dayBasedFavContactNum = null;
	if (favContactsList != null) {
	    if (favContactsList.size() > 0) {
		dayBasedFavContactNum = favContactsList.get(0);
	    }
	    Cursor c = findFavoriteContacts(startTime, endTime, false);
	    if (c != null && c.moveToFirst()) {
		Log.d(TAG, "HistoryBasedFavContactNum list DB query result count :: "
			+ c.getCount());
		String contactNum = null;
		do {
		    contactNum = c.getString(c
			    .getColumnIndex("phone_number"));
		    if ((dayBasedFavContactNum != null)
			    && (contactNum.equals(dayBasedFavContactNum))) {
			Log.d(TAG, "Ignoring " + contactNum
				+ " as it is alreay present in the fcList");
			// In a do-while, continue jumps to the moveToNext condition, so the loop still
			// advances.
			continue;
		    }

		    favContactsList.add(contactNum);

		} while (c.moveToNext());
	    }

	    if (c != null) {
		c.close();
	    }
	}
    }

    /**
     * The caller must close the returned cursor. condition2 relies on getQuery wrapping it in
     * parentheses, where it reads (call_time>=end+1 and call_time<=23) or (call_time<=start-1).
     */
    private Cursor findFavoriteContacts(int startTime, int endTime,
	    boolean condiserDay) {
	Log.d(TAG, "findFavoriteContacts function called");
	
	// Two cases are considered with regard to start and end times
	// 1. start time < end time and
	// 2. start time > end time
	StringBuffer buf1 = new StringBuffer("call_time").append(">=")
		.append(startTime);
	buf1.append(" and ").append("call_time").append("<=").append(endTime);
	String condition1 = buf1.toString();

	StringBuffer buf2 = new StringBuffer("call_time").append(">=")
		.append(endTime);
	buf2.append("+1 and ").append("call_time").append("<=23) or (").append(
		"call_time");
	buf2.append(" <= ").append(startTime).append("-1");
	String condition2 = buf2.toString();

	String queryWhereArgsTime1 = null;
	String queryWhereArgsTime2 = null;
	
	// When start is below end, the first condition is the window and the second is the rest of the
	// day: with 9 and 11, hours 9–11 versus 12–23 and 0–8. When start exceeds end, the two
	// conditions swap roles.
	if (startTime < endTime) {
	    queryWhereArgsTime1 = condition1;
	    queryWhereArgsTime2 = condition2;
	} else if (startTime > endTime) {
	    queryWhereArgsTime1 = condition2;
	    queryWhereArgsTime2 = condition1;
	} else {
	    Log.w(TAG, "Cntrl should'nt ideally come here");
	    queryWhereArgsTime1 = "call_time" + "=" + startTime;
	    queryWhereArgsTime2 = queryWhereArgsTime1;
	}

	String query = getQuery(queryWhereArgsTime1, queryWhereArgsTime2,
		condiserDay);
	
	// The timing covers rawQuery plus getCount, which makes the cursor run the query.
	long start = System.currentTimeMillis();
	SQLiteDatabase db = mSqlOpenHelper.getReadableDatabase();
	Cursor cursor = db.rawQuery(query, null);
	long end = System.currentTimeMillis();
	Log.d("PERF_FC", "Time taken FC query is "+(end-start)+" ms Query count: "+cursor.getCount());
	
	
	return cursor;
    }

    /**
     * Each number's score sums four grouped counts times two weights. Each successful call in the
     * primary window counts 0.7*0.7=0.49 and each failed one 0.3*0.7=0.21; in the secondary window
     * a successful call counts 0.7*0.3=0.21 and a failed one 0.3*0.3=0.09. Two successful calls in
     * the window plus one failed call outside score 2*0.49+0.09=1.07. Results are sorted by score,
     * highest first.
     */
    private String getQuery(String whereArgsTime1, String whereArgsTime2,
	    boolean condiserDay) {
	String whereArgsDay = "";
	// The day clause ends in " and " so it can sit directly before the call_type test in each of
	// the four selects.
	if (condiserDay) {
	    Time time = new Time();
	    time.setToNow();
	    // Only the day of the week is considered
	    int currentDay = time.weekDay;
	    StringBuffer buf = new StringBuffer().append("call_day").append(
		    "=").append(currentDay);
	    buf.append(" and ");
	    whereArgsDay = buf.toString();
	}

	StringBuffer buf = new StringBuffer("select ").append("phone_number")
		.append(",sum(w) from ( ");
	buf.append("select ").append("phone_number").append(",count(*)*")
		.append(WEIGHT_MAX).append("*").append(WEIGHT_MAX);
	buf.append(" AS w from ").append(TABLE_NAME).append(" where ");

	if (condiserDay) {
	    buf.append(whereArgsDay);
	}

	// The parentheses around the time condition keep condition2's or from escaping the call_type
	// and day tests.
	buf.append("call_type").append("=").append(SUCCESSFUL_CALL).append(
		" and (").append(whereArgsTime1);
	buf.append(") group by ").append("phone_number");

	buf.append(" UNION ALL select ").append("phone_number").append(
		",count(*)*").append(WEIGHT_MIN).append("*").append(WEIGHT_MAX);
	buf.append(" AS w from ").append(TABLE_NAME).append(" where ");

	if (condiserDay) {
	    buf.append(whereArgsDay);
	}

	buf.append("call_type").append("=").append(UNSUCCESSFUL_CALL)
		.append(" and (").append(whereArgsTime1);
	buf.append(") group by ").append("phone_number");

	buf.append(" UNION ALL select ").append("phone_number").append(
		",count(*)*").append(WEIGHT_MAX).append("*").append(WEIGHT_MIN);
	buf.append(" AS w from ").append(TABLE_NAME).append(" where ");

	if (condiserDay) {
	    buf.append(whereArgsDay);
	}

	buf.append("call_type").append("=").append(SUCCESSFUL_CALL).append(
		" and (").append(whereArgsTime2);
	buf.append(") group by ").append("phone_number");

	buf.append(" UNION ALL select ").append("phone_number").append(
		",count(*)*").append(WEIGHT_MIN).append("*").append(WEIGHT_MIN);
	buf.append(" AS w from ").append(TABLE_NAME).append(" where ");

	if (condiserDay) {
	    buf.append(whereArgsDay);
	}

	buf.append("call_type").append("=").append(UNSUCCESSFUL_CALL).append(
		" and (").append(whereArgsTime2);
	buf.append(") group by ").append("phone_number");

	// UNION ALL keeps the rows of all four selects, so a number found in several of them has its
	// partial weights added by the outer group by.
	buf.append(" ) AS t group by ").append("phone_number").append(
		" order by sum(w) Desc");

	if (condiserDay) {
	    // Only one result is needed when the day is considered
	    buf.append(" Limit 1");
	}

	String query = buf.toString();
	Log.d(TAG, "FC query is " + query);
	return query;
    }

    /**
     * Handles messages one at a time in queue order on the helper thread's looper, so database
     * tasks posted here never overlap one another.
     */
    private final class DBMsgHandler extends Handler {

	public DBMsgHandler(Looper looper) {
	    super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
	    int msgWhat = msg.what;

	    Log.v(TAG, "DBMsgHandler handleMessage " + msgWhat);
	    switch (msgWhat) {
	    case HandlerMsg.INITIALIZE_DB:
		Log.d(TAG, "Received msg to initialize DB");
		handleInitializeDB();
		break;

	    case HandlerMsg.CLOSE_DB:
		Log.d(TAG, "Received msg to close DB");
		mSqlOpenHelper.close();
		break;

	    case HandlerMsg.PROCESS_CALL_DETAILS:
		Log.d(TAG, "Received msg to process call details");
		handleProcessCallDetails(msg);
		break;

	    case HandlerMsg.FIND_FAVORITES:
		Log.d(TAG, "Received msg to determine favorite contacts");
		// determineFCList runs here on the handler thread, so the callback is invoked on this
		// thread, not on the caller's.
		FavoriteContactsInterface.getInstance()
		.fireCallback(determineFCList());
		break;

	    default:
		// should never happen
		Log.w(TAG, "Unknown message");
		break;
	    }
	}
    }

    /**
     * onCreate and onUpgrade are invoked by SQLiteOpenHelper on the first getReadableDatabase or
     * getWritableDatabase call, not when the helper is constructed.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {

	public DBOpenHelper(Context context, String name,
		SQLiteDatabase.CursorFactory factory, int version) {
	    super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	    createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // With DATABASE_VERSION at 1, an upgrade from version 1 leaves the table unchanged.
	    if (oldVersion == 1) {
		// previous version is same as current version
		return;
	    }

	    // For other versions the old table is renamed, the new schema created, the columns both
	    // tables share copied by name, and the old table dropped; columns absent from the new
	    // schema lose their data.
	    String tempTableName = "temp_" + TABLE_NAME;
	    List<String> cols1 = getTableColumns(db, TABLE_NAME);
	    StringBuffer buf = new StringBuffer().append("ALTER table ");
	    buf.append(TABLE_NAME).append(" RENAME TO ").append(tempTableName);
	    db.execSQL(buf.toString());

	    createTable(db);

	    if (cols1 != null) {
		List<String> cols2 = getTableColumns(db, TABLE_NAME);
		if (cols2 != null) {
		    cols1.retainAll(cols2);

		    String cols = stringListToString(cols1, ",");
		    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s "
			    + "from %s", TABLE_NAME, cols, cols, tempTableName));
		}
	    }

	    StringBuffer buf1 = new StringBuffer("DROP table ").append(
		    tempTableName);
	    db.execSQL(buf1.toString());
	}

	private void createTable(SQLiteDatabase db) {
	    StringBuffer buf = new StringBuffer("create table ").append(
		    TABLE_NAME).append(" (");
	    buf.append("_id").append(" integer primary key autoincrement,");
	    buf.append("phone_number").append(" text not null,");
	    buf.append("epoch_time").append(" integer,");
	    buf.append("call_time").append(" integer,");
	    buf.append("call_date").append(" date,");
	    buf.append("call_day").append(" integer,");
	    buf.append("call_duration").append(" integer,");
	    buf.append("call_type").append(" integer").append(");");

	    String create_table_str = buf.toString();
	    db.execSQL(create_table_str);
	}

	private List<String> getTableColumns(SQLiteDatabase db, String tableName) {
	    List<String> cols = null;
	    Cursor c = null;
	    try {
		// limit 1 keeps the read small; the column names come from the cursor even when the table
		// has no rows.
		c = db.rawQuery("select * from " + tableName + " limit 1", null);
		if (c != null) {
		    cols = new ArrayList<String>(Arrays.asList(c
			    .getColumnNames()));
		}
	    } catch (Exception e) {
		Log.e(TAG, "Error seen while getting table column names", e);
	    } finally {
		if (c != null) {
		    c.close();
		}
	    }
	    return cols;
	}

	/**
	 * Joins with delim between items and none at the ends, e.g. a, b, c with a comma gives a,b,c;
	 * an empty list gives an empty string.
	 */
	private String stringListToString(List<String> list, String delim) {
	    StringBuilder buf = new StringBuilder();
	    int num = list.size();
	    for (int i = 0; i < num; i++) {
		if (i != 0) {
		    buf.append(delim);
		}
		buf.append(list.get(i));
	    }
	    return buf.toString();
	}
    }

    /**
     * Message codes for DBMsgHandler; they only need to be distinct within this handler's switch.
     */
    interface HandlerMsg {
	int INITIALIZE_DB = 100;

	int CLOSE_DB = 101;

	int PROCESS_CALL_DETAILS = 102;

	int FIND_FAVORITES = 103;
    }
}
