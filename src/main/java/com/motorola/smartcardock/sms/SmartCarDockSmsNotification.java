/*
 * Gathers the SMS parts from the starting intent into one sender number and body, turns the number
 * into a contact name, and builds a plain vertical layout in code. TextToSpeech is created last,
 * and its onInit callback reads the message aloud and relabels the listen button. The static flag
 * is raised in onCreate and lowered in onDestroy, where the speech engine is also shut down.
 */
package com.motorola.smartcardock.sms;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.utility.SmartCarDockCallUtil;

/**
 * Shows an SMS that arrived in the car, the sender and the message, reads it aloud, and offers
 * to read it again, to call the sender back or to dismiss it. SmartCarDockSmsReceiver starts it
 * with the SMS intent.
 */
public class SmartCarDockSmsNotification extends Activity implements TextToSpeech.OnInitListener,
    View.OnClickListener {
    private static final String TAG = "SmartCarDockSmsNotification";

    /** True while a notification is showing, so only one reads out at a time. */
    private static boolean sActive = false;

    private TextToSpeech mTts;
    private String mNumber;
    private String mSender;
    /**
     * Starts empty so parts can be appended; a long message arrives as several SmsMessage objects.
     */
    private String mBody = "";
    private Button mListenButton;
    private Button mCallButton;

    public static boolean isSmsNotioficationActive() {
        return sActive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActive = true;
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(getIntent());
        if (messages != null) {
            // Parts are joined in order, and the number kept is that of the last non-null part.
            for (SmsMessage message : messages) {
                if (message != null) {
                    mNumber = message.getOriginatingAddress();
                    mBody += message.getMessageBody();
                }
            }
        }
        String name = SmartCarDockCallUtil.getContactName(this, mNumber);
        // When the contact lookup returns null, the formatted title text shows the raw number.
        mSender = name != null ? name : getString(R.string.sms_title_new_contact, mNumber);

        setTitle(R.string.sms_title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView sender = new TextView(this);
        sender.setText(mSender);
        layout.addView(sender);
        TextView body = new TextView(this);
        body.setText(mBody);
        layout.addView(body);
        mListenButton = addButton(layout, R.string.sms_listen);
        mCallButton = addButton(layout, R.string.sms_call_contact);
        addButton(layout, R.string.sms_dismiss);
        setContentView(layout);
        // Created after the layout so that onInit can relabel mListenButton; speech waits for
        // onInit.
        mTts = new TextToSpeech(this, this);
    }

    private Button addButton(LinearLayout layout, int text) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(this);
        layout.addView(button);
        return button;
    }

    @Override
    public void onInit(int status) {
        // When the engine fails to start, nothing is read and the button keeps its listen label.
        if (status == TextToSpeech.SUCCESS) {
            readOut();
        }
    }

    private void readOut() {
        // QUEUE_FLUSH drops any speech in progress, so a repeat tap starts the message over
        // instead of queuing it.
        mTts.speak(getString(R.string.sms_notfication, mSender, mBody), TextToSpeech.QUEUE_FLUSH, null, TAG);
        mListenButton.setText(R.string.sms_repeat);
    }

    @Override
    public void onClick(View v) {
        if (v == mListenButton) {
            readOut();
        } else if (v == mCallButton) {
            // A failed start of the call is only logged, and the screen closes either way.
            Intent call = new Intent("android.intent.action.CALL_PRIVILEGED",
                Uri.fromParts("tel", mNumber, null));
            call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(call);
            } catch (Exception e) {
                Log.d(TAG, "exception on calling " + e.toString());
            }
            finish();
        } else {
            // Only the dismiss button is left, so it closes the screen.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the engine's connection to the speech service.
        mTts.shutdown();
        sActive = false;
    }
}
