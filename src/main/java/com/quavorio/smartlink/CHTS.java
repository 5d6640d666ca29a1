package com.quavorio.smartlink;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.bluetooth.BtConnectionManager;
import app.debug.HtsUtility;
import app.io.MessageDispatcher;
import app.io.MessageListener;
import app.service.ServiceManager;

import com.quavorio.smartlink.hts.remotelinkmgr.CAoapDetachMonitor;
import com.quavorio.smartlink.hts.remotelinkmgr.CAoapNetworkMonitor;
import com.quavorio.smartlink.hts.remotelinkmgr.CBTNetworkMonitor;
import com.quavorio.smartlink.hts.remotelinkmgr.RemoteLinkManager;
import com.quavorio.smartlink.hts.ui.Authentication;
import com.quavorio.smartlink.hts.ui.NotificationHelper;

import java.io.IOException;
import java.util.Arrays;

/**
 * Long-running service that exposes an AIDL binder, relaying setting and property strings through
 * MessageDispatcher and reading and writing numbered channels of RemoteLinkManager, while keeping
 * a foreground notification that shows the connection state. On creation it starts ServiceManager,
 * registers itself as the dispatcher's listener, stores the connection flag as false, and
 * registers receivers for package changes, Bluetooth state and AOAP detach. Messages arriving
 * through sendExternalAsyncMsg go to every registered callback on a new thread. When a message
 * announces a connection going up or down, it also updates SharedPreferences "MyPref", the
 * notification and a connection broadcast. A descriptor handed in over the binder is kept until
 * the detach broadcast closes it.
 */
public class CHTS extends Service implements MessageListener {

    private MessageDispatcher messageBridge;
    private ServiceManager serviceManager;
    private BtConnectionManager hostLinkManager;
    private SharedPreferences prefs;

    private BroadcastReceiver deviceEventsReceiver;
    private BroadcastReceiver btNetworkReceiver;
    private BroadcastReceiver aoapDetachReceiver;

    /**
     * Callbacks registered over the binder; RemoteCallbackList drops an entry when its remote
     * process dies.
     */
    private final RemoteCallbackList<HtsCallback> callbacks = new RemoteCallbackList<HtsCallback>();

    /**
     * Created with the service, so delayed runnables run on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Set through sendDescriptor and cleared by CloseFdReceiver; a later non-null descriptor
     * replaces the stored one.
     */
    private ParcelFileDescriptor nativeFd = null;

    /**
     * These methods run on binder threads, not on the main thread.
     */
    private final HtsInterface.Stub binder = new HtsInterface.Stub() {

        @Override
        public void setSetting(String settingString) throws RemoteException {
            Log.d("CRPCServer", "postAsyncMsg " + settingString);
            // Posted without waiting, so the client gets no result back.
            messageBridge.postMessage(settingString, 0);
        }

        @Override
        public String getProperty(String property) throws RemoteException {
            Log.d("CRPCServer", "postSyncMsg " + property);
            // Blocks this binder thread until the dispatcher returns, and passes the response
            // string back unchanged.
            String response = messageBridge.callSync(property, 0);
            Log.d("CRPCServer", "postSyncMsg " + response);
            return response;
        }

        @Override
        public void registerCallback(HtsCallback cb) throws RemoteException {

            Log.d("CRPCServer", "register call back called!!!!!!");
            // A null callback is ignored instead of being registered.
            if (cb != null)
                callbacks.register(cb);

        }

        @Override
        public void unregisterCallback(HtsCallback cb) throws RemoteException {

            Log.d("CRPCServer", "unregister call back called!!!!!!");
            if (cb != null)
                callbacks.unregister(cb);

        }

        @Override
        public void sendDescriptor(ParcelFileDescriptor fd)
                throws RemoteException {
            // A null descriptor leaves the one already stored in place.
            if (fd != null)
                nativeFd = fd;
        }

        @Override
        public int writeData(int id, byte[] iBuffer, int off, int len)
                throws RemoteException {
            // Copies exactly the slice off to off+len; for example, off 4 and len 10 copy indexes
            // 4 to 13. copyOfRange throws when off is negative or past the array, throws when len
            // is negative, and pads with zeros when the slice runs past the end.
            return RemoteLinkManager.getInstance().writeChannel(id, Arrays.copyOfRange(iBuffer, off, off + len), len);
        }

        @Override
        public int readData(int id, byte[] oBuffer, int off, int len)
                throws RemoteException {

            // The channel writes straight into the caller's buffer at off, and its return value
            // goes back to the client unchanged.
            return RemoteLinkManager.getInstance().readChannel(id, oBuffer, off, len);
        }

        @Override
        public int getState(int id) throws RemoteException {
            return RemoteLinkManager.getInstance().getChannelState(id);
        }
    };

    @Override
    public IBinder onBind(Intent arg) {
        // Starting itself here keeps the service alive after clients unbind. The foreground-start
        // requirement is already met, because onCreate has called startForeground through
        // onServiceStarted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(
                    new Intent(getApplicationContext(), CHTS.class));
        } else {
            getApplicationContext().startService(
                    new Intent(getApplicationContext(), CHTS.class));
        }
        Log.d("CRPCServer", "On bind ");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("CRPCServer", "onCreate ");
        HtsUtility
                .writeLog("CHTS service created: version: 1920-3.1.0(22) - release");
        messageBridge = MessageDispatcher.getInstance();
        // Called only so the singleton exists early; the result is discarded.
        RemoteLinkManager.getInstance();
        serviceManager = ServiceManager.getInstance();
        hostLinkManager = BtConnectionManager.getInstance();
        prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        serviceManager.start(this);
        messageBridge.setListener(this);
        // Stores the connection flag as false, shows the disconnected notification (which calls
        // startForeground) and sends the disconnected broadcast.
        onServiceStarted();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Connects only if Bluetooth is already on at creation; later changes go to
        // CBTNetworkMonitor.
        if (bluetoothAdapter != null &&
                bluetoothAdapter.isEnabled()) {
            Log.d("CRPCServer", "onCreate: :sending BT_UP");
            hostLinkManager.connect(true);
        }
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry package: URIs, so without this data scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");

        deviceEventsReceiver = new DeviceEventsReceiver();
        registerReceiver(deviceEventsReceiver, intentFilter);

        IntentFilter btFilter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        btFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        btNetworkReceiver = new CBTNetworkMonitor();
        registerReceiver(btNetworkReceiver, btFilter);

        IntentFilter detachFilter = new IntentFilter(CAoapDetachMonitor.detachAction);
        aoapDetachReceiver = new CloseFdReceiver();
        registerReceiver(aoapDetachReceiver, detachFilter);
    }

    @Override
    public void onDestroy() {
        Log.d("CRPCServer", "onDestroy ");
        // Every receiver registered in onCreate is unregistered here, before the superclass
        // teardown.
        unregisterReceiver(deviceEventsReceiver);
        unregisterReceiver(btNetworkReceiver);
        unregisterReceiver(aoapDetachReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("CRPCServer", "onStartCommand ");
        // START_STICKY recreation can deliver a null intent, which is why the null check is
        // needed. The stop extra comes from NotificationActionReceiver; it removes the
        // notification but keeps the service running. Otherwise, while no connection is stored,
        // the disconnected notification is posted again.
        if (intent != null && intent.getBooleanExtra("stopForeground", false)) {
            Log.d("CRPCServer", "onStartCommand: STOP called");
            stopForeground(true);
        } else if (!HtsUtility.isConnectionStatus(this)) {
            updateForegroundNotification(R.drawable.car_red, "Disconnected from Infotainment Unit", 1);
        }
        return Service.START_STICKY;
    }

    private class CloseFdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the field after closing means a second detach broadcast only logs instead
            // of closing again.
            if (nativeFd != null) {
                try {
                    Log.d("CRPCServer", "Closing native FD");
                    nativeFd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                nativeFd = null;
            } else {
                Log.d("CRPCServer", "Null FD");
            }
        }
    }

    public void onServiceStarted() {
        Log.d("CRPCServer", "onServiceStarted: called");

        // commit writes synchronously, so the flag is stored before the broadcast below goes out.
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("connectionStatus", false);
        e.commit();

        updateForegroundNotification(R.drawable.car_red, "Disconnected from Infotainment Unit", 1);
        sendConnectionBroadcast(0, null);
    }

    /**
     * connected 0 sends the disconnected action and ignores connType; any other value sends the
     * connected action with connType as the conn_type extra.
     */
    private void sendConnectionBroadcast(int connected, String connType) {

        Intent intent = new Intent();

        if (connected == 0) {
            intent.setAction("com.hu.disconnected");

        } else {
            intent.setAction("com.hu.connected");
            intent.putExtra("conn_type", connType);
        }

        sendBroadcast(intent);
    }

    /**
     * @param icon    image to show in the notification
     * @param message string to show in the notification
     * @param id      notification identifier
     */

    private void updateForegroundNotification(int icon, CharSequence message,
                                              int id) {
        // Tapping the notification sends a PendingIntent.getActivity intent aimed at
        // CAoapNetworkMonitor.
        Intent i = new Intent(this, CAoapNetworkMonitor.class);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                i, PendingIntent.FLAG_MUTABLE);
        Intent intentActionReceiver = new Intent(this,
                NotificationActionReceiver.class);
        intentActionReceiver.putExtra("notificationId", id);

        // The green icon gives the connected notification and clears the quit flag. Any other icon
        // after a quit request shows a "checking" notification and removes it 2000 ms later.
        // Otherwise it shows the disconnected notification with a quit action that broadcasts to
        // NotificationActionReceiver.
        if (icon == R.drawable.car_green) {
            NotificationCompat.Builder notification = buildNotification(icon, message, contentIntent,
                    "Infotainment connection updates");
            Notification notificationObj = notification.build();
            startForeground(id, notificationObj);
            // Clearing the flag on connect means the next disconnect shows the quit action again
            // instead of the brief check.
            HtsUtility.setQuitSalRequested(getApplicationContext(), false);
        } else {

            if (HtsUtility.isQuitSalRequested(getApplicationContext())) {
                NotificationCompat.Builder notification = buildNotification(icon,
                        "Checking for available connections", contentIntent,
                        "Connection checks in background");
                Notification notificationObj = notification.build();
                startForeground(id, notificationObj);
                // startForeground is still called first, so a pending startForegroundService is
                // satisfied before the notification is dropped.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        stopForeground(true);
                    }
                }, 2000);
            } else {

                PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                        0, intentActionReceiver,
                        PendingIntent.FLAG_MUTABLE);
                NotificationCompat.Builder notification = buildNotification(icon, message, contentIntent,
                        "Infotainment connection updates");
                notification.setColor(getResources().getColor(R.color.black));
                notification.addAction(0, "Quit Smartplay Studio", pendingIntent);

                Notification notificationObj = notification.build();
                startForeground(id, notificationObj);
            }
        }

    }

    private NotificationCompat.Builder buildNotification(int icon, CharSequence message,
                                             PendingIntent contentIntent, String channelId) {
        NotificationCompat.Builder notification = null;
        // The channel is chosen by exact match on the label; each label maps to its own channel id
        // at low importance.
        if (channelId.equals("Infotainment connection updates")) {
            notification = NotificationHelper.getNotificationBuilder(this,
                    "com.quavorio.smartlink.channel.id.foreground_default", NotificationManager.IMPORTANCE_LOW,
                    "Infotainment connection updates");
        } else if (channelId.equals("Connection checks in background")) {
            notification = NotificationHelper.getNotificationBuilder(this,
                    "com.quavorio.smartlink.channel.id.foreground_low", NotificationManager.IMPORTANCE_LOW,
                    "Connection checks in background");
        }
        notification.setSmallIcon(icon)
                .setContentTitle("Smartplay Studio")
                .setContentText(message)
                .setContentIntent(contentIntent);

        return notification;
    }

    /**
     * Serializes sendExternalAsyncMsg, so preference edits and notification updates for successive
     * messages never interleave.
     */
    private final Object asyncLock = new Object();

    @Override
    public void sendExternalAsyncMsg(final String msg) {
        Log.d("CRPCServer", "sendExternalAsyncMsg: ENTERED");
        synchronized (asyncLock) {

            // Callbacks run on their own thread so remote onMessage calls never block this lock;
            // broadcasts of successive messages may still reach clients in either order.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    broadcastAsyncMsg(msg);
                }

            });

            thread.start();
            // Fields are comma-separated, with the command first and the connection type third.
            // For example, "HTS_Conn_Up,a,b" gives type "b". Limit 0 drops trailing empty fields,
            // so "HTS_Conn_Dn,a," has only two fields and indexing [2] throws.
            String[] splitStr = msg.split(",", 0);
            SharedPreferences.Editor e = prefs.edit();
            // Commands other than these two are only passed on to the callbacks.
            if (splitStr[0].contentEquals("HTS_Conn_Dn")) {
                Log.d("CRPCServer", "HTS CONN DN");
                e.putBoolean("connectionStatus", false);
                e.putString("connectionType", splitStr[2]);
                e.commit();

                updateForegroundNotification(R.drawable.car_red,
                        "Disconnected from Infotainment System", 1);
                sendConnectionBroadcast(0, splitStr[2]);
            } else if (splitStr[0].contentEquals("HTS_Conn_Up")) {
                Log.d("CRPCServer", "HTS CONN UP " + msg);
                // In this branch the notification is updated before the flag is stored, the
                // reverse of the down branch.
                updateForegroundNotification(R.drawable.car_green,
                        "Connected to Infotainment System", 1);
                e.putBoolean("connectionStatus", true);
                e.putString("connectionType", splitStr[2]);
                e.commit();
                // The authentication check runs only while the stored flag is false, so once it
                // succeeds it is never repeated.
                if (!prefs.getBoolean("isAuthenticated", false)) {
                    if (Authentication.checkAuthentication()) {
                        e.putBoolean("isAuthenticated", true);
                    }
                    e.commit();
                }

                sendConnectionBroadcast(1, splitStr[2]);
            }
        }
    }

    private void broadcastAsyncMsg(String msg) {
        // beginBroadcast calls may not nest; locking on the list keeps concurrent message threads
        // from overlapping, which would throw IllegalStateException.
        synchronized (callbacks) {
            Log.d("CRPCServer", "asyncMsgCallback beginBroadcast :: " + msg);
            int count = callbacks.beginBroadcast();
            Log.d("CRPCServer", "NO OF REGISTERED CALLEES : " + count);
            for (int i = 0; i < count; i++) {
                try {
                    Log.e("CRPCServer", "asyncMsgCallback before");
                    callbacks.getBroadcastItem(i).onMessage(msg);
                    Log.e("CRPCServer", "asyncMsgCallback after");
                } catch (RemoteException e) {
                    // The RemoteCallbackList will take care of removing the
                    // dead object for us.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbacks.finishBroadcast();
            Log.e("CRPCServer", "finishBroadcast");
        }
    }
}
