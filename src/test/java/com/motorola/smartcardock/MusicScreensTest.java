/*
 * Covers the dock's music side under Robolectric: the configurable other-apps and music launcher
 * slots, the music player's commands and buffering state, and the internet radio favourites. Apps
 * are made visible by registering launcher activities in the shadow package manager. Player
 * commands are read back as started services, while radio commands and buffering signals travel as
 * broadcasts. The radio test serves stations from a content provider registered under the player's
 * authority and runs async tasks inline, so loading finishes during idles. Where a test changes
 * which player is installed, the music utils' static state is saved and restored by reflection.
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
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.motorola.smartcardock.main.SmartCarDockOtherAppsActivity;
import com.motorola.smartcardock.music.SmartCarDockIrActivity;
import com.motorola.smartcardock.music.SmartCarDockMusicActivity;
import com.motorola.smartcardock.music.SmartCarDockMusicMainActivity;
import com.motorola.smartcardock.utility.SmartCarDockMusicUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.DataProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.motorola.smartcardock_preferences", Context.MODE_PRIVATE);
    }

    /**
     * A label and a MAIN/LAUNCHER filter make the activity show up under that label in launcher
     * queries and in the activity picker. addActivityIfNotPresent keeps a repeat call for the same
     * component from adding a duplicate.
     */
    private ComponentName install(String pkg, String cls, String label) {
        ComponentName cn = new ComponentName(pkg, cls);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, launcher);
        return cn;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void otherAppsSlotsAddPickLaunchAndFollowPackages() {
        ActivityController<SmartCarDockOtherAppsActivity> c = Robolectric.buildActivity(SmartCarDockOtherAppsActivity.class).setup();
        SmartCarDockOtherAppsActivity screen = c.get();
        assertEquals("Other apps", text(screen, R.id.title));
        assertEquals("Add app", text(screen, R.id.button_textview0));
        screen.findViewById(R.id.add_app_layout0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.dlgAddAppCheckBox)).setChecked(false);
        // Clearing the checkbox before pressing OK is expected to store show_addapp as false,
        // which turns the hint off.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs().getBoolean("show_addapp", true));
        // reset forgets the last dialog the shadow recorded, so the null below proves the second
        // click opened no dialog at all.
        ShadowDialog.reset();
        screen.findViewById(R.id.add_app_layout0).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        ComponentName radio = install("org.example.radio", "org.example.radio.Main", "Radio");
        // A long click on a slot starts the system activity picker for a result, and receiveResult
        // then answers it with the installed component.
        screen.findViewById(R.id.add_app_layout0).performLongClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setComponent(radio));
        assertEquals("Radio", text(screen, R.id.button_textview0));
        // The slot is saved as the flattened component string under a per-slot key, here the key
        // for slot 0.
        assertEquals(radio.flattenToString(),
            app.getSharedPreferences("otherAppSharedPref", Context.MODE_PRIVATE).getString("component0", null));

        screen.findViewById(R.id.add_app_layout0).performClick();
        Intent launch = shadowOf(screen).getNextStartedActivity();
        assertEquals(radio, launch.getComponent());
        // The launch carries FLAG_ACTIVITY_NEW_TASK, so the chosen app starts in its own task.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The package is removed from the package manager before the broadcast. When the screen
        // reacts, the component no longer resolves and slot 0 goes back to Add app.
        shadowOf(app.getPackageManager()).removePackage("org.example.radio");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.radio")));
        ShadowLooper.idleMainLooper();
        assertEquals("Add app", text(screen, R.id.button_textview0));
    }

    @Test
    public void musicMainStartsFromInstalledDefaults() {
        // With this music app installed, the first slot is filled by default, the second is the
        // built-in internet radio and the third stays empty.
        ComponentName music = install("com.google.android.music",
            "com.android.music.activitymanagement.TopLevelActivity", "Play Music");
        SmartCarDockMusicMainActivity screen = Robolectric.buildActivity(SmartCarDockMusicMainActivity.class)
            .setup().get();
        assertEquals("Music", text(screen, R.id.title));
        assertEquals("Play Music", text(screen, R.id.button_textview0));
        assertEquals("Internet radio", text(screen, R.id.button_textview1));
        assertEquals("Add app", text(screen, R.id.button_textview2));
        // Here a long click on a filled slot launches the app directly instead of opening the
        // picker.
        screen.findViewById(R.id.music_app_layout0).performLongClick();
        assertEquals(music, shadowOf(screen).getNextStartedActivity().getComponent());
        screen.findViewById(R.id.music_app_layout1).performClick();
        assertEquals(SmartCarDockIrActivity.class.getName(),
            shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.back_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void musicPlayerCommandsToastsAndBuffering() {
        SmartCarDockMusicActivity player = Robolectric.buildActivity(SmartCarDockMusicActivity.class).setup().get();
        assertTrue(player.findViewById(R.id.bluetooth_button).isShown());
        assertEquals("Music", text(player, R.id.title));

        player.findViewById(R.id.music_skip_forward).performClick();
        // Player commands are sent as started services whose command extra names the action. With
        // no other player installed they are aimed at the stock music package.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals("next", next.getStringExtra("command"));
        assertEquals("com.android.music", next.getPackage());
        player.findViewById(R.id.music_skip_back).performClick();
        assertEquals("previous", shadowOf(app).getNextStartedService().getStringExtra("command"));

        // The shuffle and repeat buttons report their new state through toasts; each assertion
        // reads the latest toast.
        player.findViewById(R.id.music_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.music_shuffle_button).performClick();
        assertEquals("Songs shuffled", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.music_repeat_button).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.music_library).performClick();
        // The library button opens the list of playlists by MIME type rather than by component.
        assertEquals("vnd.android.cursor.dir/playlist", shadowOf(player).getNextStartedActivity().getType());

        // Buffering status 0 is expected to show a wait dialog and leave the play/pause label
        // reading Play.
        app.sendBroadcast(new Intent("com.android.music.cmpbufferingchange").putExtra("buffering_status", 0));
        ShadowLooper.idleMainLooper();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals("Play", text(player, R.id.button_textview1));
        // After status 2 and then status 1, neither the first wait dialog nor any later dialog may
        // still be showing. The control must then read Pause and show the pause icon.
        app.sendBroadcast(new Intent("com.android.music.cmpbufferingchange").putExtra("buffering_status", 2));
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(new Intent("com.android.music.cmpbufferingchange").putExtra("buffering_status", 1));
        ShadowLooper.idleMainLooper();
        assertFalse(wait.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Pause", text(player, R.id.button_textview1));
        assertEquals(R.drawable.ic_music_pause, shadowOf(((ImageView) player.findViewById(R.id.music_pause_play_v))
            .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playerSkipsWithTheMotorolaPlayerInstalled() throws Exception {
        // The music utils keep the player's service names in statics that outlive this test.
        Map<Field, Object> saved = new HashMap<>();
        // Only static, non-final fields are saved, because final ones cannot be set back and
        // instance fields do not outlive the test.
        for (Field f : SmartCarDockMusicUtils.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                saved.put(f, f.get(null));
            }
        }
        try {
            PackageInfo player = new PackageInfo();
            player.packageName = "com.motorola.motmusic";
            // With this package installed, the screen is expected to target that player's playback
            // service instead of the stock player.
            shadowOf(app.getPackageManager()).installPackage(player);
            SmartCarDockMusicActivity screen = Robolectric.buildActivity(SmartCarDockMusicActivity.class)
                .setup().get();
            ComponentName service = new ComponentName("com.motorola.motmusic", "com.motorola.motmusic.MediaPlaybackService");
            // Opening the screen starts the player's playback service. That first started service
            // is consumed here so the command checks read their own intents.
            assertEquals(service, shadowOf(app).getNextStartedService().getComponent());
            screen.findViewById(R.id.music_skip_forward).performClick();
            Intent next = shadowOf(app).getNextStartedService();
            assertEquals("next", next.getStringExtra("command"));
            assertEquals(service, next.getComponent());
            screen.findViewById(R.id.music_skip_back).performClick();
            assertEquals("previous", shadowOf(app).getNextStartedService().getStringExtra("command"));
        } finally {
            // The finally block restores every saved static even when an assertion fails, so later
            // tests in the same JVM see the original values.
            for (Map.Entry<Field, Object> e : saved.entrySet()) {
                e.getKey().set(null, e.getValue());
            }
        }
    }

    /**
     * Each row gets an id, name, description, stream URL, bit rate and favourite flag. The test
     * expects only rows with a favourite flag of 1 to appear in the slot picker.
     */
    private static void addStation(String id, String name, int favorite) {
        ContentValues v = new ContentValues();
        v.put("station_id", id);
        v.put("name", name);
        v.put("desc", name + " radio");
        v.put("station_url", "http://radio.example/" + id);
        v.put("bitRate", "128");
        v.put("favorite", favorite);
        // The insert goes through the content resolver, so a provider must already be registered
        // under that authority.
        RuntimeEnvironment.getApplication().getContentResolver()
            .insert(Uri.parse("content://com.motorola.motmusic/internetradio"), v);
    }

    private boolean sent(String action) {
        // Checks every broadcast recorded since the last clear, so callers clear the record before
        // the action they test.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void internetRadioSlotsPickPlayStopAndFollowCalls() {
        // Running async tasks inline makes the station queries finish on the calling thread, so
        // idling the looper is enough to see their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(DataProvider.class, "com.motorola.motmusic");
        // Jazz is a favourite and News is not, so the picker later lists a single station.
        addStation("7", "Jazz", 1);
        addStation("9", "News", 0);
        ActivityController<SmartCarDockIrActivity> c = Robolectric.buildActivity(SmartCarDockIrActivity.class).setup();
        SmartCarDockIrActivity radio = c.get();
        // The one-second idle covers delayed work the screen posts while it fills the slots; an
        // empty slot reads Favorite 1.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Favorite 1", text(radio, R.id.button_textview0));

        radio.findViewById(R.id.iradio_fav1_layout).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Only the Jazz row, the one favourite, is offered. Clicking item 0 stores its id, 7, as
        // the slot 1 station and shows its name.
        assertEquals(1, picker.getListView().getAdapter().getCount());
        shadowOf(picker).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals("7", prefs().getString("station_id1", null));
        assertEquals("Jazz", text(radio, R.id.button_textview0));

        shadowOf(app).clearBroadcastIntents();
        radio.findViewById(R.id.iradio_fav1_layout).performClick();
        // Starting a station sends more than one broadcast; the second one recorded is the
        // playlist request carrying the station's URL.
        Intent play = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.motorola.music.irgetplaylist", play.getAction());
        assertEquals("http://radio.example/7", play.getStringExtra("ir_url_key"));
        // The dialog opened by the play click is dismissed before the slot is clicked again.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(app).clearBroadcastIntents();
        // A second click on the playing slot is expected to stop it. That means a stop broadcast,
        // no new playlist request and an unchecked slot toggle.
        radio.findViewById(R.id.iradio_fav1_layout).performClick();
        assertTrue(sent("com.motorola.music.irstop"));
        assertFalse(sent("com.motorola.music.irgetplaylist"));
        assertFalse(((ToggleButton) radio.findViewById(R.id.iradio_fav1_toggle)).isChecked());

        // The play/pause control then asks the player, by broadcast, to start again.
        radio.findViewById(R.id.iradio_play_pause_layout).performClick();
        assertTrue(sent("com.motorola.music.irstart"));

        // During an off-hook call the slot is disabled and play/pause no longer takes clicks.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
            .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper();
        assertFalse(radio.findViewById(R.id.iradio_fav1_layout).isEnabled());
        assertFalse(radio.findViewById(R.id.iradio_play_pause_layout).isClickable());

        // Clearing station 7's favourite flag directly in the provider checks that a resume
        // revalidates the saved slot.
        ContentValues notFavorite = new ContentValues();
        notFavorite.put("favorite", 0);
        app.getContentResolver().update(Uri.parse("content://com.motorola.motmusic/internetradio"),
            notFavorite, "station_id = ?", new String[] { "7" });
        // Pausing and resuming reloads the slots. Because station 7 is no longer a favourite, the
        // slot id is reset to -1 and the default label returns.
        c.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("-1", prefs().getString("station_id1", null));
        assertEquals("Favorite 1", text(radio, R.id.button_textview0));
        // The controller is taken through the rest of the lifecycle to check that the screen can
        // be destroyed after the call and radio state set above.
        c.pause().stop().destroy();
        assertTrue(radio.isDestroyed());
    }
}
