package com.motorola.smartcardock.utility;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads small text files from the app's private files folder.
 */
public class SmartCarDockFileUtil {
    private static final String TAG = "SmartCarDockFileUtil";

    /** Returns the trimmed content of the file, or null when it is missing or unreadable. */
    public static String readStringFromFile(Context context, String fileName) {
        // openFileInput throws for a missing file or for a name with a path separator; both end in
        // the catch and return null.
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // An empty file gives "", not null, and trim drops a trailing newline.
            return out.toString("UTF-8").trim();
        } catch (Exception e) {
            Log.d(TAG, "cannot read " + fileName + ": " + e.toString());
            return null;
        }
    }
}
