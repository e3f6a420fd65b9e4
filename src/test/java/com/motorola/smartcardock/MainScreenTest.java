/*
 * Drives the dock's home screen under Robolectric the way a user would, starting it through the
 * picker activity just as the car dock launches it. Each test reads or seeds the app's default
 * shared preferences and then clicks views or menu items. It then inspects what the shadows
 * recorded: started activities, dialogs, toasts, notifications and task moves. Queued work is
 * flushed by idling the main looper, with a timed idle for the delayed re-enabling of a button and
 * a polling loop for the compass heading. Robolectric resets its shadow and application state
 * between tests, so each test starts with no dialogs, toasts or stored preferences.
 */
package com.motorola.smartcardock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.motorola.smartcardock.main.SmartCarDockMainActivity;
import com.motorola.smartcardock.main.SmartCarDockPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        // This is the file name Android gives the default shared preferences of this package.
        return app.getSharedPreferences("com.motorola.smartcardock_preferences", Context.MODE_PRIVATE);
    }

    /** Starts the home screen the way the car dock does: through the picker. */
    private SmartCarDockMainActivity dock() {
        SmartCarDockPickerActivity picker = Robolectric.buildActivity(SmartCarDockPickerActivity.class)
            .setup().get();
        // The picker is expected to forward its launch to the home screen and then finish. The
        // forwarded intent is reused, so the home screen starts with whatever extras the picker
        // put in it.
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertTrue(picker.isFinishing());
        return Robolectric.buildActivity(SmartCarDockMainActivity.class, intent).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void dockStartShowsHomeScreenAndDisclaimerAcceptStoresChoice() {
        SmartCarDockMainActivity main = dock();
        assertEquals("Car Home", text(main, R.id.title));
        assertEquals("Navigation", text(main, R.id.button_textview1));
        assertEquals("Voice search", text(main, R.id.button_textview4));
        // The top middle tile's icon is identified by the drawable resource it was created from,
        // which the shadow records.
        assertEquals(R.drawable.ic_nav, shadowOf(((ImageView) main.findViewById(R.id.top_mid_image))
            .getDrawable()).getCreatedFromResId());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Reading with a default of true shows that the first launch stored false explicitly
        // rather than leaving the key absent.
        assertFalse(prefs().getBoolean("disclaimer_confirmed", true));
        ((CheckBox) dialog.findViewById(R.id.dlgDisclaCheckBox)).setChecked(false);
        // The checkbox is cleared before accepting. Accepting is then expected to record the
        // confirmation and also turn off showing the disclaimer again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(prefs().getBoolean("disclaimer_confirmed", false));
        assertFalse(prefs().getBoolean("show_disclaimer", true));
    }

    @Test
    public void disclaimerCancelSendsTaskBack() {
        SmartCarDockMainActivity main = dock();
        // Cancelling instead of accepting is expected to move the whole task to the back rather
        // than finish the screen.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void disclaimerIsNotDueWhenTurnedOffAndAccepted() {
        // commit writes synchronously, so both values are stored before the picker and home screen
        // start and read them.
        prefs().edit().putBoolean("show_disclaimer", false).putBoolean("disclaimer_confirmed", true).commit();
        dock();
        // No dialog is shown anywhere else in this test, so null here means the home screen
        // skipped the disclaimer.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void carDockEventPostsNotificationThatOpensHomeScreen() {
        dock();
        // Only the car dock state is sent; the idle below lets the receiver run and post its
        // notification.
        app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT)
            .putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up using the app-name string resource id as its notification
        // id.
        Notification n = shadowOf(nm).getNotification(R.string.sm_app_name);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The pending intent's saved intent is resolved through the package manager to show that
        // tapping the notification opens the home screen.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SmartCarDockMainActivity.class.getName(),
            app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }

    @Test
    public void eachTileStartsItsTarget() {
        SmartCarDockMainActivity main = dock();
        // The tile ids and the expected class names are parallel arrays; each click must start the
        // target at the same index.
        int[] tiles = { R.id.top_left_icon, R.id.top_mid_icon, R.id.top_right_icon,
            R.id.bottom_left_icon, R.id.bottom_mid_icon, R.id.bottom_right_icon };
        String[] targets = { "com.motorola.smartcardock.map.SmartCarDockMapActivity",
            "com.google.android.maps.driveabout.app.DestinationActivity",
            "com.motorola.smartcardock.phone.SmartCarDockCallingMainActivity",
            "com.motorola.smartcardock.music.SmartCarDockMusicMainActivity",
            "com.google.android.googlequicksearchbox.VoiceSearchActivity",
            "com.motorola.smartcardock.main.SmartCarDockOtherAppsActivity" };
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the activity its own click started.
            assertEquals(targets[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void mapTileBringsRunningNavigationToFrontOnly() {
        SmartCarDockMainActivity main = dock();
        // A navigation service in the activity manager's running-service list is what switches the
        // map tile's target.
        ActivityManager.RunningServiceInfo nav = new ActivityManager.RunningServiceInfo();
        nav.service = new ComponentName("com.google.android.apps.maps",
            "com.google.android.maps.driveabout.app.NavigationService");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
            .setServices(Collections.singletonList(nav));
        main.findViewById(R.id.top_left_icon).performClick();
        assertEquals("com.google.android.maps.driveabout.app.NavigationActivity",
            shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // An empty queue shows that the tile started only the navigation activity and not the map
        // screen as well.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void titleBarControlsAndCommonMenu() {
        SmartCarDockMainActivity main = dock();
        main.findViewById(R.id.back_button).performClick();
        assertTrue(shadowOf(main).isTaskMovedToBack());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, the click is expected to turn it on, disable the button and show a
        // toast.
        shadowOf(adapter).setEnabled(false);
        main.findViewById(R.id.bluetooth_button).performClick();
        assertTrue(adapter.isEnabled());
        assertFalse(main.findViewById(R.id.bluetooth_button).isEnabled());
        assertEquals("Updating Bluetooth setting", ShadowToast.getTextOfLatestToast());
        // Advancing the main looper by five seconds runs the delayed re-enabling of the button. By
        // then a Bluetooth settings screen has also been started.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(main.findViewById(R.id.bluetooth_button).isEnabled());
        assertEquals("com.android.settings.Settings$BluetoothSettingsActivity",
            shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // An off-hook call with no number set should bring up the call bar and show the caller as
        // Unknown.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
            .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper();
        assertTrue(main.findViewById(R.id.call_music_layout).isShown());
        assertEquals("Unknown", text(main, R.id.callorplay_title_part2));

        // clickMenuItem returns whether the activity handled the item, so the same assertion
        // covers both menu entries.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
        assertEquals("com.motorola.smartcardock.settings.SmartCardockSettingTopActivity",
            shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_exit));
        // Exiting is expected to hand over to the home launcher through an intent in the home
        // category.
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void compassFollowsHeadingWhenEnabled() {
        prefs().edit().putBoolean("show_compass_heading", true).commit();
        // GPS is allowed in secure settings before the screen starts, so the heading can come from
        // a GPS fix.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
        SmartCarDockMainActivity main = dock();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.88);
        fix.setLongitude(-87.63);
        // A bearing of 100 degrees falls in the east sector, so the east arrow icon is expected.
        fix.setBearing(100);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ImageView compass = main.findViewById(R.id.compass_heading);
        // The heading reaches the view asynchronously. The loop idles the main looper and sleeps
        // 10 ms, up to 200 times or about two seconds, until the east icon appears. The assertion
        // after the loop reports a timeout as a failure.
        for (int i = 0; i < 200 && shadowOf(compass.getDrawable()).getCreatedFromResId() != R.drawable.ic_nav_e; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertEquals(R.drawable.ic_nav_e, shadowOf(compass.getDrawable()).getCreatedFromResId());
    }
}
