/*
 * Wraps a remote music playback service behind plain Java calls for the car dock screens. It talks
 * to the service through raw Binder transactions and, for some commands, through startService
 * intents. The constructor first probes installed packages to pick a music source, which also
 * rewrites the static transaction codes, and then binds. The IBinder arrives later in
 * ServiceBinder.onServiceConnected, so every query returns a default until that callback runs.
 * Getters go through getIntFromMusicService and getStringFromMusicService, which drop the binder
 * on any failure, while a 15-minute Timer started by startMusicService drives mMusicTimeOut, which
 * updateAllowed reads.
 */
package com.motorola.smartcardock.utility;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.smartcardock.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Construction binds to a service and may start a Timer thread later, so each instance should be
 * released with cleanUp to cancel the timer and unbind.
 */
public class SmartCarDockMusicUtils {

    private static final boolean DEBUG = true;
    private static final String TAG = "SmartCarDockMusicUtils";
    /**
     * The ServiceConnection handed to bindService; it is non-null only between a bind that was
     * accepted and the matching unbind, and unbindFromMusicService uses it to decide whether there
     * is anything to unbind.
     */
    private ServiceBinder mServiceBinder = null;
    /**
     * The remote service's binder, set by onServiceConnected and cleared on disconnect, on unbind,
     * or on any failed transaction in the shared getters; while it is null every query returns its
     * default value.
     */
    private IBinder mMusicServiceBinder = null;
    /**
     * These codes start with the values used for MUSIC_ANDROID2 and are non-final because
     * determineMusicSource overwrites some of them for the detected player; being static, that
     * rewrite applies to every instance in the process.
     */
    private static int TRANSACTION_openFile = 1;
    private static int TRANSACTION_openList = 3;
    private static int TRANSACTION_isPlaying = 5;
    private static int TRANSACTION_Pause = 2;
    private static int TRANSACTION_Play = 3;
    private static int TRANSACTION_Next = 10;
    private static int TRANSACTION_Prev = 9;
    private static int TRANSACTION_Position = 12;
    private static int TRANSACTION_Seek = 13;
    private static int TRANSACTION_getTrackName = 14;
    private static int TRANSACTION_getArtistName = 17;
    private static int TRANSACTION_setShuffleMode = 25;
    private static int TRANSACTION_getShuffleMode = 26;
    private static int TRANSACTION_setRepeatMode = 29;
    private static int TRANSACTION_getRepeatMode = 30;
    private static int TRANSACTION_Duration = 11;
    /**
     * These final codes are never rewritten, so they keep the same value whatever the music
     * source.
     */
    private static final int TRANSACTION_getPath = 23;
    private static final int TRANSACTION_setPlaybackType = 35;
    private static final int TRANSACTION_getPlaybackType = 34;
    private static final int TRANSACTION_getData = 37;
    private static final int TRANSACTION_setData = 36;
    /**
     * Also rewritten by determineMusicSource for MUSIC_CMP2; every outgoing parcel starts with
     * this descriptor as its interface token, and it must match what the bound service expects.
     */
    private static String MUSIC_SERVICE_DESCRIPTOR = "com.android.music.IMediaPlaybackService";
    private static String MUSIC_SERVICE_INTENT_ACTION = "com.android.music.startservice";
    private static String MUSIC_SERVICE_INTENT_CATEGORY = "android.intent.category.DEFAULT";
    private static String MUSIC_SERVICE_PACKAGE = "com.android.music";
    /**
     * Of these action strings, this class itself sends only MUSIC_PAUSE_TIMEOUT, from musicTimer.
     */
    public static final String MUSIC_META_CHANGED = "com.android.music.metachanged";
    public static final String PLAYBACK_COMPLETE = "com.android.music.playbackcomplete";
    public static final String PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
    public static final String CMP_BUFFERING_CHANGE = "com.android.music.cmpbufferingchange";
    public static final String EXTRA_BUFFERING_STATUS = "buffering_status";
    public static final String MUSIC_PAUSE_TIMEOUT = "com.motorola.smartcardock.musicpausetimeout";

    public static final int CMP_INIT_BUFFERING_START = 0;
    public static final int CMP_INIT_BUFFERING_END = 1;
    public static final int CMP_MEDIA_BUFFERING_START = 2;
    public static final int CMP_MEDIA_BUFFERING_END = 3;
    public static final int CMP_MEDIA_PLAYER_STOPPED = 4;
    public static final int CMP_BUFFERING_UNKNOWN = -1;

    /**
     * Holds a MusicSource ordinal rather than the enum, so every comparison below uses .ordinal();
     * after construction it is always MUSIC_CMP2, MUSIC_TW or MUSIC_ANDROID2.
     */
    private int mMusicSource;
    private Context mContext;
    /**
     * volatile because musicTimer writes it on the Timer's own thread while callers read it in
     * updateAllowed; true means no pause window is open.
     */
    private volatile boolean mMusicTimeOut;
    /**
     * A cancelled Timer cannot schedule again, so startMusicService and cleanUp replace or null
     * this field after each cancel.
     */
    private Timer mTimer;
    
    /**
     * Ordinals are compared with the int the service returns for the playback type, so this order
     * must match the service: LOCAL_CONTENT is 1 and INTERNET_RADIO is 4.
     */
    public enum MediaPlaybackType {
        NONE, LOCAL_CONTENT, REMOTE_CONTENT, FM_RADIO, INTERNET_RADIO, DLNA_LOCAL, DLNA_REMOTE, TYPE_END
    };

    public enum MusicSource {
        NONE, MUSIC_ANDROID, MUSIC_TW, MUSIC_CMP2, MUSIC_ANDROID2
    };

    /**
     * determineMusicSource must run before bindToMusicService, because the bind target depends on
     * mMusicSource. Starting with mMusicTimeOut true makes updateAllowed report false while
     * nothing plays.
     */
    public SmartCarDockMusicUtils(Context context) {
        mContext = context;
        mTimer = new Timer();
        mMusicTimeOut = true;
        determineMusicSource();
        bindToMusicService();
    }

    /**
     * Checks players in priority order: the MUSIC_CMP2 package first, then the MUSIC_TW activity,
     * and otherwise falls back to MUSIC_ANDROID2. Each detected player also gets its own
     * transaction code table.
     */
    private void determineMusicSource() {
        PackageManager pm = mContext.getPackageManager();
        // Provisional only; every branch below overwrites it, so NONE never survives construction.
        mMusicSource = MusicSource.NONE.ordinal();
        try {
            // Only whether the package exists matters; a NameNotFoundException is the signal to
            // try the next source.
            pm.getPackageInfo("com.motorola.motmusic",
                    PackageManager.GET_ACTIVITIES);
            mMusicSource = MusicSource.MUSIC_CMP2.ordinal();
            MUSIC_SERVICE_DESCRIPTOR = "com.motorola.contracts.music.IMediaPlaybackService";
            MUSIC_SERVICE_INTENT_ACTION = "com.motorola.motmusic.MEDIA_PLAYBACK_ACTION";
            Log.d(TAG, "Cmp2 available");
            //Override transcation id for cmp2
            TRANSACTION_setShuffleMode = 27;
            TRANSACTION_getShuffleMode = 28;
            TRANSACTION_setRepeatMode = 31;
            TRANSACTION_getRepeatMode = 32;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                ComponentName cmpname = new ComponentName("com.motorola.cmp",
                        "com.motorola.cmp.player.CarDockMusicPlayerActivity");
                // The MUSIC_TW player is detected by one specific activity rather than by its
                // package, and both lookups failing selects MUSIC_ANDROID2.
                pm.getActivityInfo(cmpname, PackageManager.GET_META_DATA);
                mMusicSource = MusicSource.MUSIC_TW.ordinal();
                TRANSACTION_isPlaying = 1;
                TRANSACTION_Prev = 4;
                TRANSACTION_Next = 5;
                TRANSACTION_getArtistName = 10;
                TRANSACTION_Duration = 6;
                TRANSACTION_Position = 7;
                TRANSACTION_Seek = 8;
                TRANSACTION_getTrackName = 9;
                //Override transcation id for cmp1
                TRANSACTION_setShuffleMode = 13;
                TRANSACTION_getShuffleMode = 14;
                TRANSACTION_setRepeatMode = 15;
                TRANSACTION_getRepeatMode = 16;
                Log.d(TAG, "Cmp1 available");
            } catch (PackageManager.NameNotFoundException e1) {
                mMusicSource = MusicSource.MUSIC_ANDROID2.ordinal();
                Log.d(TAG, "Android Music available");
            }
        } 
        Log.d(TAG, "Music Source is :" + mMusicSource);
    }

    public int getMusicScource() {
        return mMusicSource;
    }

    /*
     * Bind to Music service
     */
    public boolean bindToMusicService() {
        // Returns true when already connected and false for MUSIC_ANDROID2, which is never bound;
        // otherwise it returns the bindService result. True only means the bind was accepted,
        // since mMusicServiceBinder stays null until onServiceConnected runs.
        boolean ret = true;
        LOG("bindToMusicService");
        if (mMusicServiceBinder != null) {
            LOG("Service is already connected");
        } else if (mMusicSource == MusicSource.MUSIC_ANDROID2.ordinal()) {
            mServiceBinder = null;
            ret = false;
        } else {
            mServiceBinder = new ServiceBinder();
            Intent i = new Intent();
            // MUSIC_TW and MUSIC_CMP2 are bound by explicit component name; only other sources
            // fall back to action plus category.
            if (mMusicSource == MusicSource.MUSIC_TW.ordinal()) {
                i.setComponent(new ComponentName(
                        "com.motorola.cmp",
                        "com.motorola.cmp.service.MediaPlaybackService"));
            } else if (mMusicSource == MusicSource.MUSIC_CMP2.ordinal()) {
                i.setComponent(new ComponentName(
                        "com.motorola.motmusic",
                        "com.motorola.motmusic.MediaPlaybackService"));
            } else {
                i.setAction(MUSIC_SERVICE_INTENT_ACTION);
                i.addCategory(MUSIC_SERVICE_INTENT_CATEGORY);
            }
            ret = mContext.bindService(i, mServiceBinder, Context.BIND_AUTO_CREATE);
            // Clearing the connection on failure keeps unbindFromMusicService from unbinding a
            // connection that was never made.
            if (!ret) {
                mServiceBinder = null;
            }
            if (mServiceBinder != null) {
                Log.d(TAG, "mServiceBinder is not null");
            }
        }
        return ret;
    }

    public void unbindFromMusicService() {
        LOG("unbindFromMusicService");
        // unbindService throws IllegalArgumentException when the service is not bound; that is
        // ignored, and the finally block clears both fields so a later bindToMusicService starts
        // fresh.
        synchronized (this) {
            if (mServiceBinder != null) {
                try {
                    mContext.unbindService(mServiceBinder);
                } catch (IllegalArgumentException e) {

                } finally {
                    mServiceBinder = null;
                    mMusicServiceBinder = null;
                }
            }
        }
    }

    public int getRepeatMode() {
        if (DEBUG)
            Log.d(TAG, "getRepeatMode()");
        int ret = 0;
        if (mMusicServiceBinder == null) {
            if (DEBUG)
                Log.d(TAG, "mMusicServiceBinder is null");
        } else {
            // getIntFromMusicService returns -1 when the transaction fails, so callers can see -1
            // here as well as 0 for a missing binder.
            ret = getIntFromMusicService(TRANSACTION_getRepeatMode);
            if (DEBUG)
                Log.d(TAG, "Repeat mode ret is" + ret);
        }
        return ret;
    }

    public void setRepeatMode(int mode) {
        if (DEBUG)
            Log.d(TAG, "setRepeatMode, mode is" + mode);
        // Setter pattern also used by setShuffleMode, setPlayBackType, openFile and openList:
        // interface token then arguments, transact only when bound, and swallow any exception.
        // Both parcels are recycled in finally on every path, and the caller gets no success
        // result.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            data.writeInt(mode);
            if (mMusicServiceBinder != null) {
                mMusicServiceBinder.transact(TRANSACTION_setRepeatMode, data, reply, 0);
            }
            reply.readException();
        } catch (Exception e) {

        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public int getShuffleMode() {
        if (DEBUG) {
            Log.d(TAG, "getShuffleMode()");
        }
        int ret = 0;
        if (mMusicServiceBinder == null) {
            if (DEBUG) {
                Log.d(TAG, "mMusicServiceBinder is null");
            }
        } else {
            ret = getIntFromMusicService(TRANSACTION_getShuffleMode);
            // Folds a service value of 2 into 1, so a reply of 2 gives 1 and 0 stays 0; a -1 from
            // a failed call passes through unchanged.
            if (ret == 2) {
                ret = 1;
            }
            if (DEBUG) {
                Log.d(TAG, "Shuffle mode ret is" + ret);
            }
        }
        return ret;
    }

    public void setShuffleMode (int mode) {
        if (DEBUG) {
            Log.d(TAG, "setShuffleMode, mode is" + mode);
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            data.writeInt(mode);
            if (mMusicServiceBinder != null) {
                mMusicServiceBinder.transact(TRANSACTION_setShuffleMode, data,
                        reply, 0);
            }
            reply.readException();
        } catch (Exception e) {

        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public String getTrackName() {
        if (DEBUG) {
            Log.d(TAG, "getTrackName()");
        }
        String ret = null;
        if (mMusicServiceBinder == null) {
            if (DEBUG) {
                Log.d(TAG, "mMusicServiceBinder is null");
            }
        } else {
            // Returns null only when unbound; when bound, a null reply is replaced by the
            // R.string.unknown text, so callers can tell "not connected" from "no tag".
            ret = getStringFromMusicService(TRANSACTION_getTrackName);
            if (ret == null) {
                ret = mContext.getResources().getString(R.string.unknown);
            }
        }
        return ret;
    }

    public String getArtistName() {
        if (DEBUG) {
            Log.d(TAG, "getArtistName()");
        }
        String ret = null;
        if (mMusicServiceBinder == null) {
            if (DEBUG) {
                Log.d(TAG, "mMusicServiceBinder is null");
            }
        } else {
            ret = getStringFromMusicService(TRANSACTION_getArtistName);
            if (ret == null) {
                ret = mContext.getResources().getString(R.string.unknown);
            }
        }
        return ret;
    }

    /**
     * Joins the two names as "artist - title"; for example, artist "A" and track "T" give "A - T".
     * Each getter is a separate transaction, so this costs two calls to the service.
     */
    public String getFormattedArtistTrackName () {
        String artistName = getArtistName();
        String titleName = getTrackName();
        if (titleName != null && artistName != null) {
            titleName = (String) (artistName + " - " + titleName);
        } else if ((titleName != null && artistName == null)) {
            //keep title
        } else if ((titleName == null && artistName != null)) {
           titleName = artistName;
        } else {
            // Both names are null when the service is unbound, so the caller gets the unknown text
            // instead of null.
            titleName = mContext.getResources().getString(R.string.unknown);
        }
        return titleName;
    }

    /**
     * Toggles play and pause, and uses the state read before the toggle to open or close the pause
     * window; without a connection object it does nothing.
     */
    public void startMusicService() {
        if (mServiceBinder == null) {
            Log.d(TAG, "startMusicService() mServiceBinder is null, do nothing.");
        } else {
            Log.d(TAG, "startMusicService() start.");
            // Playing now means the toggle below pauses, so a timer of 15 * 60 * 1000 = 900000 ms
            // (15 minutes) starts, keeping mMusicTimeOut false until musicTimer fires.
            if (isPlaying()) {
                mMusicTimeOut = false;
                // A timer from an earlier call is cancelled before the new one replaces it.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = new Timer();
                mTimer.schedule(new musicTimer(), 15 * 60 * 1000);
            } else {
                // Not playing now means this call resumes playback, so the window is closed and
                // the timer thread is discarded.
                mMusicTimeOut = true;
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
            // MUSIC_TW toggles through Binder calls, which need mMusicServiceBinder; the other
            // sources get a "togglepause" command intent delivered to the service.
            if (mMusicSource == MusicSource.MUSIC_TW.ordinal()) {
                if (isPlaying())
                    Pause();
                else
                    Play();
            } else {
                Intent intent = new Intent();
                if (mMusicSource == MusicSource.MUSIC_CMP2.ordinal()) {
                    intent.setComponent(new ComponentName("com.motorola.motmusic",
                            "com.motorola.motmusic.MediaPlaybackService"));
                } else {
                    intent.setAction(MUSIC_SERVICE_INTENT_ACTION);
                    intent.addCategory(MUSIC_SERVICE_INTENT_CATEGORY);
                }
                intent.putExtra("command", "togglepause");
                mContext.startService(intent);
            }
        }
    }

    /**
     * Sends only the interface token. Any exception from the transaction, including one raised
     * while the binder is not yet set, is caught and ignored, so callers get no failure signal.
     */
    public void Play() {
        Log.d(TAG, "play called");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            mMusicServiceBinder.transact(TRANSACTION_Play, data, reply, 0);
            reply.readException();
        } catch (Exception e) {

        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public void Pause() {
        Log.d(TAG, "play called");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            mMusicServiceBinder.transact(TRANSACTION_Pause, data, reply, 0);
            reply.readException();
        } catch (Exception e) {

        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * MUSIC_TW steps through a Binder call, while other sources get a "next" command intent; for
     * MUSIC_ANDROID2 the action-based intent is pinned to MUSIC_SERVICE_PACKAGE.
     */
    public void nextSong() {
        if (mMusicSource == MusicSource.MUSIC_TW.ordinal()) {
            next_Song();
        } else {
            Intent i = new Intent();
            if (mMusicSource == MusicSource.MUSIC_CMP2.ordinal()) {
                i.setComponent(new ComponentName("com.motorola.motmusic",
                        "com.motorola.motmusic.MediaPlaybackService"));
            } else {
                i.setAction(MUSIC_SERVICE_INTENT_ACTION);
                i.addCategory(MUSIC_SERVICE_INTENT_CATEGORY);
                i.setPackage(MUSIC_SERVICE_PACKAGE);
            }
            i.putExtra("command", "next");
            mContext.startService(i);
        }
    }

    /**
     * Mirror of nextSong with the "previous" command and prev_Song for MUSIC_TW.
     */
    public void prevSong() {
        if (mMusicSource == MusicSource.MUSIC_TW.ordinal()) {
            prev_Song();
        } else {
            Intent i = new Intent();
            if (mMusicSource == MusicSource.MUSIC_CMP2.ordinal()) {
                i.setComponent(new ComponentName("com.motorola.motmusic",
                        "com.motorola.motmusic.MediaPlaybackService"));
            } else {
                i.setAction(MUSIC_SERVICE_INTENT_ACTION);
                i.addCategory(MUSIC_SERVICE_INTENT_CATEGORY);
                i.setPackage(MUSIC_SERVICE_PACKAGE);
            }
            i.putExtra("command", "previous");
            mContext.startService(i);
        }
    }

    /**
     * Called only from nextSong's MUSIC_TW branch, using that source's rewritten TRANSACTION_Next
     * code.
     */
    private void next_Song() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            mMusicServiceBinder.transact(TRANSACTION_Next, data, reply, 0);
            reply.readException();
        } catch (Exception e) {
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private void prev_Song() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            mMusicServiceBinder.transact(TRANSACTION_Prev, data, reply, 0);
            reply.readException();
        } catch (Exception e) {

        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Returns the long the service writes in its reply, or 0 if any exception occurs, including
     * reading a reply when no transaction was made.
     */
    public long seek(long pos) {
        if (DEBUG)
            Log.d(TAG, "seek, pos is" + pos);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        long result = 0;
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            data.writeLong(pos);
            if (mMusicServiceBinder != null) {
                mMusicServiceBinder.transact(TRANSACTION_Seek, data, reply, 0);
            }
            reply.readException();
            result = reply.readLong();
        } catch (Exception e) {

        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    /*
     * Launches Music application
     */
    public void launchCurrentlyPlayingMusicActivity(Context cxt) {
        ComponentName compname = null;
        if (getPlayBackType() == MediaPlaybackType.LOCAL_CONTENT.ordinal()) {
            compname = new ComponentName("com.motorola.smartcardock",
                    "com.motorola.smartcardock.music.SmartCarDockMusicActivity");
        } else if (getPlayBackType() == MediaPlaybackType.INTERNET_RADIO.ordinal()) {
            compname = new ComponentName("com.motorola.smartcardock",
                    "com.motorola.smartcardock.music.SmartCarDockIrActivity");
        }
        if (compname != null) {
            Intent intent = new Intent();
            intent.setComponent(compname);
            try {
                cxt.startActivity(intent);
            } catch (Exception e) {
                Log.d(TAG, "exception on launching moto music" + e.toString());
            }
        }
    }

    /**
     * True if either of two content queries has any row: MediaStore audio with is_music=1, checked
     * only while external storage is mounted read-write or read-only, and a provider URI that is
     * queried whatever the storage state.
     */
    public boolean isMusicAvailable() {
        boolean result = false;
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)
                || status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            /* Android Music */
            Cursor c = null;
            ContentResolver resolver = mContext.getContentResolver();
            if (resolver != null) {
                c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] {
                            MediaStore.Audio.Media._ID
                        }, "is_music=1", null, null);
                // Only the row count matters; the cursor is closed whether or not it had rows.
                if (c != null && c.getCount() != 0) {
                    result = true;
                }
                if (c != null) {
                    c.close();
                }
            }
        }
        /* Motorola Music */
        Uri uri = Uri.parse("content://com.motorola.media.extensions2/remote/audio/media");
        ContentResolver resolver = mContext.getContentResolver();
        if (resolver != null) {
            Cursor c = resolver.query(uri, null, null, null, null);
            if (c != null && c.getCount() != 0) {
                result = true;
            }
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Only a reply of exactly 1 counts as playing; 0, any other value and -1 from a failure all
     * mean not playing.
     */
    public boolean isPlaying() {
        boolean playing = false;
        int ret = 0;
        if (mMusicServiceBinder == null) {
            playing = false;
        } else {
            ret = getIntFromMusicService(TRANSACTION_isPlaying);
            if (1 == ret) {
                playing = true;
            }
        }
        Log.d(TAG, "isPlaying() :" + playing);
        return playing;
    }

    /**
     * Calls isPlaying twice and getPlayBackType once, so each check can cost three transactions,
     * and the two isPlaying reads can differ if playback changes in between.
     */
    public boolean updateAllowed() {
        boolean isValidPlaybackType = false; 
        int playbackType = getPlayBackType();
        if (!isPlaying()) {
            if (playbackType == MediaPlaybackType.LOCAL_CONTENT.ordinal()) {
                isValidPlaybackType = true;
            } else {
                isValidPlaybackType = false;
            }
        } else {
            if ((playbackType == MediaPlaybackType.LOCAL_CONTENT.ordinal())
                    || (playbackType == MediaPlaybackType.INTERNET_RADIO.ordinal())) {
                isValidPlaybackType = true;
            } else {
                isValidPlaybackType = false;
            }
        }        
        // Traces: not playing, LOCAL_CONTENT, window expired (mMusicTimeOut true) gives false; the
        // same within 15 minutes of a pause gives true; playing INTERNET_RADIO gives true whatever
        // mMusicTimeOut is; playing DLNA_LOCAL gives false.
        return (!isPlaying() && mMusicTimeOut) ? false : isValidPlaybackType;
    }

    public String getPath() {
        if (DEBUG)
            Log.d(TAG, "getPath()");
        String ret = null;
        if (mMusicServiceBinder == null) {
            if (DEBUG)
                Log.d(TAG, "mMusicServiceBinder is null");
        } else {
            ret = getStringFromMusicService(TRANSACTION_getPath);
        }
        return ret;
    }

    /**
     * Shared string getter. On any exception it also sets mMusicServiceBinder to null, so one
     * failure makes every later query return its default until onServiceConnected runs again.
     */
    private String getStringFromMusicService(int flag) {
        String result = null;
        if (DEBUG)
            Log.d(TAG, "getStringFromMusicService()");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            if (mMusicServiceBinder != null) {
                mMusicServiceBinder.transact(flag, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } else {
                result = null;
            }
        } catch (Exception e) {
            mMusicServiceBinder = null;
        } finally {
            reply.recycle();
            data.recycle();
        }
        if (DEBUG && result == null)
            Log.d(TAG, "getStringFromMusicService result is null");
        return result;
    }

    /**
     * Same as the one-argument form, but writes key after the token and omits it when null; the
     * getData lookups use it to name the value they want.
     */
    private String getStringFromMusicService(int flag, String key ) {
        String result = null;
        if (DEBUG)
            Log.d(TAG, "getStringFromMusicService()");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            if(key != null){
                data.writeString(key);
            }
            if (mMusicServiceBinder != null) {
                mMusicServiceBinder.transact(flag, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } else {
                result = null;
            }
        } catch (Exception e) {
            mMusicServiceBinder = null;
        } finally {
            reply.recycle();
            data.recycle();
        }
        if (DEBUG && result == null)
            Log.d(TAG, "getStringFromMusicService result is null");
        return result;
    }

    /**
     * Returns -1 for a missing binder or any failure, and like the string getter it drops the
     * binder on an exception; callers treat -1 as "no answer".
     */
    private int getIntFromMusicService(int flag) {
        if (DEBUG)
            Log.d(TAG, "getIntFromMusicService()");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result = -1;
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            if(mMusicServiceBinder != null) {
                mMusicServiceBinder.transact(flag, data, reply, 0);
                reply.readException();
                result = reply.readInt();
            } else {
                result = -1;
            }
        } catch (Exception e) {
            mMusicServiceBinder = null;
            result = -1;
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    public void setPlayBackType(int mode) {
        if (DEBUG)
            Log.d(TAG, "setPlayback, mode is" + mode);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            data.writeInt(mode);
            if (mMusicServiceBinder != null) {
                mMusicServiceBinder.transact(TRANSACTION_setPlaybackType, data, reply, 0);
            }
            reply.readException();
        } catch (Exception e) {
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /* Motorola internal music only*/
    public int getPlayBackType() {
        // Only MUSIC_CMP2 asks the service; every other source reports LOCAL_CONTENT (ordinal 1).
        // For MUSIC_CMP2 a failed call returns -1, which matches no MediaPlaybackType.
        int type = MediaPlaybackType.LOCAL_CONTENT.ordinal();
        if (mMusicSource == MusicSource.MUSIC_CMP2.ordinal()) {
            type = getIntFromMusicService(TRANSACTION_getPlaybackType);
        }
        return type;
    }

    public boolean isInternetRadioPlaying() {
        if (DEBUG)
            Log.d(TAG, "isInternetRadioPlaying()");
        boolean rv = false;
        if (mMusicServiceBinder != null) {
            // The reply is parsed as a decimal integer, and only the values 1 and 3 count as
            // playing; a null reply means not playing.
            String key = "ir_get_ir_state";
            String result = getStringFromMusicService(TRANSACTION_getData, key);
            if (result == null) {
                if (DEBUG)
                    Log.d(TAG, "IR state returned is null");
                } else {
                    int ret = Integer.parseInt(result);
                    if (ret == 3 || ret == 1) {
                        rv = true;
                    }
                }
        }
        return rv;
    }

    public String getIRPlayingStationName() {
        String result = null;
        // Returns null when unbound or when internet radio is not playing; otherwise the station
        // name, or the unknown text if the service has none.
        if (mMusicServiceBinder != null && isInternetRadioPlaying()) {
            result = getStringFromMusicService(TRANSACTION_getData, "irStationName");
            if (result == null) {
                result = mContext.getResources().getString(R.string.unknown);
            }
        } else {
            if (DEBUG)
                Log.d(TAG, "mMusicServiceBinder is null");
        }
        return result;
    }

    public int getCurrentTime() {
        int curTime = 0;
        if (mMusicServiceBinder == null) {
            curTime = 0;
        } else {
            // 0 when unbound and -1 when the transaction fails; the value is passed on in whatever
            // unit the service reports.
            curTime = getIntFromMusicService(TRANSACTION_Position);
        }
        Log.d(TAG, "current time is" + curTime);
        return curTime;
    }

    public int getTotalTime() {
        int totalTime = 0;
        if (mMusicServiceBinder == null) {
            totalTime = 0;
        } else {
            // Same defaults as getCurrentTime: 0 when unbound, -1 on a failed transaction.
            totalTime = getIntFromMusicService(TRANSACTION_Duration);
        }
        Log.d(TAG, "total time is" + totalTime);
        return totalTime;
    }

    public void openFile(String filepath) {
        Log.d(TAG, "openFile, is" + filepath);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            // The path is written after the token, matching the order the service reads its
            // arguments.
            data.writeString(filepath);
            if (mMusicServiceBinder != null) {
                mMusicServiceBinder.transact(TRANSACTION_openFile, data, reply, 0);
            }
            reply.readException();
        } catch (Exception e) {
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public void openList(int [] list) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            // The id array is followed by a fixed trailing int 0; the service reads fields in
            // write order, so this order must stay as it is.
            data.writeIntArray(list);
            data.writeInt(0);
            if (mMusicServiceBinder != null) {
                mMusicServiceBinder.transact(TRANSACTION_openList, data, reply, 0);
            }
            reply.readException();
        } catch (Exception e) {
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * MUSIC_TW pauses through Binder; other sources get an explicit "pause" command intent. Unlike
     * startMusicService this never resumes playback and never touches the timer or mMusicTimeOut.
     */
    public void issuePause() {
        if (mMusicSource == MusicSource.MUSIC_TW.ordinal()) {
            Pause();
        } else {
            Intent intent = new Intent();
            if (mMusicSource == MusicSource.MUSIC_CMP2.ordinal()) {
                intent.setComponent(new ComponentName("com.motorola.motmusic",
                        "com.motorola.motmusic.MediaPlaybackService"));
            } else {
                intent.setAction(MUSIC_SERVICE_INTENT_ACTION);
                intent.addCategory(MUSIC_SERVICE_INTENT_CATEGORY);
                intent.setPackage(MUSIC_SERVICE_PACKAGE);
            }
            intent.putExtra("command", "pause");
            mContext.startService(intent);
        }
    }

    /**
     * Cancels any pending pause timeout so no broadcast fires afterwards, then unbinds; queries
     * return defaults until bindToMusicService runs again.
     */
    public void cleanUp() {
        Log.d(TAG, "cleanup called");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        unbindFromMusicService();
    }
    
    private void LOG(String log) {
        if (DEBUG) {
            Log.d(TAG, log);
        }
    }
    
    /**
     * Fires once, 15 minutes after startMusicService schedules it: it first marks the window
     * expired, then broadcasts MUSIC_PAUSE_TIMEOUT without requiring a receiver permission.
     */
    private class musicTimer extends TimerTask {
        @Override
        public void run() {
            mMusicTimeOut = true;
            mContext.sendBroadcast(new Intent(MUSIC_PAUSE_TIMEOUT), null);
        }
    }

    /**
     * Only stores or clears the raw IBinder; nothing here checks the interface descriptor, which
     * is left to each transaction's token.
     */
    private class ServiceBinder implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            LOG("onServiceConnected");
            mMusicServiceBinder = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            LOG("onServiceDisconnected");
            // After a disconnect every query returns its default until the platform reconnects the
            // service and onServiceConnected runs again.
            mMusicServiceBinder = null;
        }
    }
}
