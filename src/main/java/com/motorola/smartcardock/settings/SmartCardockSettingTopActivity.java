/*
 * Hosts the settings fragment: getIntent adds extras so PreferenceActivity opens
 * SmartCardockSettingActivity straight away, without a header list.
 */
package com.motorola.smartcardock.settings;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

public class SmartCardockSettingTopActivity extends PreferenceActivity {

    private static final String TAG = "SmartCardockSettingTopActivity";

    @Override
    public Intent getIntent() {
        // A copy is changed on each call, so the stored launch intent is never touched.
        Intent modIntent = new Intent(super.getIntent());
        modIntent.putExtra(EXTRA_SHOW_FRAGMENT,
                SmartCardockSettingActivity.class.getName());
        modIntent.putExtra(EXTRA_NO_HEADERS, true);
        return modIntent;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the settings fragment that getIntent names may be shown.
        return SmartCardockSettingActivity.class.getName().equals(fragmentName);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected(). ");

        boolean handled;
        switch (item.getItemId()) {
            // The up arrow enabled by the fragment comes here and closes the screen; other items
            // are left unhandled.
            case android.R.id.home:
                this.finish();
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled;
    }
}
