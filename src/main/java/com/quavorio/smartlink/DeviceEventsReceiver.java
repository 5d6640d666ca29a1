/*
 * Reacts to package install and removal broadcasts by refreshing the app database through
 * HtsUtility. When the changed package is not this app and HtsUtility reports a connection, it
 * also posts a comma-joined update message through MessageDispatcher.
 */
package com.quavorio.smartlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.debug.HtsUtility;
import app.io.MessageDispatcher;

public class DeviceEventsReceiver extends BroadcastReceiver {

	private static final String TAG = DeviceEventsReceiver.class
			.getSimpleName();
	/**
	 * Only the first context received is kept; it is reused for database updates and the
	 * own-package check, while each call's context drives the connection check.
	 */
	private Context appContext;
    private void notifyHuOfPackageChange(String appPackageName, Context context) {
        HtsUtility.updateDatabase(appContext);

        if (!(appPackageName.equals(appContext.getPackageName()))
                && HtsUtility.isConnectionStatus(context)) {
            // For example, package "com.example.app" gives
            // "Sl_Supported_App_Update,com.example.app".
            String msg = "Sl_Supported_App_Update" + ","
                    + appPackageName;
            MessageDispatcher.getInstance().postMessage(msg, 2);
        } else {
            Log.d(TAG, "sendUpdateToHU: ignored:" + appPackageName + " con status : " + HtsUtility.isConnectionStatus(context));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (appContext == null) {
            appContext = context;
        }
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {

            Uri data = intent.getData();
            // For a package: URI the scheme-specific part is the bare package name.
            String appPackageName = data.getSchemeSpecificPart();
            Log.d(TAG, "onReceive: app uninstalled... : " + appPackageName);
            notifyHuOfPackageChange(appPackageName,context);

        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {

            Uri data = intent.getData();
            String appPackageName = data.getSchemeSpecificPart();
            Log.d(TAG, "onReceive: app installed... : " + appPackageName);
            notifyHuOfPackageChange(appPackageName,context);
        }
    }
}
