/*
 * Handles the quit action on CHTS's disconnected notification by recording the quit request
 * through HtsUtility, then starting CHTS with the stopForeground extra so it drops its
 * notification but keeps running.
 */
package com.quavorio.smartlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.debug.HtsUtility;

public class NotificationActionReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationActionReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Cancelling notification");
        Intent mIntent = new Intent(context, CHTS.class);
        mIntent.putExtra("stopForeground", true);
        // Set before the service starts, so later disconnects show only the brief check
        // notification.
        HtsUtility.setQuitSalRequested(context.getApplicationContext(), true);
        context.startService(mIntent);
    }
}
