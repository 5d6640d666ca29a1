/*
 * Turns the Bluetooth adapter's state-change broadcast into dispatcher messages: "BT_Up,XX" when
 * the state reaches STATE_ON and "BT_Dn,XX" when it reaches STATE_OFF.
 */
package com.quavorio.smartlink.hts.remotelinkmgr;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.io.MessageDispatcher;

// Tells BtConnectionManager when the Bluetooth adapter is switched on or off
public class CBTNetworkMonitor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // A missing extra gives ERROR, which matches neither branch. The turning-on and
            // turning-off states are ignored too, so each switch posts exactly one message.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            Log.d("CBTNetworkMonitor", "adapter state " + state);
            if (state == BluetoothAdapter.STATE_ON) {
                MessageDispatcher.getInstance().postMessage("BT_Up,XX", 0);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                MessageDispatcher.getInstance().postMessage("BT_Dn,XX", 0);
            }
        }
    }
}
