/*
 * Home activity that starts the CHTS service, builds the UI through UISetup and handles accessory
 * attachment. Both the launching intent (onCreate) and any later intent (onNewIntent) go through
 * openAccessory. That method opens the accessory and posts its file descriptor to
 * MessageDispatcher. onDestroy unregisters UISetup's broadcasts, so setupUI must have run in
 * onCreate first.
 */
package com.quavorio.smartlink.hts.remotelinkmgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.quavorio.smartlink.CHTS;
import com.quavorio.smartlink.R;
import com.quavorio.smartlink.hts.ui.UISetup;

import app.debug.HtsUtility;
import app.io.MessageDispatcher;

/**
 * The home screen. It also receives USB_ACCESSORY_ATTACHED: the accessory is opened and its
 * descriptor handed to RemoteLinkManager as "Link_Up,USB,<fd>".
 */
public class CAoapNetworkMonitor extends Activity {

    /**
     * Created in onCreate and needed again in onDestroy to unregister broadcasts.
     */
    private UISetup uiSetup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Same start as CStartup: CHTS runs in the foreground from O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, CHTS.class));
        } else {
            startService(new Intent(this, CHTS.class));
        }

        uiSetup = new UISetup(this);
        uiSetup.setupUI();

        // The intent that launched the activity may itself be the accessory-attached event.
        openAccessory(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one instead of the launch
        // intent.
        setIntent(intent);
        openAccessory(intent);
    }

    private void openAccessory(Intent intent) {
        // A normal start from the launcher, or any other action, does nothing.
        if (intent == null || !UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction())) {
            return;
        }
        UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // A missing accessory extra and a failed open both end as a null descriptor and take the
        // same log-and-return path.
        ParcelFileDescriptor descriptor = accessory == null ? null : usbManager.openAccessory(accessory);
        if (descriptor == null) {
            Log.d("CAoapNetworkMonitor", "accessory could not be opened");
            HtsUtility.writeLog("accessory could not be opened");
            return;
        }
        // The descriptor now belongs to the link (FdLink), which closes it when the link goes down.
        int fd = descriptor.detachFd();
        Log.d("CAoapNetworkMonitor", "accessory opened, fd = " + fd);
        HtsUtility.writeLog("accessory opened, fd = " + fd);
        // Its listener, as CHTS brings it up: on a cold start CHTS is created only after this.
        RemoteLinkManager.getInstance();
        // The fd goes as decimal text: fd 57 gives "Link_Up,USB,57".
        MessageDispatcher.getInstance().postMessage("Link_Up,USB," + fd, 0);
    }

    @Override
    protected void onDestroy() {
        // Relies on uiSetup having been set in onCreate.
        uiSetup.unregisterBroadcasts();
        super.onDestroy();
    }
}
