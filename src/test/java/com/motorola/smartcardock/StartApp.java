/*
 * Before any activity is built, the start method registers DataProvider for each missing authority
 * and sets a SIM operator name, because activities may query these during setup. The target comes
 * either from the first intent the picker starts or from a class name resolved by findClass.
 * Either way it is built with that intent, and the looper is idled for two seconds. Its decor view
 * is then walked by printTexts and drawn by write, and the same is done for the latest dialog when
 * one is showing.
 */
package com.motorola.smartcardock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.smartcardock.main.SmartCarDockPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.DataProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here: with no activity named it runs the car dock
 * picker as the system does on docking and follows it to the home screen; with a class name it
 * starts that activity as "am start" would. It prints the texts on the screen and writes a PNG.
 * Run it with: mvn -q test -Dtest=StartApp [-Dstart=ClassName]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's part: other apps' providers that this host lacks, and a SIM operator name.
        for (String authority : new String[] { "com.motorola.motmusic", "com.android.contacts", "call_log",
            "com.motorola.vvm.provider" }) {
            Robolectric.setupContentProvider(DataProvider.class, authority);
        }
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
            .setSimOperatorName("Operator");
        String name = System.getProperty("start.activity", "");
        Intent intent;
        // An unset property arrives either empty or, when a build tool passes it on unexpanded, as
        // literal text starting "${"; both cases take the picker path.
        if (name.isEmpty() || name.startsWith("${")) {
            Activity picker = Robolectric.buildActivity(SmartCarDockPickerActivity.class).setup().get();
            // The picker's intent, with its extras, is reused, so the target receives what docking
            // gives it.
            intent = shadowOf(picker).getNextStartedActivity();
            System.out.println("Picker started " + intent + " extras " + intent.getExtras());
        } else {
            // A name with a dot is taken as a full class name; any other name is looked up in the
            // app's packages.
            String cls = name.contains(".") ? name : findClass(name);
            intent = new Intent(Intent.ACTION_MAIN).setClassName("com.motorola.smartcardock", cls);
        }
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
            .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // Pictures go to "target" unless start.out names another directory.
        String out = System.getProperty("start.out", "target");
        System.out.println("== " + type.getSimpleName());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        write(screen, new File(out, type.getSimpleName() + ".png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            View dialogView = dialog.getWindow().getDecorView();
            printTexts(dialogView);
            write(dialogView, new File(out, type.getSimpleName() + "-dialog.png"));
        }
    }

    /**
     * Packages are tried in order and the first class that loads wins, so a simple name found
     * under both "main" and "sms" resolves to "main". When none loads, IllegalArgumentException is
     * thrown.
     */
    private static String findClass(String simpleName) {
        for (String pkg : new String[] { "main", "map", "music", "phone", "settings", "sms" }) {
            String cls = "com.motorola.smartcardock." + pkg + "." + simpleName;
            try {
                Class.forName(cls);
                return cls;
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("no activity " + simpleName);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void write(View view, File file) throws Exception {
        // Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a zero width or
        // height, as for a view that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
            Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture: " + file.getPath());
    }
}
