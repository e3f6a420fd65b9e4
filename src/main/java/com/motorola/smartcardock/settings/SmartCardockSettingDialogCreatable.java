package com.motorola.smartcardock.settings;

import android.app.Dialog;

/**
 * Contract for fragments that supply dialogs to SmartCardockSettingDialogFragment by integer id.
 */
public interface SmartCardockSettingDialogCreatable {

    /**
     * Create a dialog according to the id passed in.
     *
     * @param id
     * @return a new Dialog
     */
    Dialog onCreateDialog(int id);

    /**
     * Called just before the dialog is shown. Override in all subclasses so
     * that not only creating a dialog, also passing some parameters to the
     * dialog which enhances the ability of DialogFragment.
     *
     * @param id
     * @param dialog
     */
    void onPrepareDialog(int id, Dialog dialog);
}
