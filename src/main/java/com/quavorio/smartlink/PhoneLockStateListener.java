/*
 * Turns screen-off and user-present broadcasts into a "Locked" or "Unlocked" string and sends it
 * through the ServiceManager singleton.
 */
package com.quavorio.smartlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.debug.HtsUtility;
import app.service.ServiceManager;

public class PhoneLockStateListener extends BroadcastReceiver {

    public static final String TAG = PhoneLockStateListener.class
            .getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String sendLock = null;
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Log.d(TAG, "Phone unlocked suspected");
            // check if phone is locked or not
            if (!HtsUtility.isScreenLocked(context)) {
                Log.d(TAG, "Phone unlocked");
                sendLock = "Unlocked";
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Log.d(TAG, "Phone locked");
            sendLock = "Locked";
        }

        // Nothing is sent when the singleton is null or sendLock is still null, which
        // TextUtils.isEmpty treats as empty.
        if (ServiceManager.getInstance() != null
                && !TextUtils.isEmpty(sendLock)) {
            ServiceManager.getInstance().sendPhoneLockStatus(sendLock);
        } else {
            Log.d(TAG, "PhoneLockStateListener: Ignored callback");
        }
    }
}
