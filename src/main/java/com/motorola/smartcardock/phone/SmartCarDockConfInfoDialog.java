/*
 * Shows an alert dialog with two phone-style fields for a conference call number and ID, both
 * prefilled from a private preferences file. Each edit to either field re-runs validate, which
 * keeps the OK button disabled while both fields are empty; onStart runs it once more so the
 * button state is set when the dialog appears. OK saves both values and broadcasts an update event
 * only when the number is non-empty, otherwise it shows an error toast, and either way the dialog
 * closes.
 */
package com.motorola.smartcardock.phone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.motorola.smartcardock.R;

public class SmartCarDockConfInfoDialog extends AlertDialog implements TextWatcher {

    private static final String TAG = "SmartCarDockConfInfoDialog";
    private static final boolean DEBUG = true;

    private Context                 mContext = null;
    private SharedPreferences       mSharedPrefs = null;

    public EditText    mInputConfCallNo = null;
    public EditText    mInputConfCallId = null;
    private Button          mOkButton = null;

    /**
     * Only the number decides whether anything is saved; an empty ID is still stored. For example,
     * number "555" with ID "" stores both keys and broadcasts, while number "" with ID "12" stores
     * nothing and shows the toast.
     */
    DialogInterface.OnClickListener okButtonListener = 
        new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {

            if (null != mInputConfCallNo && null != mInputConfCallId) {
                String conf_call_no = (mInputConfCallNo.getText()).toString();
                String conf_call_id = (mInputConfCallId.getText()).toString();
                if ((conf_call_no != null) && (conf_call_no.length() != 0)) {
                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.putString("conf_call_no", 
                        conf_call_no);
                    editor.putString("conf_call_id", 
                        conf_call_id);
                    // apply writes the preferences asynchronously, so a receiver of the broadcast
                    // below could read them before the write lands on disk, though the in-memory
                    // values are already updated.
                    editor.apply();

                    // Broadcast the updated conference call info
                    mContext.sendBroadcast(new Intent(
                            "com.motorola.smartcardock.cnf_update_event"));
                } else {
                    Toast.makeText (mContext, R.string.error_invalid_conf_call_no, 
                        Toast.LENGTH_LONG).show();
                }
                // dismiss runs in both branches, so a rejected number also closes the dialog and
                // the user must reopen it to retry.
                dismiss();
            }
        }
    };

    DialogInterface.OnClickListener cancelButtonListener = 
        new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
            dismiss();
        }
    };

    public SmartCarDockConfInfoDialog (Context context) {
        super (context);

        mContext = context;
        // The same preferences file and the keys conf_call_no and conf_call_id are read by
        // getSavedConfNum and getSavedConfID and written by the OK listener.
        mSharedPrefs = context.getSharedPreferences (
                "com.motorola.smartcardock.cnf_preferences", Context.MODE_PRIVATE);

        setTitle (mContext.getText (R.string.pref_conf_call_info));
        setIcon (0);
        setButton (DialogInterface.BUTTON_POSITIVE,
            mContext.getText (R.string.ok),
            okButtonListener);
        setButton (DialogInterface.BUTTON_NEGATIVE,
            mContext.getText (R.string.cancel),
            cancelButtonListener);

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService (
                Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate (R.layout.dlg_cnf_info, null);
        setView (layout);

        mInputConfCallNo = (EditText) layout.findViewById (R.id.conf_no_edit);
        mInputConfCallId = (EditText) layout.findViewById (R.id.conf_id_edit);

        if (null != mInputConfCallNo) {
            if (DEBUG) Log.d (TAG, "SmartCarDockConfInfoDialog() set mInputConfCallNo.");
            // The key listener limits typed characters to digits and phone punctuation;
            // setRawInputType then asks for a phone keyboard without replacing that listener.
            mInputConfCallNo.setKeyListener (
                DigitsKeyListener.getInstance ("0123456789-+(). "));
            mInputConfCallNo.setRawInputType (InputType.TYPE_CLASS_PHONE);
            mInputConfCallNo.setText (getSavedConfNum());
            mInputConfCallNo.requestFocus();
            mInputConfCallNo.addTextChangedListener (this);
        }

        if (null != mInputConfCallId) {
            if (DEBUG) Log.d (TAG, "SmartCarDockConfInfoDialog() set mInputConfCallId.");
            // The ID field accepts star, hash, and the comma and semicolon dial separators, but
            // not the parentheses, plus sign or space allowed in the number field.
            mInputConfCallId.setKeyListener (
                DigitsKeyListener.getInstance ("0123456789-*#,;"));
            mInputConfCallId.setRawInputType (InputType.TYPE_CLASS_PHONE);
            mInputConfCallId.setText (getSavedConfID());
            mInputConfCallId.addTextChangedListener (this);
        }
        
        // Forces the soft keyboard to be visible as soon as the dialog window opens.
        getWindow().setSoftInputMode (
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        validate();
    }

    private String getSavedConfNum() {
        // Returns null when nothing was saved, which setText shows as an empty field.
        return (null != mSharedPrefs) ? 
            mSharedPrefs.getString ("conf_call_no", null) : null;
    }

    private String getSavedConfID() {
        return (null != mSharedPrefs) ? 
            mSharedPrefs.getString ("conf_call_id", null) : null;
    }

    @Override
    public void onTextChanged (CharSequence s, int start, int before, int count) {
        /*Not used*/
    }

    @Override
    public void beforeTextChanged (CharSequence s, int start, int count, int after) {
        /*Not used*/
    }

    @Override
    public void afterTextChanged (Editable editable) {
        validate();
    }

    /* If both fields are empty, disable */
    private void validate () {
        // The button is looked up lazily and retried on each call while still null, because
        // getButton can return null before the dialog has been created.
        if (null == mOkButton)
            mOkButton = getButton (DialogInterface.BUTTON_POSITIVE);
        if (null != mOkButton && null != mInputConfCallNo && null != mInputConfCallId) {
            // With number "" and ID "12" OK is enabled, yet the OK listener will then reject the
            // empty number.
            if (mInputConfCallNo.getText().length() == 0 && 
                    mInputConfCallId.getText().length() == 0)
                mOkButton.setEnabled(false);
            else
                mOkButton.setEnabled(true);
        }
    }
}
