package com.motorola.smartcardock.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides access to the favorite contacts information.
 */
@SuppressWarnings("PMD.SingularField")
public class FavoriteContactsInterface implements Constants {

    /**
     * Success code returned by registerCallback when the listener passes validation.
     */
    static final int NO_ERROR = 0;
    
    /**
     * Returned by registerCallback when the listener is null; nothing is registered or scheduled
     * in that case.
     */
    static final int ERROR_INVALID_PARAM = -1;
    
    private static final String TAG =
                    FavoriteContactsInterface.class.getSimpleName();
    
    /**
     * Lazily created singleton; releaseInstance clears it so the next getInstance builds a fresh,
     * uninitialized object.
     */
    private static FavoriteContactsInterface fcInterface = null;
    
    private Context mContext = null;
    private ClientCallbackHandler mClientCallbackHandler;
    private FavoriteContactsDBHelper mFcDbHelper = null;
    private Timer mTimer = null;
    
    private FavoriteContactsInterface(){
        
    }
    
    /**
     * Clone method. It will not be implemented.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * @return Reference to the FavoriteContactsInterface object.
     */
    public static synchronized FavoriteContactsInterface getInstance() {
        Log.d(TAG, "getInstance called");
        if (fcInterface == null) {
            fcInterface = new FavoriteContactsInterface();
        }
        return fcInterface;
    }
    
    /**
     * Releases the FavoriteContactsInterface instance.
     */
    public static synchronized void releaseInstance() {
        Log.d(TAG, "releaseInstance called");
        // Only drops the reference; deinitialize must be called first or the helper thread keeps
        // running.
        fcInterface = null;
    }
    
    /**
     * Initialize function. Uses the application context of the given context.
     *  @param context Context to be used by the interface.
     */
    public synchronized void initialize(Context context) {
        Log.d(TAG, "initialize called");
        // Holding the application context avoids keeping an activity alive through this long-lived
        // singleton.
        mContext = context.getApplicationContext();
        
        mFcDbHelper = new FavoriteContactsDBHelper(mContext);
        // The helper's thread is started before its message handler is created, since that handler
        // needs the running thread.
        mFcDbHelper.start();
        mFcDbHelper.createDBMsgHandler();
    }

    /**
     * Deinitialize function.
     */
    public synchronized void deinitialize() {
        Log.d(TAG, "deinitialize called");
        // Safe to call twice or before initialize; the null check makes it a no-op then.
        if (mFcDbHelper != null) {
            mFcDbHelper.close();
            mFcDbHelper.quit();
            mFcDbHelper = null;
        }
    }


    /**
     * Resgiter a callback function.
     * This callback will be called when there is a change in the favorite contacts.
     * @param listener Interface that the client would implement and would receive the 
     *                 call when there is a change in the favorite contacts.
     * @param handler Handler to be used by the client to receive the callback.
     *                 May be NULL. Null means use the main looper of the context 
     *                 provided as part of the initialize call.
     * @return Error. Notification if there is any error in the argument. NO_ERROR 
     *                if there is no error in parameter validation.
     */
    @SuppressWarnings("PMD.LawOfDemeter")
    public synchronized int registerCallback(CallbackListener listener, Handler handler){
       
        Log.d(TAG, "registerCallback function called");
        
        int error = NO_ERROR;
       
        if(listener == null){
            error = ERROR_INVALID_PARAM;
        } else {
            Looper mClientCallbackThreadLooper;
           
            if( handler != null) {
                mClientCallbackThreadLooper = handler.getLooper();              
            } else {
                // With no handler given, callbacks run on the main looper; mContext is null here
                // unless initialize was called first.
                mClientCallbackThreadLooper = mContext.getMainLooper();         
            }
            
            // Replaces any earlier registration, so only the latest listener receives callbacks.
            mClientCallbackHandler = new ClientCallbackHandler(listener,mClientCallbackThreadLooper);
          
            Log.d(TAG, "start Timer");
            // One hour in milliseconds: 1000 ms * 60 s * 60 min = 3,600,000.
            long TimerInterval = 1000 * 60 * 60;

            try {
                // A timer left by an earlier registration is cancelled before the new one replaces it.
                if (mTimer != null)
                    mTimer.cancel();
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run()
                    {
                        // Runs on the timer thread and takes the lock that deinitialize holds while
                        // it clears the helper.
                        synchronized (FavoriteContactsInterface.this) {
                            if (mFcDbHelper != null)
                                mFcDbHelper.determineFavoriteContacts();
                        }
                    }
                }
                , TimerInterval, TimerInterval);
            } catch (IllegalStateException e) {
                Log.w(TAG, "IllegalStateException encounterd while scheduling the timer", e);
            }

            // Triggers an immediate refresh so the client does not wait a full hour for its first
            // list.
            mFcDbHelper.determineFavoriteContacts();
        }
        
        return error;
    }
    
    /**
     * Un-resgiter a callback function.
     */
    @SuppressWarnings("PMD.LawOfDemeter")
    public synchronized void unregisterCallback(){
        
        Log.d(TAG, "unRegisterCallback function called");
            
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // After this, fireCallback finds no handler and only logs, so later results are dropped.
        mClientCallbackHandler = null;
    }
    
    /**
     * Ask the calllbackhandler to notify the client
     * @param list List of Favorite Contacts
     */
    @SuppressWarnings("PMD.LawOfDemeter")
     void fireCallback(List<FavoriteContactsDBHelper.FavoriteContactInfo> list){                 
     Log.d(TAG, "fireCallback function called");
        // The lock guards against unregisterCallback clearing the handler between the null check
        // and sendMessage.
        synchronized (this) {
        Message msg;
            if(mClientCallbackHandler != null) {

                // The list travels as the message object; it is not copied, so the listener sees
                // the same instance.
                msg = mClientCallbackHandler.obtainMessage(0, list);
                mClientCallbackHandler.sendMessage(msg);
            } else {
                Log.d(TAG, "Client not listening for favorite contacts list change");
            }
        }
    }
    
    /**
    * Handler used to do the callback operation on the client specified
    * thread
    */
    static class ClientCallbackHandler extends Handler {
    
        private List<FavoriteContactsDBHelper.FavoriteContactInfo> mFavoriteContactsList = null;
        private CallbackListener mClientCallbackListener = null;
       
        /**
         * @param callbackHandler Listener to invoke with the favorite contacts list.
         * @param thread Looper of the thread on which the listener is invoked.
         */
        public ClientCallbackHandler(CallbackListener callbackHandler , Looper thread) {
            // Binding to the given looper makes handleMessage, and so the listener, run on that
            // thread.
            super(thread);
            mClientCallbackListener = callbackHandler;
        }

        /**
         * Method used to process the callback and invoke the client 
         */
         @Override
         @SuppressWarnings("PMD.LawOfDemeter")
         public void handleMessage(Message msg) {

            List<FavoriteContactsDBHelper.FavoriteContactInfo> FavoriteContactslist =
                            (List<FavoriteContactsDBHelper.FavoriteContactInfo>)msg.obj;

            mFavoriteContactsList = FavoriteContactslist;
            // Called for every message; what = 0 is not checked.
            mClientCallbackListener.onFavoriteContactsChanged(mFavoriteContactsList);
        }
    }
    
    /**
     * CallbackListener used to notify the Favorite Contacts information changes to the client.
     */
    public interface CallbackListener {
        /**
         * called when ever there is a change in Favorite Contacts
         * @param contacts List of FavoriteContact information like name,number, etc.
         */
        void onFavoriteContactsChanged(List<FavoriteContactsDBHelper.FavoriteContactInfo> contacts); 
    }

}
