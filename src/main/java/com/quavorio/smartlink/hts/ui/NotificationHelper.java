/*
 * Builds NotificationCompat builders and, on Android O and later, makes sure the requested
 * notification channel exists first. getNotificationBuilder is the entry point: it calls
 * ensureNotificationChannel, which registers a channel only when none with that id exists yet. The
 * channel's user-visible description is picked from its name by getChannelDescription.
 */
package com.quavorio.smartlink.hts.ui;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * Channel names also act as keys for getChannelDescription, so callers must pass these exact
     * strings to get the matching description; any other name gets the generic text.
     */
    public static final String CHANNEL_NAME_ACTIVE_CONN = "Infotainment connection updates";
    public static final String CHANNEL_NAME_CHECK_FOR_CONN_IN_BG = "Connection checks in background";

    private static String getChannelDescription(String channelName){
        if(channelName.equals(CHANNEL_NAME_ACTIVE_CONN)){
            return "Shows the connection status between your phone and infotainment system";
        }
        if(channelName.equals(CHANNEL_NAME_CHECK_FOR_CONN_IN_BG)){
            return "Comes up momentarily when Smartplay Studio app checks for bluetooth connection with vehicle infotainment system";
        }
        return "Connection updates";
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void ensureNotificationChannel(Context mContext, String channelId, int importance, String channelName) {
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as it is, so a later call with a different importance or
        // name does not change it.
        if (mNotificationManager != null && mNotificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription(getChannelDescription(channelName));
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    public static NotificationCompat.Builder getNotificationBuilder(final Context mContext, final String channelId, final int importance, final String channelName) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureNotificationChannel(mContext, channelId, importance, channelName);
            builder = new NotificationCompat.Builder(mContext, channelId);
        } else {
            builder = new NotificationCompat.Builder(mContext);
        }
        return builder;
    }

}
