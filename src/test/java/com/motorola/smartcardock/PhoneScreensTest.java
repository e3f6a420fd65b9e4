/*
 * Exercises the car-dock phone screens under Robolectric: the calls hub, conference setup, recent
 * calls, favourites, voicemail and the call-state receiver. One DataProvider class is registered
 * for the contacts, call-log and voicemail authorities, so each test seeds rows through the app's
 * ContentResolver before it builds the activity that reads them. Helpers insert contacts, calls
 * and messages, read slot text from the paged panels, and take the next started intent. Each test
 * then clicks views and idles the main looper so posted work and broadcasts run. Finally it checks
 * started intents, toasts, drawable resource ids and shared preferences.
 */
package com.motorola.smartcardock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.smartcardock.main.SmartCarDockMainActivity;
import com.motorola.smartcardock.phone.SmartCarDockCallingMainActivity;
import com.motorola.smartcardock.phone.SmartCarDockConfInfoDialog;
import com.motorola.smartcardock.phone.SmartCarDockFavoriteActivity;
import com.motorola.smartcardock.phone.SmartCarDockFavoriteContactActivity;
import com.motorola.smartcardock.phone.SmartCarDockRecentActivity;
import com.motorola.smartcardock.phone.SmartCarDockVoiceMailActivity;
import com.motorola.smartcardock.utility.SmartCarDockCallUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.DataProvider;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest {
    /**
     * The test application, used for the resolver, system services, broadcasts and preferences in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Voicemail message table written by the message helper and by the calls test. Its authority
     * matches the third provider registered before each test.
     */
    private static final Uri VVM = Uri.parse("content://com.motorola.vvm.provider/vvm_msgs");

    /**
     * Runs before every test, so each test starts with the three providers registered and an
     * operator name set.
     */
    @Before
    public void host() {
        // Makes an AsyncTask's background work run at once on the calling thread instead of on a
        // pool thread, so a screen's queries do not race the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The same provider class serves contacts, call log and voicemail, so inserts through any
        // of these URIs land somewhere the screens can query back.
        Robolectric.setupContentProvider(DataProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DataProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(DataProvider.class, "com.motorola.vvm.provider");
        // A phone with a SIM reports its operator's name, where this host reports none.
        shadowOf(phone()).setSimOperatorName("Operator");
    }

    /**
     * The shadow of this service is how tests set the operator name, voicemail number and call
     * state that the screens read.
     */
    private TelephonyManager phone() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** A contact with its numbers (type mobile); returns its id. */
    private long contact(String name, String alt, boolean starred, String... numbers) {
        // STARRED 1 or 0 decides whether the contact shows among favourites. HAS_PHONE_NUMBER is 1
        // even when no numbers are passed, which the favourite-without-numbers test relies on.
        ContentValues c = new ContentValues();
        c.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        c.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
        c.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
        c.put(ContactsContract.Contacts.LAST_TIME_CONTACTED, 0);
        c.put(ContactsContract.Contacts.PHOTO_ID, 0);
        // parseId reads the last path segment of the returned URI, so the provider must answer the
        // insert with an id URI.
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, c));
        // Writes one Phone row per number, all typed mobile: two numbers give two rows, and none
        // gives none.
        for (String number : numbers) {
            ContentValues p = new ContentValues();
            p.put(Phone.CONTACT_ID, id);
            p.put(Phone.NUMBER, number);
            p.put(Phone.TYPE, Phone.TYPE_MOBILE);
            app.getContentResolver().insert(Phone.CONTENT_URI, p);
        }
        // Carries the primary and alternative display names that the screens may show or sort by.
        ContentValues r = new ContentValues();
        r.put(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, name);
        r.put(ContactsContract.RawContacts.DISPLAY_NAME_ALTERNATIVE, alt);
        app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, r);
        return id;
    }

    /**
     * One call-log row; date is in milliseconds and type is one of the CallLog.Calls type
     * constants.
     */
    private void call(String number, long date, int type) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.TYPE, type);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of slot 0 to 3 of the panel that shows the current page. */
    private static String slot(Activity a, int panel, int slot) {
        // Child ids in slot order, left to right, so slot 2 reads MidRight_textview_first.
        int[] ids = { R.id.Left_textview_first, R.id.MidLeft_textview_first, R.id.MidRight_textview_first,
            R.id.Right_textview_first };
        // The search starts inside the chosen panel because all three panels share the same child
        // ids; tests read panel 1 as the page on screen and panel 2 as the next page.
        int[] panels = { R.id.CentreLayout0, R.id.CentreLayout1, R.id.CentreLayout2 };
        return ((TextView) a.findViewById(panels[panel]).findViewById(ids[slot])).getText().toString();
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds of real time, idling the main
     * looper each round so results posted from other threads are delivered. On timeout it returns
     * quietly and the assertions that follow fail instead.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(10);
        }
        // One more idle flushes work posted after the condition first held, so the views are
        // settled before assertions.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes, and so consumes, the next started intent and requires a privileged call action.
     * Callers then read the number from its tel data, while tests expecting no start use
     * assertNull directly.
     */
    private Intent nextCall(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("android.intent.action.CALL_PRIVILEGED", i.getAction());
        return i;
    }

    /**
     * Each tile opens its own screen; the voicemail tile toasts, dials the configured number, or
     * opens the voicemail screen depending on phone and package state.
     */
    @Test
    public void callsMainTilesAndOperatorVoicemail() throws Exception {
        SmartCarDockCallingMainActivity calls = Robolectric.buildActivity(SmartCarDockCallingMainActivity.class)
            .setup().get();
        assertEquals("Calls", text(calls, R.id.title));
        // Tiles and target class names pair by index. Each click's intent is consumed before the
        // next click, so every check sees only its own tile's start.
        int[] tiles = { R.id.top_left_icon, R.id.top_mid_icon, R.id.top_right_icon, R.id.bottom_right_icon };
        String[] targets = { "com.android.contacts.activities.DialtactsActivity",
            "com.android.contacts.activities.PeopleActivity", SmartCarDockRecentActivity.class.getName(),
            SmartCarDockFavoriteActivity.class.getName() };
        for (int i = 0; i < tiles.length; i++) {
            calls.findViewById(tiles[i]).performClick();
            assertEquals(targets[i], shadowOf(calls).getNextStartedActivity().getComponent().getClassName());
        }

        // With no voicemail number configured, the tile only shows a toast.
        calls.findViewById(R.id.bottom_mid_icon).performClick();
        assertEquals("Voicemail is not set up", ShadowToast.getTextOfLatestToast());
        // Once a number exists the tile dials it; tel:5550100 has the scheme-specific part
        // 5550100.
        shadowOf(phone()).setVoiceMailNumber("5550100");
        calls.findViewById(R.id.bottom_mid_icon).performClick();
        assertEquals("5550100", nextCall(calls).getData().getSchemeSpecificPart());

        // A second operator name plus an installed voicemail package is still not enough: the tile
        // keeps dialing the number.
        shadowOf(phone()).setSimOperatorName("Verizon Wireless");
        PackageInfo vvm = new PackageInfo();
        vvm.packageName = "com.motorola.vvm";
        vvm.applicationInfo = new ApplicationInfo();
        vvm.applicationInfo.packageName = vvm.packageName;
        // Gives the fake package a data directory under the test app, so the package context
        // opened below can hold its shared preferences.
        vvm.applicationInfo.dataDir = app.getDir("vvm", Context.MODE_PRIVATE).getPath();
        vvm.applicationInfo.targetSdkVersion = 18;
        shadowOf(app.getPackageManager()).installPackage(vvm);
        calls.findViewById(R.id.bottom_mid_icon).performClick();
        assertEquals("5550100", nextCall(calls).getData().getSchemeSpecificPart());
        // An unheard message in the voicemail table alone does not change the tile's target
        // either.
        ContentValues message = new ContentValues();
        message.put("vvm_callerid", "5550111");
        message.put("vvm_mid", "m1");
        message.put("vvm_heard", 0);
        message.put("vvm_deleted", 0);
        message.put("vvm_data", "/vm/m1.amr");
        message.put("vvm_time", "20261201120000");
        app.getContentResolver().insert(VVM, message);
        calls.findViewById(R.id.bottom_mid_icon).performClick();
        assertEquals("5550100", nextCall(calls).getData().getSchemeSpecificPart());
        // Only after this int is written into the voicemail package's own preferences does the
        // tile open the voicemail screen instead of dialing.
        app.createPackageContext("com.motorola.vvm", 0).getSharedPreferences("com.motorola.vvm_preferences",
            Context.MODE_PRIVATE).edit().putInt("substate", 2).commit();
        calls.findViewById(R.id.bottom_mid_icon).performClick();
        assertEquals(SmartCarDockVoiceMailActivity.class.getName(),
            shadowOf(calls).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The conference tile opens a chooser dialog, whose enter-info item opens the info dialog.
     * Both fields are filled directly and the positive button saves them, and idling runs whatever
     * the save posts.
     */
    private SmartCarDockConfInfoDialog enterInfo(SmartCarDockCallingMainActivity calls, String number, String id) {
        calls.findViewById(R.id.bottom_left_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ent_conf_call_info).performClick();
        SmartCarDockConfInfoDialog info = (SmartCarDockConfInfoDialog) ShadowDialog.getLatestDialog();
        info.mInputConfCallNo.setText(number);
        info.mInputConfCallId.setText(id);
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return info;
    }

    /**
     * Index 1 of getCompoundDrawables is the top drawable. Its resource id tells whether the tile
     * shows the setup icon (no saved info) or the host icon (info saved).
     */
    private int conferenceIcon(SmartCarDockCallingMainActivity calls) {
        TextView conference = calls.findViewById(R.id.button_textview3);
        return shadowOf(conference.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    @Test
    public void conferenceSetupFromTypedNumberOrContact() {
        long ann = contact("Ann Lee", "Lee, Ann", false, "5550123", "5550124");
        SmartCarDockCallingMainActivity calls = Robolectric.buildActivity(SmartCarDockCallingMainActivity.class)
            .setup().get();
        // The preferences file where the conference number and id are stored under conf_call_no
        // and related keys.
        SharedPreferences conf = app.getSharedPreferences(SmartCarDockCallingMainActivity.CARDOCK_CONF_SHAREDPREF,
            Context.MODE_PRIVATE);
        // A fresh activity with no saved info shows the setup icon.
        assertEquals(R.drawable.ic_setup_meeting, conferenceIcon(calls));

        enterInfo(calls, "5550999", "42#");
        assertEquals(R.drawable.ic_host_meeting, conferenceIcon(calls));
        calls.findViewById(R.id.bottom_left_icon).performClick();
        // With info saved, the tile starts an activity for result whose data joins number and id
        // with a semicolon: 5550999 and 42# give 5550999;42#.
        Intent conference = shadowOf(calls).getNextStartedActivityForResult().intent;
        assertEquals("5550999;42#", conference.getData().getSchemeSpecificPart());
        shadowOf(calls).receiveResult(conference, Activity.RESULT_OK, null);

        // Clearing the preferences alone does not refresh the tile; the update broadcast makes the
        // activity re-read them and fall back to the setup icon.
        conf.edit().clear().commit();
        app.sendBroadcast(new Intent(SmartCarDockCallingMainActivity.CARDOCK_CONF_INFO_UPDATE_EVT));
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_setup_meeting, conferenceIcon(calls));
        // An empty number is rejected with a toast and nothing is written, so conf_call_no stays
        // absent.
        enterInfo(calls, "", "42");
        assertEquals("Enter a valid conference call number", ShadowToast.getTextOfLatestToast());
        assertNull(conf.getString("conf_call_no", null));

        // The chooser's contacts item starts a pick for result; the returned contact URI carries
        // the id from the contact helper.
        calls.findViewById(R.id.bottom_left_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.contacts_picker).performClick();
        Intent pick = shadowOf(calls).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The framework prepares a managed dialog on every show; this host only when it makes it.
        calls.removeDialog(1);
        // Returning the picked contact's URI makes the activity show a dialog titled with the
        // contact's name and listing its numbers.
        shadowOf(calls).receiveResult(pick, Activity.RESULT_OK,
            new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann)));
        ShadowLooper.idleMainLooper();
        AlertDialog setup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ann Lee", shadowOf(setup).getTitle().toString());
        ListView numbers = setup.findViewById(R.id.phonenumber_list);
        // The contact has two numbers yet the list holds three entries. Clicking position 1 saves
        // the second number, 5550124, and switches the tile to the host icon.
        assertEquals(3, numbers.getAdapter().getCount());
        shadowOf(numbers).performItemClick(1);
        assertEquals("5550124", conf.getString("conf_call_no", null));
        assertEquals(R.drawable.ic_host_meeting, conferenceIcon(calls));
    }

    /**
     * Six calls are newest first at 1 to 6 seconds ago. The dashed 555-0123 gets no slot of its
     * own, so page one shows the contact, -2, the voicemail number and -1, and -3 moves to page
     * two.
     */
    @Test
    public void recentCallsDistinctNewestFirstPagedAndReloaded() {
        // Setting the voicemail number is what makes the 5550100 row read Voicemail.
        shadowOf(phone()).setVoiceMailNumber("5550100");
        contact("Ann Lee", "Lee, Ann", false, "5550123");
        long now = System.currentTimeMillis();
        call("5550123", now - 1000, CallLog.Calls.OUTGOING_TYPE);
        call("-2", now - 2000, CallLog.Calls.INCOMING_TYPE);
        call("555-0123", now - 3000, CallLog.Calls.INCOMING_TYPE);
        call("5550100", now - 4000, CallLog.Calls.MISSED_TYPE);
        call("-1", now - 5000, CallLog.Calls.INCOMING_TYPE);
        call("-3", now - 6000, CallLog.Calls.INCOMING_TYPE);
        SmartCarDockRecentActivity recent = Robolectric.buildActivity(SmartCarDockRecentActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Recent calls", text(recent, R.id.title));
        // The order shows how rows are named: the contact's name for 5550123, Private number for
        // -2, Voicemail for the configured number, and Unknown for -1.
        assertEquals("Ann Lee", slot(recent, 1, 0));
        assertEquals("Private number", slot(recent, 1, 1));
        assertEquals("Voicemail", slot(recent, 1, 2));
        assertEquals("Unknown", slot(recent, 1, 3));
        // The newest entry was outgoing, so its call-type image is the outgoing icon.
        assertEquals(R.drawable.ic_recent_outgoing, shadowOf(((ImageView) recent.findViewById(R.id.CentreLayout1)
            .findViewById(R.id.Left_calltype)).getDrawable()).getCreatedFromResId());

        // Left dials the contact's number and MidRight dials the voicemail number. The private
        // slot at MidLeft is not clickable, so it cannot dial.
        recent.findViewById(R.id.CentreLayout1).findViewById(R.id.Left_imagebutton).performClick();
        assertEquals("5550123", nextCall(recent).getData().getSchemeSpecificPart());
        recent.findViewById(R.id.CentreLayout1).findViewById(R.id.MidRight_imagebutton).performClick();
        assertEquals("5550100", nextCall(recent).getData().getSchemeSpecificPart());
        assertFalse(recent.findViewById(R.id.CentreLayout1).findViewById(R.id.MidLeft_imagebutton).isClickable());

        // The right arrow shows page two, whose first slot reads Pay phone for -3. On that last
        // page the right arrow stops being clickable, and back on page one the left arrow does
        // too.
        recent.findViewById(R.id.RightArrowbutton).performClick();
        assertEquals("Pay phone", slot(recent, 2, 0));
        assertFalse(recent.findViewById(R.id.RightArrowbutton).isClickable());
        recent.findViewById(R.id.LeftArrowbutton).performClick();
        assertFalse(recent.findViewById(R.id.LeftArrowbutton).isClickable());

        // Drags are dispatched straight to the swiper view, with x given as fractions of its width
        // so they fit any layout size.
        View swiper = recent.findViewById(R.id.swiperview);
        long t = SystemClock.uptimeMillis();
        float w = swiper.getWidth();
        // A short slow drag is cancelled and keeps the first page shown.
        swiper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.95f, 100, 0));
        // Moves from 95% to 80% of the width over 1.6 seconds. The asserts below show this neither
        // flips the page nor loads the next one into view.
        swiper.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, w * 0.85f, 100, 0));
        swiper.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, w * 0.8f, 100, 0));
        swiper.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, w * 0.8f, 100, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(recent.findViewById(R.id.CentreLayout1).isShown());
        assertFalse(recent.findViewById(R.id.CentreLayout2).isShown());
        assertEquals("Ann Lee", slot(recent, 1, 0));
        t = SystemClock.uptimeMillis();
        // Moves from 95% to 10% of the width in 20 ms steps, done in 100 ms. This flips to page
        // two, which the now clickable left arrow shows.
        float[] xs = { w * 0.8f, w * 0.6f, w * 0.3f, w * 0.1f };
        swiper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.95f, 100, 0));
        for (int i = 0; i < xs.length; i++) {
            swiper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (i + 1), MotionEvent.ACTION_MOVE, xs[i], 100, 0));
        }
        swiper.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.1f, 100, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(recent.findViewById(R.id.LeftArrowbutton).isClickable());
        // Returns to page one, so the reload check below reads the first slot of the first page.
        recent.findViewById(R.id.LeftArrowbutton).performClick();

        // A newer call inserted with no action on the screen appears in the first slot after
        // idling, so the screen reloads on call-log changes. The number has no contact, so its
        // formatted form 555-0199 is shown.
        call("5550199", now, CallLog.Calls.OUTGOING_TYPE);
        ShadowLooper.idleMainLooper();
        assertEquals("555-0199", slot(recent, 1, 0));
    }

    /**
     * Two contacts are starred and one is not, so only the first two fill favourite slots.
     */
    @Test
    public void favouritesCallOneNumberOrOpenTheContactsNumbers() {
        contact("Ann Lee", "Lee, Ann", true, "5550123");
        contact("Bob Day", "Day, Bob", true, "5550200", "5550201");
        contact("Cy Hill", "Hill, Cy", false, "5550300");
        SmartCarDockMainActivity main = Robolectric.buildActivity(SmartCarDockMainActivity.class).setup().get();
        SmartCarDockFavoriteActivity favorites = Robolectric.buildActivity(SmartCarDockFavoriteActivity.class)
            .setup().get();
        // Favourites fill in after loading, so the test polls until both starred names are
        // present.
        await(() -> slot(favorites, 1, 0).length() > 0 && slot(favorites, 1, 1).length() > 0);
        assertEquals("Ann Lee", slot(favorites, 1, 0));
        assertEquals("Bob Day", slot(favorites, 1, 1));
        // The unstarred contact leaves the third slot empty.
        assertEquals("", slot(favorites, 1, 2));

        // A favourite with one number dials it directly, formatted as 555-0123.
        favorites.findViewById(R.id.CentreLayout1).findViewById(R.id.Left_imagebutton).performClick();
        assertEquals("555-0123", nextCall(favorites).getData().getSchemeSpecificPart());
        // A favourite with two numbers instead opens the contact screen, passing the intent used
        // below to build it.
        favorites.findViewById(R.id.CentreLayout1).findViewById(R.id.MidLeft_imagebutton).performClick();
        Intent details = shadowOf(favorites).getNextStartedActivity();
        assertEquals(SmartCarDockFavoriteContactActivity.class.getName(), details.getComponent().getClassName());

        SmartCarDockFavoriteContactActivity contact =
            Robolectric.buildActivity(SmartCarDockFavoriteContactActivity.class, details).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Bob Day", text(contact, R.id.contact_name));
        // The second number sits in the MidLeft slot, formatted 555-0201. It has the mobile icon
        // because the helper stores every number as mobile.
        TextView second = contact.findViewById(R.id.CentreLayout1).findViewById(R.id.MidLeft_number_text);
        assertEquals("555-0201", second.getText().toString());
        assertEquals(R.drawable.ic_contact_mobile, shadowOf(((ImageView) contact.findViewById(R.id.CentreLayout1)
            .findViewById(R.id.MidLeft_type_image)).getDrawable()).getCreatedFromResId());
        contact.findViewById(R.id.CentreLayout1).findViewById(R.id.MidLeft_imagebutton).performClick();
        assertEquals("555-0201", nextCall(contact).getData().getSchemeSpecificPart());
        main.finish();
    }

    /**
     * A starred contact with no numbers keeps its slot but shows no name there, and clicking it
     * starts nothing.
     */
    @Test
    public void favouriteWithoutNumbersLeavesItsSlotEmptyAndDialsNothing() {
        contact("Ann Lee", "Lee, Ann", true);
        contact("Bob Day", "Day, Bob", true, "5550200");
        SmartCarDockMainActivity main = Robolectric.buildActivity(SmartCarDockMainActivity.class).setup().get();
        SmartCarDockFavoriteActivity favorites = Robolectric.buildActivity(SmartCarDockFavoriteActivity.class)
            .setup().get();
        await(() -> slot(favorites, 1, 1).length() > 0);
        assertEquals("", slot(favorites, 1, 0));
        assertEquals("Bob Day", slot(favorites, 1, 1));
        favorites.findViewById(R.id.CentreLayout1).findViewById(R.id.Left_imagebutton).performClick();
        assertNull(shadowOf(favorites).getNextStartedActivity());
        main.finish();
    }

    /**
     * Six numbers and four slots per page put the fifth number first on page two: 2125550105,
     * shown and dialed as 212-555-0105.
     */
    @Test
    public void favouriteNumbersDialWhatTheReturnedPageShows() {
        contact("Dee Fox", "Fox, Dee", true, "2125550101", "2125550102", "2125550103", "2125550104",
            "2125550105", "2125550106");
        SmartCarDockMainActivity main = Robolectric.buildActivity(SmartCarDockMainActivity.class).setup().get();
        SmartCarDockFavoriteActivity favorites = Robolectric.buildActivity(SmartCarDockFavoriteActivity.class)
            .setup().get();
        await(() -> slot(favorites, 1, 0).length() > 0);
        favorites.findViewById(R.id.CentreLayout1).findViewById(R.id.Left_imagebutton).performClick();
        ActivityController<SmartCarDockFavoriteContactActivity> c = Robolectric.buildActivity(
            SmartCarDockFavoriteContactActivity.class, shadowOf(favorites).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        c.get().findViewById(R.id.RightArrowbutton).performClick();
        // The panel view is kept across the restart below, so the later check reads the same panel
        // object.
        View page = c.get().findViewById(R.id.CentreLayout2);
        page.findViewById(R.id.Left_imagebutton).performClick();
        assertEquals("212-555-0105", nextCall(c.get()).getData().getSchemeSpecificPart());

        // After a full pause-to-resume cycle and reload, the number dialed from the Left slot must
        // equal the text that slot shows.
        c.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        TextView shown = page.findViewById(R.id.Left_number_text);
        page.findViewById(R.id.Left_imagebutton).performClick();
        assertEquals(shown.getText().toString(), nextCall(c.get()).getData().getSchemeSpecificPart());
        main.finish();
    }

    /**
     * Inserts one voicemail row with the given heard flag. It also registers a 10000 ms media
     * length for the row's file path, so the shadow media player can prepare and play it.
     */
    private void message(String id, String caller, String time, int heard) {
        ContentValues v = new ContentValues();
        v.put("vvm_callerid", caller);
        v.put("vvm_mid", id);
        v.put("vvm_heard", heard);
        v.put("vvm_deleted", 0);
        v.put("vvm_data", "/vm/" + id + ".amr");
        v.put("vvm_time", time);
        v.put("vvm_type", 0);
        v.put("vvm_recvtime", time);
        v.put("vvm_duration", 10);
        app.getContentResolver().insert(VVM, v);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/vm/" + id + ".amr"),
            new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /**
     * Message m2 is newer and unheard, so it takes the first slot; m1 is heard and comes second.
     */
    @Test
    public void voicemailPlaysMarksHeardAndCallsBack() {
        message("m1", "5550111", "20261201120000", 1);
        message("m2", "5550222", "20261202120000", 0);
        SmartCarDockVoiceMailActivity vm = Robolectric.buildActivity(SmartCarDockVoiceMailActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("555-0222", slot(vm, 1, 0));
        assertEquals("555-0111", slot(vm, 1, 1));
        // The status icon is shown for the unheard first message and hidden for the heard one.
        assertTrue(vm.findViewById(R.id.CentreLayout1).findViewById(R.id.Left_statusicon).isShown());
        assertFalse(vm.findViewById(R.id.CentreLayout1).findViewById(R.id.MidLeft_statusicon).isShown());

        ImageView playPause = vm.findViewById(R.id.voicemail_controlbtn_playpause);
        // Picking a message starts playback, showing the pause icon, and the control then toggles
        // between play and pause.
        vm.findViewById(R.id.CentreLayout1).findViewById(R.id.Left_imagebutton).performClick();
        assertEquals(R.drawable.sm_land_vm_icon_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertEquals(R.drawable.sm_land_vm_icon_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertEquals(R.drawable.sm_land_vm_icon_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // Eleven seconds of looper time runs past the 10 second clip. By then a broadcast has been
        // sent naming m2 in its vmid extra.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        Intent heard = shadowOf(app).getBroadcastIntents().stream()
            .filter(i -> "com.motorola.vvm.updateheard".equals(i.getAction())).findFirst().get();
        assertEquals("m2", heard.getStringExtra("vmid"));

        // Next moves the selection to m1, whose call-back icon dials its caller 5550111.
        vm.findViewById(R.id.voicemail_controlbtn_next).performClick();
        View callBack = vm.findViewById(R.id.CentreLayout1).findViewById(R.id.MidLeft_callicon_image);
        callBack.performClick();
        assertEquals("5550111", nextCall(vm).getData().getSchemeSpecificPart());

        // A message deleted meanwhile leaves the selected slot past the end of the list.
        ContentValues deleted = new ContentValues();
        deleted.put("vvm_deleted", 1);
        // Marks m2 deleted in the table. After playback and reload, the call-back click starts
        // nothing.
        app.getContentResolver().update(VVM, deleted, "vvm_mid = ?", new String[] { "m2" });
        playPause.performClick();
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        callBack.performClick();
        assertNull(shadowOf(vm).getNextStartedActivity());

        // A headset that drops while no voicemail plays leaves a call's audio alone.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The phone is put in a call before the headset disconnect arrives; the mode stays in-call
        // and the speakerphone stays off.
        audio.setMode(AudioManager.MODE_IN_CALL);
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    /**
     * After play-all is pressed and the activity goes through a full pause-to-resume cycle, the
     * play-all button must show the play-all icon.
     */
    @Test
    public void voicemailPlayAllIconFollowsTheModeAfterAReturn() {
        message("m1", "5550111", "20261201120000", 0);
        ActivityController<SmartCarDockVoiceMailActivity> c = Robolectric.buildActivity(
            SmartCarDockVoiceMailActivity.class).setup();
        ImageView playAll = c.get().findViewById(R.id.playallbutton);
        playAll.performClick();
        c.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.sm_vm_icon_playall, shadowOf(playAll.getDrawable()).getCreatedFromResId());
    }

    /**
     * With no voicemail package installed, the tile shows its default label and icon. A second
     * operator name gives a different icon, seen by building a new activity.
     */
    @Test
    public void voicemailTileUsesItsDefaultsWithoutAVoicemailApp() {
        SmartCarDockCallingMainActivity calls = Robolectric.buildActivity(SmartCarDockCallingMainActivity.class)
            .setup().get();
        assertEquals("Voicemail", text(calls, R.id.button_textview4));
        ImageView icon = calls.findViewById(R.id.bottom_mid_image);
        assertEquals(R.drawable.ic_calling_voicemail, shadowOf(icon.getDrawable()).getCreatedFromResId());
        shadowOf(phone()).setSimOperatorName("Verizon Wireless");
        calls = Robolectric.buildActivity(SmartCarDockCallingMainActivity.class).setup().get();
        icon = calls.findViewById(R.id.bottom_mid_image);
        assertEquals(R.drawable.ic_calling_voicemail_vzw, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * A ringing broadcast stores the incoming number, an idle broadcast clears it, and an
     * outgoing-call broadcast stores the dialed number.
     */
    @Test
    public void callReceiverKeepsTheCallNumberForTheStatusLine() {
        contact("Ann Lee", "Lee, Ann", false, "5550123");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550123"));
        ShadowLooper.idleMainLooper();
        assertEquals("5550123", SmartCarDockCallUtil.getCurrentCallNumberPreference(app));
        SmartCarDockCallingMainActivity calls = Robolectric.buildActivity(SmartCarDockCallingMainActivity.class)
            .setup().get();
        // Going off-hook makes the calls screen look up the stored number and show the matching
        // contact's name in its status line.
        shadowOf(phone()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper();
        assertEquals("Ann Lee", text(calls, R.id.callorplay_title_part2));

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        ShadowLooper.idleMainLooper();
        assertNull(SmartCarDockCallUtil.getCurrentCallNumberPreference(app));
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550999"));
        ShadowLooper.idleMainLooper();
        assertEquals("5550999", SmartCarDockCallUtil.getCurrentCallNumberPreference(app));
    }
}
