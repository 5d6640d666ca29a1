/*
 * Starts CHTS for any broadcast it receives, without checking the action. It uses
 * startForegroundService from Android O onward, where a plain background start is refused, and
 * startService before that.
 */
package com.quavorio.smartlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

// Starts the CHTS service when a broadcast is received
public class CStartup extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CStartup", "onReceive called");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(
                    new Intent(context, CHTS.class));
        } else {
            context.startService(
                    new Intent(context, CHTS.class));
        }

    }

}
