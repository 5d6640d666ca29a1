/*
 * Reacts only to the system's USB accessory-detached broadcast: it logs it, posts "Link_Dn,USB,XX"
 * to MessageDispatcher, and re-broadcasts detachAction to this app's own package only.
 */
package com.quavorio.smartlink.hts.remotelinkmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

import app.debug.HtsUtility;
import app.io.MessageDispatcher;

// Takes the USB link down when the head unit's accessory is detached
public class CAoapDetachMonitor extends BroadcastReceiver {

    /**
     * Sent by onReceive; setPackage keeps delivery inside this app.
     */
    public static final String detachAction = "com.quavorio.smartlink.AOAP_DETACHED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(intent.getAction())) {
            Log.d("CAoapDetachMonitor", "USB accessory detached");
            HtsUtility.writeLog("USB accessory detached");
            MessageDispatcher.getInstance().postMessage("Link_Dn,USB,XX", 0);
            Intent detached = new Intent(detachAction);
            detached.setPackage(context.getPackageName());
            context.sendBroadcast(detached);
        }
    }
}
