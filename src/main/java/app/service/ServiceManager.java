/*
 * A lazily created singleton. start registers one broadcast receiver for screen-off and
 * user-present events, and sendPhoneLockStatus forwards a status string to MessageDispatcher as a
 * message of type 2.
 */
package app.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.quavorio.smartlink.PhoneLockStateListener;

import app.io.MessageDispatcher;

/**
 * Shared instance started by CHTS. Registers the phone lock receiver (screen off and user
 * present cannot be declared in the manifest) and posts the lock status for the head unit.
 */
public class ServiceManager {

    private static final String TAG = "ServiceManager";
    private static ServiceManager instance = null;
    private PhoneLockStateListener phoneLockStateListener = null;

    private ServiceManager() {
    }

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    public void start(Context context) {
        // Later start calls register nothing new, because the field stays set after the first
        // registration.
        if (phoneLockStateListener == null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            phoneLockStateListener = new PhoneLockStateListener();
            // Registering on the application context ties the receiver to the app rather than to
            // the calling component's lifetime.
            context.getApplicationContext().registerReceiver(phoneLockStateListener, filter);
            Log.d(TAG, "start: phone lock receiver registered");
        }
    }

    public void sendPhoneLockStatus(String status) {
        Log.d(TAG, "sendPhoneLockStatus: " + status);
        // The message is the prefix and the status joined by a comma; for example, status "1"
        // posts "Phone_Lock_Status,1".
        MessageDispatcher.getInstance().postMessage("Phone_Lock_Status," + status, 2);
    }
}
