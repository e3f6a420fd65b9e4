package com.motorola.smartcardock.utility;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Turns app icons into launcher-sized bitmaps and scales contact photos.
 */
public class SmartCarDockDrawableUtil {
    private static final String TAG = "SmartCarDockDrawableUtil";
    private final int mIconSize;

    public SmartCarDockDrawableUtil(Context context) {
        // The launcher's large icon size in pixels, fixed for the life of this object.
        mIconSize = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getLauncherLargeIconSize();
    }

    /** The activity's icon drawn at launcher size, or null when it cannot be loaded. */
    public Bitmap loadAppIconBitmap(ComponentName componentName, PackageManager pm) {
        try {
            Drawable icon = pm.getActivityIcon(componentName);
            // ARGB_8888 keeps the icon's transparent areas.
            Bitmap bitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, mIconSize, mIconSize);
            icon.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            Log.d(TAG, "no icon for " + componentName + ": " + e.toString());
            return null;
        }
    }

    /** A new bitmap of exactly the given size, owned by the caller alone. */
    public static Bitmap getResizedBitmap(Bitmap src, int newWidth, int newHeight) {
        Bitmap scaled = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
        // createScaledBitmap may return src itself when the size already matches. The copy keeps
        // the result separate, so the caller may recycle it.
        return scaled == src ? src.copy(src.getConfig(), false) : scaled;
    }
}
