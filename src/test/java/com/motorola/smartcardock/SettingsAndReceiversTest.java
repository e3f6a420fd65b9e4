/*
 * Runs the settings screen, the dock and Bluetooth receivers, and the stored-SMS read-out inside
 * Robolectric. Each test checks what these leave behind in shared preferences, static flags,
 * started activities, notifications and the speech shadow. All tests use the one application from
 * RuntimeEnvironment. Every broadcast or click is followed by idling the main looper, because
 * receivers and posted work run only when that looper is advanced. Static flags such as
 * AppUtils.isLaunchedByHD and the Bluetooth state live outside any one activity, so a test reads
 * them right after the broadcast that should have set them.
 */
package com.motorola.smartcardock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.smartcardock.main.SmartCarDockOtherAppsActivity;
import com.motorola.smartcardock.phone.SmartCarDockConfInfoDialog;
import com.motorola.smartcardock.receiver.SmartCarDockBluetoothReceiver;
import com.motorola.smartcardock.receiver.SmartCarDockEventReceiver;
import com.motorola.smartcardock.settings.SmartCardockSettingTopActivity;
import com.motorola.smartcardock.sms.SmartCarDockSmsNotification;
import com.motorola.smartcardock.utility.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * This is the package name with the "_preferences" suffix, the file that PreferenceManager's
     * default preferences use, so values written here are the ones the settings fragment loads.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.motorola.smartcardock_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Each call removes and returns the oldest activity intent the application started, or null
     * when none is pending, so two calls in a row see two different starts.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void settingsScreenShowsSavedValuesAndRestoresDefaults() {
        // The stored "1" for display mode and speed unit must show as "Night" and "km/h". With
        // show_speed_direct off, show_compass_heading must start out disabled.
        prefs().edit().putString("display_mode", "1").putString("speed_unit", "1")
            .putBoolean("show_speed_direct", false).putBoolean("disable_tts", true).commit();
        // A saved shortcut in slot 0, so the reset can later be seen to clear the other-apps
        // preferences too.
        app.getSharedPreferences("otherAppSharedPref", Context.MODE_PRIVATE).edit()
            .putString("component0", "a/b").commit();
        // Built before the settings screen so it can be paused and resumed after the reset, making
        // it reload its slots.
        ActivityController<SmartCarDockOtherAppsActivity> otherApps =
            Robolectric.buildActivity(SmartCarDockOtherAppsActivity.class).setup();
        SmartCardockSettingTopActivity settings = Robolectric.buildActivity(SmartCardockSettingTopActivity.class)
            .setup().get();
        // The settings activity holds its preference fragment as the first fragment.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertEquals("Night", fragment.findPreference("display_mode").getSummary());
        assertEquals("km/h", fragment.findPreference("speed_unit").getSummary());
        assertTrue(((CheckBoxPreference) fragment.findPreference("disable_tts")).isChecked());
        assertFalse(fragment.findPreference("show_compass_heading").isEnabled());
        CheckBoxPreference direction = (CheckBoxPreference) fragment.findPreference("show_speed_direct");
        // The listener is called directly, as a tick on the checkbox would; enabling the compass
        // entry depends on this listener, not on the stored value.
        direction.getOnPreferenceChangeListener().onPreferenceChange(direction, true);
        assertTrue(fragment.findPreference("show_compass_heading").isEnabled());

        // Idling lets any posted work that shows the dialog run before the latest dialog is
        // checked; it is dismissed so the next check sees the reset dialog instead.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("conf_call_settings"));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof SmartCarDockConfInfoDialog);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("restore_default"));
        ShadowLooper.idleMainLooper();
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        // Opening the reset dialog changes nothing yet: display_mode still holds "1" until the
        // positive button is pressed.
        assertEquals("1", prefs().getString("display_mode", null));
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming puts display_mode back to "2" and drops the saved shortcut from the
        // other-apps preferences.
        assertEquals("2", prefs().getString("display_mode", null));
        assertFalse(app.getSharedPreferences("otherAppSharedPref", Context.MODE_PRIVATE).contains("component0"));
        // Pausing and resuming makes the other-apps screen read its slots again, so the now empty
        // slot 0 shows "Add app".
        otherApps.pause().resume();
        assertEquals("Add app", ((TextView) otherApps.get().findViewById(R.id.button_textview0)).getText());

        // The action bar's home item finishes the settings screen.
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void undockClosesSettingsOnlyWhenTheDockStartedTheApp() {
        ActivityController<SmartCardockSettingTopActivity> c = Robolectric.buildActivity(SmartCardockSettingTopActivity.class).setup();
        Intent undock = new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, 0);
        // With the flag false (the app was not started by docking), an undock broadcast must leave
        // the settings screen open.
        AppUtils.setLaunchedByHD(false);
        app.sendBroadcast(undock);
        ShadowLooper.idleMainLooper();
        assertFalse(c.get().isFinishing());
        // The system hands a normal broadcast to registered receivers before manifest ones, so
        // the manifest dock receiver clears the flag only after the settings screen has read it.
        BroadcastReceiver dockReceiver = shadowOf(app).getReceiversForIntent(undock).stream()
            .filter(r -> r instanceof SmartCarDockEventReceiver).findFirst().get();
        // The dock receiver is taken out of delivery, so the broadcast reaches only the settings
        // screen while the flag is still true. It is then run by hand, keeping the order the
        // comment above describes.
        app.unregisterReceiver(dockReceiver);
        AppUtils.setLaunchedByHD(true);
        app.sendBroadcast(undock);
        ShadowLooper.idleMainLooper();
        dockReceiver.onReceive(app, undock);
        assertFalse(AppUtils.isLaunchedByHD());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void eventReceiverHandlesDockUndockAndLauncher() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification under the sm_app_name id, so the undock can be seen to cancel it.
        nm.notify(R.string.sm_app_name, new Notification());
        // Dock state 2 must set the launched-by-dock flag and start an activity that carries the
        // state under "dock_state".
        app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, 2));
        ShadowLooper.idleMainLooper();
        assertTrue(AppUtils.isLaunchedByHD());
        assertEquals(2, nextStarted().getIntExtra("dock_state", 0));

        // Undock (state 0) must clear the flag, cancel the notification and start no activity.
        app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, 0));
        ShadowLooper.idleMainLooper();
        assertFalse(AppUtils.isLaunchedByHD());
        assertNull(shadowOf(nm).getNotification(R.string.sm_app_name));
        assertNull(nextStarted());

        // The launcher action starts the main activity without a "dock_state" extra, unlike a
        // start by docking.
        app.sendBroadcast(new Intent("com.motorola.smartcardock.LAUNCHER"));
        ShadowLooper.idleMainLooper();
        Intent launched = nextStarted();
        assertEquals("com.motorola.smartcardock.main.SmartCarDockMainActivity", launched.getComponent().getClassName());
        assertFalse(launched.hasExtra("dock_state"));
    }

    @Test
    public void bluetoothReceiverKeepsHeadsetStateAndRebroadcasts() {
        // A connected headset must set the receiver's static flag, and the receiver must send its
        // own BLUETOOTH_STATE broadcast, which the shadow records among the sent intents.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertTrue(SmartCarDockBluetoothReceiver.isBluetoothOn());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
            .anyMatch(i -> SmartCarDockBluetoothReceiver.BLUETOOTH_STATE.equals(i.getAction())));
        // An intent with no state extra must turn the flag off again.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertFalse(SmartCarDockBluetoothReceiver.isBluetoothOn());
    }

    /** A GSM deliver PDU from +31641600986 saying "How are you?". */
    private static Intent storedSms() {
        // Two hex characters make one byte, so the array holds hex.length() / 2 bytes. Each pair
        // is parsed in base 16 and cast to byte, so a pair such as "F9" (249) is stored as -7.
        String hex = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The extras follow the SMS_RECEIVED layout, an array of PDUs under "pdus" and "format"
        // "3gpp", sent under the stored-message action.
        return new Intent("android.provider.Telephony.SMS_RECEIVED_STORED")
            .putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp");
    }

    /**
     * Searches the view tree depth first for the first Button whose text matches exactly. It
     * returns null when none does, so a wrong label makes the caller's performClick throw
     * NullPointerException.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void storedSmsInCarModeIsReadOutWithCallAndDismiss() {
        // With speech disabled in car mode, a stored SMS must start no read-out screen, even after
        // five seconds.
        prefs().edit().putBoolean("disable_tts", true).commit();
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        app.sendBroadcast(storedSms());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(nextStarted());

        // With speech on, nothing starts within four seconds, yet the screen has started two
        // seconds later, so the delay lies between four and six seconds.
        prefs().edit().putBoolean("disable_tts", false).commit();
        app.sendBroadcast(storedSms());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(nextStarted());
        // Threads left by earlier tests may move this host's shared clock on by a few ms.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent started = nextStarted();
        assertEquals(SmartCarDockSmsNotification.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("com.motorola.smartcardock.playing"));

        // Built from the started intent so the activity receives the extras the receiver put in
        // it.
        ActivityController<SmartCarDockSmsNotification> c = Robolectric.buildActivity(SmartCarDockSmsNotification.class, started).setup();
        SmartCarDockSmsNotification sms = c.get();
        assertTrue(SmartCarDockSmsNotification.isSmsNotioficationActive());
        View root = sms.getWindow().getDecorView();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The activity's text is spoken only after the engine reports success through its init
        // listener, which the shadow lets the test fire.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Message from +31641600986 (new contact): How are you?", tts.getLastSpokenText());
        // Cleared first, so the next assertion proves that Repeat spoke again.
        tts.clearLastSpokenText();
        button(root, "Repeat").performClick();
        assertEquals("Message from +31641600986 (new contact): How are you?", tts.getLastSpokenText());

        // Call contact starts an intent whose URI's scheme-specific part is the sender's number
        // and finishes the screen; destroying it then clears the active flag.
        button(root, "Call contact").performClick();
        Intent call = shadowOf(sms).getNextStartedActivity();
        assertEquals("+31641600986", call.getData().getSchemeSpecificPart());
        assertTrue(sms.isFinishing());
        c.destroy();
        assertFalse(SmartCarDockSmsNotification.isSmsNotioficationActive());
    }
}
