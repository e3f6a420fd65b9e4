/*
 * Plays the saved voicemail list on a car-dock screen, four entries per page, with play/pause,
 * previous/next, play-all, call-back and page arrows. initCursorAndContactInfo loads a cursor with
 * the newest entry first, fillPanel writes one page into one of three four-slot panels, and the
 * selected slot's index into the parallel view arrays is ((mPage + 1) % 3) * 4 +
 * mSelectedScreenPos. initMediaPlayer builds one MediaPlayer at a time, startPlayBack starts it
 * and pausePlayBack pauses it, while a Timer task posts progress messages to the main-thread
 * Handler every 100 ms. Finishing a message, or pausing past a quarter of it, hides its unheard
 * icon, broadcasts its id and queries the cursor again.
 */
package com.motorola.smartcardock.phone;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.smartcardock.R;
import com.motorola.smartcardock.receiver.SmartCarDockBluetoothReceiver;
import com.motorola.smartcardock.utility.SmartCarDockCallUtil;
import com.motorola.smartcardock.utility.SmartCarDockConstants;
import com.motorola.smartcardock.utility.SwiperView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Click, swipe, completion and broadcast callbacks all share mMediaPlayer, mSelectedScreenPos and
 * mPage, so the paths that change the selection or the page pause playback before they move it.
 */
public class SmartCarDockVoiceMailActivity extends SmartCarDockCallingBaseActivity implements View.OnClickListener,
      SwiperView.OnSwipeListener, SmartCarDockConstants {
   private static final String TAG = SmartCarDockVoiceMailActivity.class.getSimpleName();
   /**
    * Handler message codes: 0 refreshes the seek bar and elapsed time of the selected slot, and 1
    * queries the voicemail cursor again.
    */
   private static final int UPDATE_PROGRESS_MSG = 0;
   private static final int UPDATE_CURSOR = 1;
   private static final String DOCK_PREFERENCE = "voicemail_preferences";
   public static final String PREF_KEY_VOLUME = "pref_vvm_volume";
   /**
    * Slot 0 to 3 within the current page, or -1 for none. Every view-array index adds it to a
    * panel base, so each index computation checks for -1 first.
    */
   private int mSelectedScreenPos = -1;
   /**
    * Static, so the page outlives this activity instance. onDestroy writes it through
    * saveLastAccessedPage, onCreate reads it, and resetPage sets it back to 0.
    */
   private static Integer mLastAccessedPage = 0;
   /**
    * Static, so a later instance can still resume music that an earlier instance paused.
    */
   private static Boolean mMusicPausedByVM = false;
   private MediaPlayer mMediaPlayer;
   private ImageButton mPrevButton = null;
   private ImageButton mPlayPauseButton = null;
   private ImageButton mNextButton = null;
   private ImageButton mPlayAllButton = null;
   // icons for unheard voicemails
   private ImageView mStatusIcon[] = { null, null, null, null, null, null, null, null, null, null, null, null };
   /**
    * Ids of voicemails seen as heard, either read from the cursor in fillPanel or marked in
    * sendBroadcastToVM. The contains checks keep each id in the list once.
    */
   private List<String> mHearedList = new ArrayList<String>();
   /**
    * 1 while play-all is on and 0 while it is off. togglePlayAllButton flips it, and the
    * completion listener reads it to decide whether to move on to the next voicemail.
    */
   private int mPlayAllFlag = 0;
   /**
    * Its columns are in the order of columns_voicemail: 0 caller number, 3 media path, 4 voicemail
    * id, 6 timestamp and 7 heard flag. The index-based getString and getInt calls depend on that
    * order.
    */
   private Cursor mCursor_new;
   private AudioManager mAudioManager;

   /**
    * The only live progress task. It is replaced in startPlaybackNow and cancelled and cleared in
    * pausePlayBack.
    */
   private ProgressBarUpdater mProgressUpdater;
   /**
    * Created with the activity and cancelled in onDestroy, so no task can be scheduled on it after
    * that.
    */
   private Timer mTimer = new Timer();
   private Handler mHandler = null;

   /**
    * Twelve entries: three panels of four slots. inflateLayoutPanel fills them from panelNum * 4.
    */
   private SeekBar mSeekBar[] = { null, null, null, null, null, null, null, null, null, null, null, null };
   private TextView mElapsedDuration[] = { null, null, null, null, null, null, null, null, null, null, null, null };
   private TextView mTotalDuration[] = { null, null, null, null, null, null, null, null, null, null, null, null };
   private ImageView[] mCallIconOverlay = { null, null, null, null, null, null, null, null, null, null, null, null };
   /**
    * True only after play/pause is pressed while audio is playing. It tells
    * playOrPauseSelectedVoiceMail to resume the existing player instead of loading the row again.
    */
   private boolean isVoiceMailPaused = false;
   /**
    * Marks that the current swipe gesture has already cleared the selection, so onSwipeMove does
    * that work once per gesture.
    */
   private boolean mSwipeStarted = false;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Restores the page saved by an earlier instance, before super.onCreate runs.
      setCurrentPageNum(mLastAccessedPage);
      super.onCreate(savedInstanceState);
      Log.d(TAG, "onCreate()");
      mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      IntentFilter smsIntentFilter = new IntentFilter();
      smsIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
      // An incoming SMS pauses playback through mSmsReceiver. Both receivers registered here are
      // unregistered in onDestroy.
      registerReceiver(mSmsReceiver, smsIntentFilter);
      IntentFilter BluetoothIntentFilter = new IntentFilter();
      BluetoothIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
      registerReceiver(mBluetoothReceiver, BluetoothIntentFilter);

      // Built in onCreate on the main thread. ProgressBarUpdater runs on the Timer thread and only
      // posts here, so the seek bar and text views are updated on the main thread.
      mHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            switch (msg.what) {
               case UPDATE_PROGRESS_MSG:
                  int progress = 0;
                  // Without a player the progress shown is 0.
                  if (mMediaPlayer != null) {
                     progress = mMediaPlayer.getCurrentPosition();
                  }
                  displayProgress(progress);
                  break;
               case UPDATE_CURSOR:
                  // Sent by sendBroadcastToVM 100 ms after the heard broadcast, so the re-query
                  // runs after the broadcast has gone out.
                  initCursorAndContactInfo();
                  break;
               default:
                  break;
            }
            super.handleMessage(msg);
         }
      };
   }

   @Override
   public void onResume() {
      Log.d(TAG, "onResume()");
      super.onResume();
      mDefaultImageResId = R.drawable.ic_no_contact;
      updatePlayAllButton();
      setTitleText(R.string.voicemail);
      if (mInitState == 2) {
         updateControlButtons();
         updateBackground();
      }
   }

   @Override
   protected void onPause() {
      Log.d(TAG, "onPause called");
      super.onPause();
      // Audio stops when the screen leaves the foreground. updateSelectedPosition(-1) hides the
      // progress row of the old slot before the selection is cleared.
      if (isVoiceMailPlaying()) {
         pausePlayBack();
      }
      updateSelectedPosition(-1);
   }

   @Override
   public void onDestroy() {
      // The page is read before super.onDestroy runs.
      saveLastAccessedPage();
      super.onDestroy();
      Log.d(TAG, "onDestroy()");
      if (isVoiceMailPlaying()) {
         pausePlayBack();
      }
      resumeMusicIfRequired();
      unregisterReceiver(mSmsReceiver);
      unregisterReceiver(mBluetoothReceiver);
      // A pending re-query is dropped so it cannot reopen a cursor after the one below is closed.
      mHandler.removeMessages(UPDATE_CURSOR);
      if (mCursor_new != null) {
         mCursor_new.close();
         mCursor_new = null;
      }
      // Speaker and SCO routing are reset only when no call is active and music is not playing, so
      // those keep their audio route.
      if (!SmartCarDockCallUtil.isCallActive(getApplicationContext()) && !mMusicUtils.isPlaying()
            && mAudioManager != null) {
         mAudioManager.setSpeakerphoneOn(false);
         mAudioManager.stopBluetoothSco();
         mAudioManager.setBluetoothScoOn(false);
      }
      if (mAudioManager != null) {
         // Releases the transient focus taken in playOrPauseSelectedVoiceMail. Both calls use a
         // null listener.
         mAudioManager.abandonAudioFocus(null);
         mAudioManager = null;
      }
      Log.d(TAG, "release image views for contactImage");
      // Clears all twelve slots of the three panels.
      resetPanelTabs(0, 12);
      if (mTimer != null) {
         mTimer.cancel();
         mTimer = null;
      }
   }

   private void saveLastAccessedPage() {
      mLastAccessedPage = getCurrentPageNum();
   }

   @Override
   public LinearLayout getLayout() {

      return (LinearLayout) getLayoutInflater().inflate(R.layout.sm_left_voicemail, null);

   }

   @Override
   protected void inflateLayout() {
      Log.d(TAG, "inflateLayout");
      // The play-all button starts with its off image, which matches mPlayAllFlag at 0.
      super.inflateLayout();
      mPrevButton = (ImageButton) findViewById(R.id.voicemail_controlbtn_prev);
      mPlayPauseButton = (ImageButton) findViewById(R.id.voicemail_controlbtn_playpause);
      mNextButton = (ImageButton) findViewById(R.id.voicemail_controlbtn_next);
      mPrevButton.setOnClickListener(this);
      mPlayPauseButton.setOnClickListener(this);
      mNextButton.setOnClickListener(this);
      mPlayAllButton = (ImageButton) findViewById(R.id.playallbutton);
      mPlayAllButton.setOnClickListener(this);
      mPlayAllButton.setImageResource(R.drawable.ic_vm_playall_off);
   }

   @Override
   protected LinearLayout inflateLayoutPanel(int panelNum) {
      Log.d(TAG, "inflateLayoutPanel, panelNum = " + panelNum);
      LinearLayout ll = super.inflateLayoutPanel(panelNum);
      // Panel 0 fills slots 0 to 3, panel 1 fills 4 to 7 and panel 2 fills 8 to 11, so panelNum
      // must be 0 to 2.
      int panelBase = panelNum * 4;

      mSeekBar[panelBase + 0] = (SeekBar) ll.findViewById(R.id.Left_seekbar);
      mSeekBar[panelBase + 1] = (SeekBar) ll.findViewById(R.id.MidLeft_seekbar);
      mSeekBar[panelBase + 2] = (SeekBar) ll.findViewById(R.id.MidRight_seekbar);
      mSeekBar[panelBase + 3] = (SeekBar) ll.findViewById(R.id.Right_seekbar);

      mElapsedDuration[panelBase + 0] = (TextView) ll.findViewById(R.id.Left_elapsedtime);
      mTotalDuration[panelBase + 0] = (TextView) ll.findViewById(R.id.Left_totaltime);
      mElapsedDuration[panelBase + 1] = (TextView) ll.findViewById(R.id.MidLeft_elapsedtime);
      mTotalDuration[panelBase + 1] = (TextView) ll.findViewById(R.id.MidLeft_totaltime);
      mElapsedDuration[panelBase + 2] = (TextView) ll.findViewById(R.id.MidRight_elapsedtime);
      mTotalDuration[panelBase + 2] = (TextView) ll.findViewById(R.id.MidRight_totaltime);
      mElapsedDuration[panelBase + 3] = (TextView) ll.findViewById(R.id.Right_elapsedtime);
      mTotalDuration[panelBase + 3] = (TextView) ll.findViewById(R.id.Right_totaltime);

      mCallIconOverlay[panelBase + 0] = (ImageView) ll.findViewById(R.id.Left_callicon_image);
      mCallIconOverlay[panelBase + 1] = (ImageView) ll.findViewById(R.id.MidLeft_callicon_image);
      mCallIconOverlay[panelBase + 2] = (ImageView) ll.findViewById(R.id.MidRight_callicon_image);
      mCallIconOverlay[panelBase + 3] = (ImageView) ll.findViewById(R.id.Right_callicon_image);

      // A tap on a call icon reaches onClick, which dials the number of the selected row.
      mCallIconOverlay[panelBase + 0].setOnClickListener(this);
      mCallIconOverlay[panelBase + 1].setOnClickListener(this);
      mCallIconOverlay[panelBase + 2].setOnClickListener(this);
      mCallIconOverlay[panelBase + 3].setOnClickListener(this);

      mStatusIcon[panelBase + 0] = (ImageView) ll.findViewById(R.id.Left_statusicon);
      mStatusIcon[panelBase + 1] = (ImageView) ll.findViewById(R.id.MidLeft_statusicon);
      mStatusIcon[panelBase + 2] = (ImageView) ll.findViewById(R.id.MidRight_statusicon);
      mStatusIcon[panelBase + 3] = (ImageView) ll.findViewById(R.id.Right_statusicon);

      return ll;
   }

   @Override
   protected void updateUi() {
      super.updateUi();
      updateControlButtons();
      updateBackground();
   }

   @Override
   protected void refershLayoutTitle() {
      Log.d(TAG, "refershLayoutTitle() start.");
      super.refershLayoutTitle();
      updatePlayAllButton();
   }

   @Override
   public void initCursorAndContactInfo() {
      final Uri CONTENT_URI_VM = Uri.parse("content://com.motorola.vvm.provider/vvm_msgs");
      String columns_voicemail[] = new String[] { "vvm_callerid", "vvm_recvtime", "vvm_duration", "vvm_data",
            "vvm_mid", "vvm_type", "vvm_time", "vvm_heard", };
      try {
         // Newest message first. Deleted rows and rows without a media path are left out, so
         // column 3 is normally set when playOrPauseSelectedVoiceMail reads it.
         final String orderBy = "vvm_time DESC";
         String selection = "vvm_deleted != 1 and vvm_data is not null";
         // A re-query after a voicemail is heard closes the cursor it replaces.
         if (mCursor_new != null)
            mCursor_new.close();
         mCursor_new = getContentResolver().query(CONTENT_URI_VM, columns_voicemail, selection, null, orderBy);
         String number;
         if (mCursor_new != null) {
            mCursor_new.moveToFirst();
            // Paging bounds in fillPanel, onClick and the move methods all rely on this count.
            mTotalNum = mCursor_new.getCount();
            Log.d(TAG, "mTotalNum = " + mTotalNum);
            // Stores contact details for each caller number. The loop stops early if the activity
            // is finishing and leaves the cursor past its rows; fillPanel repositions it before
            // reading.
            for (int i = 0; i < mTotalNum && !isFinishing(); ++i) {
               number = mCursor_new.getString(0);
               storeContactDetailsIfUnavailable(number);
               Log.d(TAG, "number = " + number);
               Log.d(TAG, "VVM_RECVTIME = " + mCursor_new.getString(1));
               Log.d(TAG, "VVM_TIME = " + mCursor_new.getString(6));
               mCursor_new.moveToNext();
            }
         }
      } catch (Exception e) {
         // A failed query leaves mCursor_new null, so the next fillPanel clears every slot.
         Log.e(TAG, "Exception while reading CallLogs" + e + e.getMessage());
         if (mCursor_new != null)
            mCursor_new.close();
         mCursor_new = null;
      }
   }

   @Override
   public void fillPanel(int panelNumToFill, int whichPageToFill) {
      Log.d(TAG, "fillPanel. panelNumToFill = " + panelNumToFill + ", whichPageToFill = " + whichPageToFill + ", mPage="
            + mPage);
      int panelStartIndex = panelNumToFill * 4;
      // With no voicemails, all twelve slots are cleared whichever panel was asked for.
      if (mCursor_new == null || mCursor_new.getCount() == 0) {
         Log.d(TAG, "Cursor is null or empty");
         resetPanelTabs(0, 12);
         return;
      }
      // A page that starts past the last row has nothing to show.
      if (whichPageToFill < 0 || whichPageToFill * 4 > mTotalNum) {
         Log.d(TAG, "Nothing to do. whichPageToFill = " + whichPageToFill + ", mTotalNum =" + mTotalNum);
         return;
      }
      int numInCurPage;
      // Only the last page can be partial. With mTotalNum 10, page 2 needs 12 rows, so
      // numInCurPage is 10 % 4 = 2 and slots base+2 and base+3 are cleared below.
      if (mTotalNum >= whichPageToFill * 4 + 4) {
         numInCurPage = 4;
      } else {
         numInCurPage = mTotalNum % 4;
      }
      Log.d(TAG, "fillPanel");
      // Moves to the first row of the page. The loop then reads one row per slot in cursor order.
      mCursor_new.moveToPosition(whichPageToFill * 4);
      int isHeared;
      String number, datetime = null, vmid;
      long timemillis;
      for (int i = panelStartIndex; i < panelStartIndex + numInCurPage; ++i) {
         number = mCursor_new.getString(0);
         timemillis = mCursor_new.getLong(6);
         vmid = mCursor_new.getString(4);
         isHeared = mCursor_new.getInt(7);
         Log.d(TAG, "isHeardFlag = " + isHeared);
         // A heard flag of 0 shows the unheard icon. Any other value hides it and records the id.
         if (isHeared == 0) {
            mStatusIcon[i].setVisibility(View.VISIBLE);
            Log.d(TAG, "Status icon set to visible");

         } else {
            Log.d(TAG, "Status icon set to INvisible");
            mStatusIcon[i].setVisibility(View.INVISIBLE);
            if (!mHearedList.contains(vmid))
               mHearedList.add(vmid);
         }

         try {
            // geRelativeTime returns null for a timestamp that does not parse.
            datetime = geRelativeTime(this, timemillis);
         } catch (Throwable e) {
            Log.d(TAG, "Exception in getLongDateTime = " + e.getMessage());
         }
         Log.d(TAG, "hj: datetime=" + datetime);
         // The number is formatted for display before it goes to the slot.
         updatePanelTab(i, datetime, PhoneNumberUtils.formatNumber(number));
         mCursor_new.moveToNext();
      }
      // Clears the slots of a partial page that have no row.
      if (numInCurPage < 4) {
         resetPanelTabs(panelStartIndex + numInCurPage, panelStartIndex + 4);
      }
   }

   @Override
   protected void resetPanelTabs(int start, int end) {
      for (int i = start; i < end; ++i) {
         // The unheard icons are hidden here before the base class resets the rest of the slot.
         mStatusIcon[i].setVisibility(View.INVISIBLE);
      }
      super.resetPanelTabs(start, end);
   }

   /**
    * Releases a player on a background thread, so the release call does not run on the main
    * thread.
    */
   private class releaseMediaPlayer extends AsyncTask<Void, Void, Void> {

      MediaPlayer mediaPlayer;

      public releaseMediaPlayer(MediaPlayer mp) {
         mediaPlayer = mp;
      }

      @Override
      protected Void doInBackground(Void... params) {
         Log.d(TAG, "releaseMediaPlayer - doInBackground called");
         if (mediaPlayer != null) {
            Log.d(TAG, "doInBackground - mMediaPlayer.release()");
            mediaPlayer.release();
         }

         return null;
      }

      @Override
      protected void onPostExecute(Void v) {
         Log.d(TAG, "releaseMediaPlayer - onPostExecute called");
         mediaPlayer = null;
      }
   }

   /**
    * The field is nulled at once, so isVoiceMailPlaying and the next initMediaPlayer no longer see
    * this player while it is being released.
    */
   private void stopAndDestroyPlayer() {
      Log.d(TAG, "stopAndDestroyPlayer. mMediaPlayer = " + mMediaPlayer);
      if (mMediaPlayer != null) {
         if (mMediaPlayer.isPlaying())
            mMediaPlayer.stop();
         new releaseMediaPlayer(mMediaPlayer).execute();
         mMediaPlayer = null;
      }
   }

   /**
    * Returns false when the path is null or when prepare fails twice. On success the seek bar and
    * both time labels of the selected slot are set.
    */
   private boolean initMediaPlayer(String curmediaPath) {
      boolean success = false;
      Log.v(TAG, "INIT MEDIA PLAYER , curmediaPath =" + curmediaPath);
      if (curmediaPath == null) {
         Log.d(TAG, "initMediaPlayer, curmediaPath = null");
         return success;
      }
      // Any earlier player is stopped and released before a new one replaces it.
      stopAndDestroyPlayer();
      mMediaPlayer = new MediaPlayer();
      if (mMediaPlayer != null) {
         // When a message ends, it is marked heard, the buttons are refreshed, the speaker is
         // turned off and the player is destroyed. With play-all on, playback then moves to the
         // next voicemail.
         mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
               try {
                  Log.d(TAG, "*****Current voicemail is done playing");
                  // Completion counts as a full listen. It uses mSelectedScreenPos to find the
                  // row, so the selection must still point at the playing slot.
                  markAsHeardIfPossible(true);
                  updateControlButtons();
               } catch (Exception e) {
                  Log.e(TAG, e + e.getMessage());
               }

               mAudioManager.setSpeakerphoneOn(false);
               mMediaPlayer.reset();
               stopAndDestroyPlayer();
               Log.d(TAG, "hj: onCompletion(). stop mMediaPlayer totally.");
               if (mPlayAllFlag == 1) {
                  // moveToNextVoiceMail reads the selection that the finished message left in
                  // place.
                  moveToNextVoiceMail();
               }

            }
         });
         try {
            mMediaPlayer.setDataSource(curmediaPath);

            // With no A2DP and no active call, audio goes to a Bluetooth SCO link on the
            // voice-call stream when one can be used off call. Otherwise it plays on the music
            // stream.
            if (!mAudioManager.isBluetoothA2dpOn() && !SmartCarDockCallUtil.isCallActive(SmartCarDockVoiceMailActivity.this)) {
               if (SmartCarDockBluetoothReceiver.isBluetoothOn() && !mAudioManager.isBluetoothA2dpOn()
                     && mAudioManager.isBluetoothScoAvailableOffCall()) {
                  Log.d(TAG, "SCO is on. Stopping and then setting stream to voice_call");
                  // SCO is stopped before the stream type is set and then started again, so the
                  // link is set up again for the voice-call stream.
                  mAudioManager.stopBluetoothSco();
                  mAudioManager.setBluetoothScoOn(false);
                  mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                  mAudioManager.startBluetoothSco();
                  mAudioManager.setBluetoothScoOn(true);
               } else {
                  Log.d(TAG, "setting stream type to STREAM_MUSIC");
                  mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
               }
            } else {
               Log.d(TAG, "A2dp is ON. setAudioStreamType = stream_music");
               mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // A synchronous prepare. The duration read below is valid only after it returns.
            mMediaPlayer.prepare();

         } catch (Exception ex) {
            ex.printStackTrace();
            // One retry with a reset player and the same routing choice. A second failure is
            // handled in the inner catch.
            try {
               mMediaPlayer.reset();
               mMediaPlayer.setDataSource(curmediaPath);
               if (!mAudioManager.isBluetoothA2dpOn()
                     && !SmartCarDockCallUtil.isCallActive(SmartCarDockVoiceMailActivity.this)) {
                  if (SmartCarDockBluetoothReceiver.isBluetoothOn() && !mAudioManager.isBluetoothA2dpOn()
                        && mAudioManager.isBluetoothScoAvailableOffCall()) {
                     Log.d(TAG, "SCO is on. Stopping and then setting stream to voice_call");
                     mAudioManager.stopBluetoothSco();
                     mAudioManager.setBluetoothScoOn(false);
                     mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                     mAudioManager.startBluetoothSco();
                     mAudioManager.setBluetoothScoOn(true);
                  } else {
                     Log.d(TAG, "setting stream type to STREAM_MUSIC");
                     mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                  }
               } else {
                  Log.d(TAG, "A2dp is ON. setAudioStreamType = stream_music");
                  mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
               }

               mMediaPlayer.prepare();
            } catch (Exception e) {
               Log.e(TAG, "Exception in Media Player.Prepare()" + e.getMessage());
               // After two failed prepares the play button is disabled and shown inactive, and the
               // caller gets false.
               mPlayPauseButton.setEnabled(false);
               mPlayPauseButton.setImageResource(R.drawable.ic_voicemail_play_inactive);
               return success;
            }
         }
         int duration = mMediaPlayer.getDuration();
         // With mPage 0 and slot 2, the index is ((0 + 1) % 3) * 4 + 2 = 6, a slot in panel 1. The
         // same formula is used in displayProgress and in the show and hide methods.
         int index = ((mPage + 1) % 3) * 4 + mSelectedScreenPos;
         mSeekBar[index].setMax(duration);
         displayProgress(0);
         mTotalDuration[index].setText(millisToMinSecStr_player(duration));
         mElapsedDuration[index].setText(millisToMinSecStr_player(mMediaPlayer.getCurrentPosition()));
         success = true;
      }
      return success;
   }

   @Override
   public void onClick(View v) {
      int id = v.getId();
      v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      // Any click other than play/pause clears the paused state, so the next play loads the
      // selected row afresh.
      if (id != R.id.voicemail_controlbtn_playpause)
         isVoiceMailPaused = false;
      switch (id) {
         case R.id.Left_imagebutton:
         case R.id.Left_imageview:
            Log.d(TAG, "Clicked contact 0");
            // The tap is ignored when the slot is past the last row. With mTotalNum 5 on page 1,
            // only slot 0 (row 4) passes.
            if (mPage * 4 + 0 < mTotalNum) {
               // A tap on a new slot selects it and pauses the old one. A tap on the already
               // selected slot just toggles its playback.
               if (mSelectedScreenPos != 0) {
                  updateSelectedPosition(0);
               }
               playOrPauseSelectedVoiceMail();
            }
            break;
         case R.id.MidLeft_imagebutton:
         case R.id.MidLeft_imageview:
            Log.d(TAG, "Clicked contact 1");
            if (mPage * 4 + 1 < mTotalNum) {
               if (mSelectedScreenPos != 1) {
                  updateSelectedPosition(1);
               }
               playOrPauseSelectedVoiceMail();
            }
            break;
         case R.id.MidRight_imagebutton:
         case R.id.MidRight_imageview:
            Log.d(TAG, "Clicked contact 2");
            if (mPage * 4 + 2 < mTotalNum) {
               if (mSelectedScreenPos != 2) {
                  updateSelectedPosition(2);
               }
               playOrPauseSelectedVoiceMail();
            }
            break;
         case R.id.Right_imagebutton:

         case R.id.Right_imageview:
            Log.d(TAG, "Clicked contact 3");
            if (mPage * 4 + 3 < mTotalNum) {
               if (mSelectedScreenPos != 3) {
                  updateSelectedPosition(3);
               }
               playOrPauseSelectedVoiceMail();
            }
            break;
         case R.id.BottomLayout:
         case R.id.callorplay_icon:
         case R.id.callorplay_title_lyt:
            Log.d(TAG, "Clicked music call status bar");
            // The status bar opens the call screen during a call; otherwise it opens music when
            // mMusicUtils allows it.
            if (SmartCarDockCallUtil.isCallActive(getApplicationContext())) {
               SmartCarDockCallUtil.showCallScreen(this);
            } else if (mMusicUtils.updateAllowed()) {
               Log.d(TAG, "Launching music activity");
               mMusicUtils.launchCurrentlyPlayingMusicActivity(this);
            }
            break;
         case R.id.voicemail_controlbtn_prev:
            Log.d(TAG, "Prev Button clicked");
            moveToPreviousVoiceMail();
            break;
         case R.id.voicemail_controlbtn_playpause:
            Log.d(TAG, "PlayPause Button clicked isVoiceMailPaused" + isVoiceMailPaused);
            // Marked paused before the toggle, so the next press resumes this player instead of
            // reloading it.
            if (isVoiceMailPlaying())
               isVoiceMailPaused = true;
            playOrPauseSelectedVoiceMail();
            break;
         case R.id.voicemail_controlbtn_next:
            Log.d(TAG, "Next Button clicked");
            moveToNextVoiceMail();
            break;
         case R.id.LeftArrowbutton:
            Log.d(TAG, "Clicked Left Arrow");
            if (isVoiceMailPlaying())
               pausePlayBack();
            // The progress row is hidden while mSelectedScreenPos still names the slot, and only
            // then is the selection cleared.
            hideProgressBarIfAny();
            mSelectedScreenPos = -1;
            prevButtonAnimationAndFillPanels();
            // The page does not go below 0.
            if (mPage > 0) {
               --mPage;
            } else {
               mPage = 0;
            }
            updateArrows();
            updateBackground();
            updateControlButtons();
            break;
         case R.id.RightArrowbutton:
            Log.d(TAG, "Clicked Right Arrow");
            if (isVoiceMailPlaying())
               pausePlayBack();
            hideProgressBarIfAny();
            mSelectedScreenPos = -1;
            nextButtonAnimationAndFillPanels();
            // mPage moves forward when rows follow this page. Otherwise it is set to mTotalNum /
            // 4: with 10 rows on page 2 it stays 2.
            if (mTotalNum > mPage * 4 + 4) {
               ++mPage;
            } else {
               mPage = mTotalNum / 4;
            }
            updateArrows();
            updateBackground();
            updateControlButtons();
            break;
         case R.id.playallbutton:
            Log.d(TAG, "Play all button pressed");
            togglePlayAllButton();
            break;
         case R.id.Left_callicon_image:
         case R.id.MidLeft_callicon_image:
         case R.id.MidRight_callicon_image:
         case R.id.Right_callicon_image:
            Log.d(TAG, "Callicon image clicked. selected pos = " + mSelectedScreenPos);
            // Playback is paused before the call so the call gets the audio.
            if (isVoiceMailPlaying())
               pausePlayBack();
            callSelectedContact();
            break;
         case R.id.back_button:
            Log.d(TAG, "Backbutton pressed");
            if (isVoiceMailPlaying())
               pausePlayBack();
            // Playback is paused before finish so the message is marked heard if enough of it was
            // played.
            finish();
            break;
         default:
            Log.d(TAG, "Something wrong clicked");
            super.onClick(v);
            break;
      }
   }

   /**
    * The order matters: the old slot is paused and hidden while mSelectedScreenPos still points at
    * it, then the new slot's progress row is shown.
    */
   private void updateSelectedPosition(int position) {
      if (isVoiceMailPlaying())
         pausePlayBack();
      hideProgressBarIfAny();
      setSelectedPosition(position);
      showProgressBarIfAny();
      updateBackground();
      updateControlButtons();
   }

   private void setSelectedPosition(int position) {
      Log.d(TAG, "setSelectedPosition to " + position);
      mSelectedScreenPos = position;
   }

   private void callSelectedContact() {
      Log.d(TAG, "callSelectedContact called");
      // Row index = page * 4 + slot. The cursor check guards against a row past the end.
      int newpos = mPage * 4 + mSelectedScreenPos;
      if (mCursor_new == null || newpos >= mCursor_new.getCount()) {
         Log.d(TAG, "Cannot find the contact. cursor is null");
      } else {
         // Music is paused before dialing.
         pauseMusicIfPlaying();
         mCursor_new.moveToPosition(newpos);
         String number = mCursor_new.getString(0);
         initiateCall(number);
      }
   }

   private void playOrPauseSelectedVoiceMail() {
      // A toast tells the user when no slot is selected.
      if (mSelectedScreenPos == -1) {
         Log.d(TAG, "No voicemail selected to play/pause");
         Toast.makeText(getApplicationContext(), "No voicemail selected to play or pause", Toast.LENGTH_SHORT).show();
         return;
      }
      if (mCursor_new == null)
         return;
      if (isVoiceMailPlaying()) {
         pausePlayBack();
      } else {
         // a paused player is resumed as is; otherwise the selected voicemail is loaded first
         if (!isVoiceMailPaused) {
            // Loads the media path of the selected row from column 3.
            int curPos = mPage * 4 + mSelectedScreenPos;
            mCursor_new.moveToPosition(curPos);
            String mediapath = mCursor_new.getString(3);
            Log.d(TAG, "PlayOrPause. position =" + mSelectedScreenPos + "mediapath=" + mediapath);
            if (mediapath == null) {
               Log.d(TAG, "Clicked where the mediapath is null");
               return;
            }
            if (mAudioManager != null) {
               // Transient focus is requested on the music stream before the player is built.
               // onDestroy gives it up.
               mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

            // initMediaPlayer has already updated the button on failure, so this just returns.
            if (!initMediaPlayer(mediapath))
               return;
         }
         isVoiceMailPaused = false;
         startPlayBack();
      }
   }

   private void moveToNextVoiceMail() {
      if (mSelectedScreenPos == -1) {
         Log.d(TAG, "Cannot move to next voicemail. no voicemail currently selected");
      } else {
         // Steps one slot forward. On slot 3 this gives 4, which means the next page.
         int newpos = mSelectedScreenPos + 1;
         // At the last row nothing happens. With play-all on, a toast says the list has ended.
         if (mPage * 4 + newpos >= mTotalNum && mPlayAllFlag != 1) {
            Log.d(TAG, "Currently at last voicemail. can't move to next voicemail");
         } else if (mPage * 4 + newpos >= mTotalNum && mPlayAllFlag == 1) {
            Log.d(TAG, "need to rollover, doing nothing now ****");
            Toast.makeText(SmartCarDockVoiceMailActivity.this, R.string.voicemail_end, Toast.LENGTH_SHORT).show();
         } else {

            if (isVoiceMailPlaying())
               playOrPauseSelectedVoiceMail();
            hideProgressBarIfAny();
            updateBackground(-1);
            // Slot 4 becomes slot 0 of the next page. Playback of that slot starts in the
            // animation-end callback below.
            if (newpos >= 4) {
               Log.d(TAG, "Going to next page of voicemails");
               nextButtonAnimationAndFillPanels();
               ++mPage;
               setSelectedPosition(newpos % 4);
               updateControlButtons();
               updateArrows();
            } else {
               // On the same page, the new slot is selected and played at once.
               updateSelectedPosition(newpos);
               playOrPauseSelectedVoiceMail();
            }
         }
      }
   }

   @Override
   protected void postRightInAnimationEnd() {
      showProgressBarIfAny();
      updateBackground();
      if (!isVoiceMailPlaying() && mSelectedScreenPos != -1) {
         playOrPauseSelectedVoiceMail();
      }
   }

   @Override
   protected void postLeftInAnimationEnd() {
      showProgressBarIfAny();
      updateBackground();
      if (!isVoiceMailPlaying() && mSelectedScreenPos != -1) {
         playOrPauseSelectedVoiceMail();
      }
   }

   private void moveToPreviousVoiceMail() {
      if (mSelectedScreenPos == -1) {
         Log.d(TAG, "Cannot move to next voicemail. no voicemail currently selected");
      } else {
         int newpos = mSelectedScreenPos - 1;
         // The move stops at row 0, the first voicemail.
         if (mPage * 4 + newpos < 0) {
            Log.d(TAG, "Currently at first voicemail. can't move to previous voicemail");
         } else {
            if (isVoiceMailPlaying())
               playOrPauseSelectedVoiceMail();
            hideProgressBarIfAny();
            updateBackground(-1);
            if (newpos < 0) {
               Log.d(TAG, "Going to previous page of voicemails");
               prevButtonAnimationAndFillPanels();
               --mPage;
               // newpos is -1 here, and in Java -1 % 4 is -1, so the new slot is -1 + 4 = 3, the
               // last slot of the previous page.
               setSelectedPosition(newpos % 4 + 4);
               updateControlButtons();
               updateArrows();
            } else {
               updateSelectedPosition(newpos);
               playOrPauseSelectedVoiceMail();
            }
         }
      }
   }

   private boolean isVoiceMailPlaying() {
      // With no player, nothing counts as playing.
      return (mMediaPlayer != null) ? mMediaPlayer.isPlaying() : false;
   }

   private boolean canBeStarted() {
      // True only when a player exists and is not already playing.
      return ((mMediaPlayer != null) && !isVoiceMailPlaying());
   }

   private void pauseMusicIfPlaying() {
      if (mMusicUtils.isPlaying()) {
         mMusicUtils.startMusicService();
         // The static flag records that voicemail paused the music, and resumeMusicIfRequired
         // reads it.
         mMusicPausedByVM = true;
         updateMusicCallStatus();
      }
   }

   private void resumeMusicIfRequired() {
      // Music resumes only when voicemail paused it and no call is active or ringing.
      if (mMusicPausedByVM && !SmartCarDockCallUtil.isCallActive(getApplicationContext())
            && !SmartCarDockCallUtil.isCallRinging(getApplicationContext())) {
         Log.d(TAG, "resumeMusicIfRequired(). resuming music");
         mMusicUtils.startMusicService();
         mMusicPausedByVM = false;
         updateMusicCallStatus();
      } else {
         Log.d(TAG, "resumeMusicIfRequired(). NOT resuming music");
      }
   }

   private void setAudioSetting() {
   }

   public void setLoud() {
      Log.d(TAG, "setLoud");

      // Normal mode with the speakerphone on. startPlaybackNow calls this before each start, and
      // the Bluetooth receiver calls it when the headset disconnects during playback.
      mAudioManager.setMode(AudioManager.MODE_NORMAL);
      mAudioManager.setSpeakerphoneOn(true);
   }

   public void setVoumeState(Context context, int aLevel) {
      // Stores the level under PREF_KEY_VOLUME in the private voicemail preferences.
      SharedPreferences.Editor pref = getSharedPreferences(DOCK_PREFERENCE, MODE_PRIVATE).edit();
      pref.putInt(PREF_KEY_VOLUME, aLevel);
      pref.apply();
   }

   public int getVoumeState(Context context) {
      SharedPreferences pref = getSharedPreferences(DOCK_PREFERENCE, MODE_PRIVATE);
      // With no stored level, the current voice-call stream volume is returned.
      return pref.getInt(PREF_KEY_VOLUME, mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
   }

   /**
    * Synchronized on the activity, the same lock pausePlayBack holds while it cancels and clears
    * mProgressUpdater.
    */
   private synchronized void startPlaybackNow() {
      try {
         // The check throws and catches at once, so it only logs; the null check below decides
         // whether playback starts.
         if (!canBeStarted())
            throw new RuntimeException("player does not exist or already playing");
      } catch (RuntimeException playerException) {
         playerException.printStackTrace();
         Log.e(TAG, "Exception in Media Player.Prepare()");

      }
      if (mMediaPlayer != null) {
         setLoud();
         mMediaPlayer.start();

         // Any earlier updater is cancelled so only one task posts progress messages.
         if (mProgressUpdater != null) {
            Log.d(TAG, "startPlaybackNow -- cancel ProgressBarUpdater()");
            mProgressUpdater.cancel();
            mProgressUpdater = null;
         }
         Log.d(TAG, "startPlaybackNow -- new ProgressBarUpdater()");
         mProgressUpdater = new ProgressBarUpdater();

         // The first tick comes after 100 ms and the next ones every 100 ms, each posting
         // UPDATE_PROGRESS_MSG.
         mTimer.schedule(mProgressUpdater, 100, 100);
      }
   }

   private void startPlayBack() {

      // Playback is refused during an active call. The button image is still refreshed so it shows
      // play.
      if (!SmartCarDockCallUtil.isCallActive(getApplicationContext())) {
         try {
            if (!canBeStarted())
               throw new RuntimeException("player does not exist or already playing");
         } catch (RuntimeException playerException) {
            playerException.printStackTrace();
         }
         // Music is paused before voicemail starts so the two do not overlap.
         pauseMusicIfPlaying();
         setAudioSetting();
         startPlaybackNow();
         setPlayPauseButtonImage();
      } else {
         Toast.makeText(SmartCarDockVoiceMailActivity.this,
               "Active call is in progress. Try to play voicemail after the call is over.", Toast.LENGTH_SHORT).show();
         Log.d(TAG, "Call is active. Cannot start voicemail playback");
         setPlayPauseButtonImage();
      }
   }

   private void markAsHeardIfPossible(Boolean completed) {
      // A finished message is always marked heard. A paused one is marked only when past a quarter
      // of its length: with a 40,000 ms message, the position must exceed 10,000 ms.
      if (completed) {
         Log.d(TAG, "markAsHeardIfPossible. voicemail completely played");
         sendBroadcastToVM();
      } else {
         // This branch reads mMediaPlayer, so callers must reach it with a live player.
         Log.d(TAG,
               "Total duration = " + mMediaPlayer.getDuration() + ", current postion = " + mMediaPlayer.getCurrentPosition());
         if (mMediaPlayer.getCurrentPosition() > mMediaPlayer.getDuration() * 0.25) {
            sendBroadcastToVM();
         } else {
            Log.d(TAG, "Voicemail heard less than 25%. Not sufficient to mark as read");
         }
      }
   }

   private void sendBroadcastToVM() {
      // Hides the unheard icon in the slot on screen. The slot must be 0 to 3, since -1 would
      // index the wrong icon.
      int panelBase = ((mPage + 1) % 3) * 4;
      mStatusIcon[mSelectedScreenPos + panelBase].setVisibility(View.INVISIBLE);
      int pos = mPage * 4 + mSelectedScreenPos;
      mCursor_new.moveToPosition(pos);
      // The voicemail id comes from column 4 of the selected row.
      String vmid = mCursor_new.getString(4);
      if (!mHearedList.contains(vmid))
         mHearedList.add(vmid);
      Log.d(TAG, "Voicemail heard at position " + pos + "with id = " + vmid);
      // The broadcast carries the id under the extra "vmid".
      Intent recent = new Intent("com.motorola.vvm.updateheard");
      recent.putExtra("vmid", vmid);
      sendBroadcast(recent);
      // The cursor is queried again 100 ms later so the heard flag shown matches the provider.
      mHandler.sendEmptyMessageDelayed(UPDATE_CURSOR, 100);
   }

   private void pausePlayBack() {
      Log.d(TAG, "pausePlayBack() called");
      // The heard rule runs before the pause, while the position still reflects how much was
      // played.
      markAsHeardIfPossible(false);
      if (isVoiceMailPlaying()) {
         mAudioManager.setSpeakerphoneOn(false);
      }
      if (mMediaPlayer != null && isVoiceMailPlaying()) {
         mMediaPlayer.pause();
         // The same lock as startPlaybackNow, so an updater swap cannot interleave with this
         // cancel.
         synchronized (this) {
            Log.d(TAG, "pausePlayBack -- cancel ProgressBarUpdater()");
            mProgressUpdater.cancel();
            mProgressUpdater = null;
         }
         setPlayPauseButtonImage();
      }
   }

   private void setPlayPauseButtonImage() {
      if (mSelectedScreenPos != -1) {
         // The day-mode flag is refreshed before the icon is chosen.
         mIsDayMode = mSettingUtil.checkCarDockDayMode();
         if (isVoiceMailPlaying()) {
            Log.d(TAG, "VM playing, Setting PlayPause button to pause");
            mPlayPauseButton.setImageResource(R.drawable.sm_land_vm_icon_pause);
         } else {
            Log.d(TAG, "VM not playing, Setting PlayPause button to play");
            mPlayPauseButton.setImageResource(R.drawable.sm_land_vm_icon_play);
         }
      } else {
         mPlayPauseButton.setImageResource(R.drawable.ic_voicemail_play_inactive);
      }
   }

   private void updateControlButtons() {
      Log.d(TAG, "updateControlButtons");
      if (mSelectedScreenPos == -1) {
         mNextButton.setClickable(false);
         mNextButton.setImageResource(R.drawable.ic_voicemail_forward_inactive);
         mPrevButton.setClickable(false);
         mPrevButton.setImageResource(R.drawable.ic_voicemail_back_inactive);
         mPlayPauseButton.setClickable(false);
         mPlayPauseButton.setImageResource(R.drawable.ic_voicemail_play_inactive);
      } else {
         mIsDayMode = mSettingUtil.checkCarDockDayMode();
         // Next is enabled below the last row and previous above row 0. With 5 rows, page 1 slot 0
         // gives curPos 4: next is off and previous is on.
         int curPos = mPage * 4 + mSelectedScreenPos;
         Log.d(TAG, "curPos = " + curPos + ", mTotalNum = " + mTotalNum);
         if (curPos < mTotalNum - 1) {
            mNextButton.setClickable(true);
            mNextButton.setImageResource(R.drawable.sm_land_vm_icon_skipfwd);
         } else {
            mNextButton.setClickable(false);
            mNextButton.setImageResource(R.drawable.ic_voicemail_forward_inactive);
         }
         if (curPos > 0) {
            mPrevButton.setClickable(true);
            mPrevButton.setImageResource(R.drawable.sm_land_vm_icon_skipback);
         } else {
            mPrevButton.setClickable(false);
            mPrevButton.setImageResource(R.drawable.ic_voicemail_back_inactive);
         }
         mPlayPauseButton.setClickable(true);
         if (isVoiceMailPlaying()) {
            mPlayPauseButton.setImageResource(R.drawable.sm_land_vm_icon_pause);
         } else {
            mPlayPauseButton.setImageResource(R.drawable.sm_land_vm_icon_play);
         }
      }
   }

   /**
    * Formats the stored timestamp as a span relative to now, at minute resolution, with
    * abbreviated units and months and with the year shown. It returns null when the timestamp does
    * not parse.
    */
   public String geRelativeTime(Context inst, long date_time) throws Throwable {
      Log.d(TAG, "geRelativeTime, input timestamp = " + date_time);
      Date datetime = null;
      try {
         datetime = getDateTimeObject(date_time);
      } catch (Exception e) {
         Log.d(TAG, "Exception in getDateTimeObject = " + e.getMessage());
         return null;
      }
      final int flags = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR;
      String formatted = (String) DateUtils.getRelativeTimeSpanString(datetime.getTime(), System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS, flags);
      Log.d(TAG, "formatting date " + datetime + " to relative date=" + formatted);
      return formatted;

   }

   @Override
   public String getLongDateTime(Context inst, long date_time) throws Throwable {
      Log.d(TAG, "getLongDateTime, input timestamp = " + date_time);
      Date datetime = null;
      try {
         datetime = getDateTimeObject(date_time);
      } catch (Exception e) {
         Log.d(TAG, "Exception in getDateTimeObject = " + e.getMessage());
         return null;
      }
      Calendar msgTimeDate = Calendar.getInstance();
      msgTimeDate.setTime(datetime);
      String date = DateFormat.getDateFormat(this.getApplicationContext()).format(datetime);
      String time = DateFormat.getTimeFormat(this.getApplicationContext()).format(datetime);
      String locale_Date = time + "\n" + date;
      Log.d(TAG, "after formatting, locale_Date = " + locale_Date);
      return locale_Date;

   }

   /**
    * The stored value is not epoch milliseconds. Its decimal digits are parsed as yyyyMMddHHmmss
    * in UTC.
    */
   public Date getDateTimeObject(long time_stamp) throws ParseException {
      String s_timestamp = Long.toString(time_stamp);

      SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddHHmmss");
      TimeZone gmtTime = TimeZone.getTimeZone("UTC");
      parser.setTimeZone(gmtTime);

      return parser.parse(s_timestamp);
   }

   /**
    * Only logs the selection and changes no views.
    */
   private void updateBackground() {
      Log.d(TAG, "updateBackground. mSelectedScreenPos = " + mSelectedScreenPos);
   }

   private void updateBackground(int position) {
      Log.d(TAG, "updateBackground for position = " + position + ",current mSelectedScreenPos = " + mSelectedScreenPos);
   }

   /**
    * Runs on the Timer thread and only posts UPDATE_PROGRESS_MSG. The Handler does the view work
    * on the main thread.
    */
   private class ProgressBarUpdater extends TimerTask {

      @Override
      public void run() {
         mHandler.sendEmptyMessage(UPDATE_PROGRESS_MSG);
      }

   }

   protected void displayProgress(int progress) {
      // Without a selection there is no slot to update.
      if (mSelectedScreenPos != -1) {
         int index = ((mPage + 1) % 3) * 4 + mSelectedScreenPos;
         mSeekBar[index].setProgress(progress);
         mElapsedDuration[index].setText(millisToMinSecStr_player(progress));
      }

   }

   public static String millisToMinSecStr_player(int milliSec) {
      // format to min & sec
      int sec = (milliSec % (60 * 1000)) / (1000);
      int min = (milliSec / (60 * 1000));
      return (String.valueOf(min) + ":" + (sec <= 9 ? "0" : "") + String.valueOf(sec));
   }

   private void hideProgressBarIfAny() {
      Log.d(TAG, "hideProgressBarIfAny. mSelectedScreenPos = " + mSelectedScreenPos);
      if (mSelectedScreenPos != -1) {
         int index = ((mPage + 1) % 3) * 4 + mSelectedScreenPos;
         // The date line comes back and the seek bar, times and call icon are hidden in the
         // selected slot.
         mDateTime[index].setVisibility(View.VISIBLE);
         mSeekBar[index].setVisibility(View.INVISIBLE);
         mElapsedDuration[index].setVisibility(View.INVISIBLE);
         mTotalDuration[index].setVisibility(View.INVISIBLE);
         mCallIconOverlay[index].setVisibility(View.INVISIBLE);
      }
   }

   private void showProgressBarIfAny() {
      Log.d(TAG, "showProgressBarIfAny. mSelectedScreenPos" + mSelectedScreenPos);
      if (mSelectedScreenPos != -1) {
         int index = ((mPage + 1) % 3) * 4 + mSelectedScreenPos;
         // The reverse of hideProgressBarIfAny: the date is hidden and the playback controls of
         // the selected slot are shown.
         mDateTime[index].setVisibility(View.INVISIBLE);
         mSeekBar[index].setVisibility(View.VISIBLE);
         mElapsedDuration[index].setVisibility(View.VISIBLE);
         mTotalDuration[index].setVisibility(View.VISIBLE);
         mCallIconOverlay[index].setVisibility(View.VISIBLE);
      }
   }

   @Override
   public void onSwipeCancelled() {
      Log.d(TAG, "onSwipeCancelled called");
      // The flag is cleared so the next gesture clears the selection again.
      mSwipeStarted = false;
      super.onSwipeCancelled();
   }

   @Override
   public void onSwipeCompleted() {
      Log.d(TAG, "onSwipeCompleted called");
      mSwipeStarted = false;
      super.onSwipeCompleted();
   }

   @Override
   public void onSwipeMove(float relativeDelta, int direction) {
      // On the first move of a gesture, playback is paused, the progress row hidden and the
      // selection cleared before the page moves.
      if (!mSwipeStarted) {
         Log.d(TAG, "onSwipeMove called");
         mSwipeStarted = true;
         if (isVoiceMailPlaying()) {
            pausePlayBack();
         }
         hideProgressBarIfAny();
         mSelectedScreenPos = -1;
         updateBackground();
         updateControlButtons();
      }
      super.onSwipeMove(relativeDelta, direction);
   }

   @Override
   protected void setTextColor() {
      super.setTextColor();
      // All twelve slots are recolored, so every panel must have been inflated first.
      for (int i = 0; i < 12; ++i) {
         mElapsedDuration[i].setTextColor(mIsDayMode ? mSettingUtil.mDayColor : mSettingUtil.mNightColor);
         mTotalDuration[i].setTextColor(mIsDayMode ? mSettingUtil.mDayColor : mSettingUtil.mNightColor);
      }
   }

   private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(final Context context, final Intent intent) {
         Log.d(TAG, "In on recieve");
         final String action = intent.getAction();
         if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A missing state extra counts as disconnected, which turns the speaker on while a
            // voicemail plays.
            final int newBtState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);

            Log.d(TAG, "ACTION_AUDIO_STATE_CHANGED" + newBtState);
            // A newly connected headset pauses playback.
            if (newBtState == BluetoothHeadset.STATE_CONNECTED) {

               if (isVoiceMailPlaying()) {
                  Log.d(TAG, "bluetooth is connected. PausePlayback");
                  pausePlayBack();
                  setPlayPauseButtonImage();
               }
            } else if (newBtState == BluetoothHeadset.STATE_DISCONNECTED && isVoiceMailPlaying()) {

               // Only a playing voicemail is moved to the speaker, so a call keeps its audio.
               Log.d(TAG, "bluetooth is disconnected. setLoud");
               setLoud();
            }
         }
      }
   };

   public static void resetPage() {
      Log.d(TAG, "Resetting Page to 0");
      // The next instance then starts on the first page.
      mLastAccessedPage = 0;
   }

   private void togglePlayAllButton() {
      // Switches between 0 and 1, then shows the matching icon.
      if (mPlayAllFlag == 0)
         mPlayAllFlag = 1;
      else
         mPlayAllFlag = 0;
      updatePlayAllButton();
   }

   /** Shows the play-all icon that matches mPlayAllFlag. */
   private void updatePlayAllButton() {
      if (mPlayAllFlag == 0) {
         mPlayAllButton.setImageResource(R.drawable.ic_vm_playall_off);
      } else {
         mPlayAllButton.setImageResource(R.drawable.sm_vm_icon_playall);
      }
   }

   public BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         Log.d(TAG, "SmsReceiver, onReceive() called");
         final String action = intent.getAction();
         // An incoming SMS pauses playback.
         if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
            if (isVoiceMailPlaying())
               pausePlayBack();
         }
      }
   };

}
