/*
 * Helpers the CHTS link tests share, all built on Robolectric's shadows. boot() must come first:
 * it fires the boot broadcast, checks that the app asked for CHTS, and creates and starts the
 * service. bind() then connects a client and turns every callback message into an entry in a queue
 * that poll() reads. until() is the waiting loop behind listening(): it runs main-looper work
 * between checks so that work posted from the app's own threads gets done. lastBroadcast() and
 * text() read what the app sent out or showed.
 */
package com.quavorio.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.RemoteException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import app.bluetooth.BtConnectionManager;

/** What the link tests share: boot the service, wait on the app's threads, read what it shows. */
final class Links {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Mode 0 is private mode, and UsbLinkTest reads connectionStatus and connectionType from
        // this file.
        return app().getSharedPreferences("MyPref", 0);
    }

    /** the phone boots: CStartup starts CHTS, which the system then creates and starts */
    static ServiceController<CHTS> boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver runs only when the main looper is idled; without this step no started
        // service is recorded and started would be null.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(CHTS.class.getName(), started.getComponent().getClassName());
        // Robolectric does not create a started service by itself, so it is built here from the
        // recorded intent; startId 1 marks the first start.
        return Robolectric.buildService(CHTS.class, started).create().startCommand(0, 1);
    }

    /** a client app binds CHTS through its intent and registers a callback */
    static HtsInterface bind(CHTS service, final BlockingQueue<String> messages) throws RemoteException {
        Intent bind = new Intent("com.quavorio.smartlink.CHTS").setPackage(app().getPackageName());
        // Checks that the manifest resolves the action to CHTS, so a changed intent filter fails
        // here and not later in the test.
        assertEquals(CHTS.class.getName(),
                app().getPackageManager().resolveService(bind, 0).serviceInfo.name);
        // onBind is called on the built service directly; the system binding path is not
        // exercised.
        HtsInterface hts = HtsInterface.Stub.asInterface(service.onBind(bind));
        hts.registerCallback(new HtsCallback.Stub() {
            @Override
            public void onMessage(String message) {
                // The callback may run off the test thread; the BlockingQueue carries each message
                // to the test, which takes it with poll().
                messages.add(message);
            }
        });
        return hts;
    }

    static BlockingQueue<String> queue() {
        return new LinkedBlockingQueue<>();
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        // Waits at most 15 s in real time; fail() throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            // Idling runs what the app posted to the main thread, and the 5 ms sleep lets its
            // background threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A last idle runs anything posted around the moment the condition became true, such as a
        // broadcast, before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the SPP server socket the phone listens on, once it is a new one */
    static BluetoothServerSocket listening(final BluetoothServerSocket old) throws Exception {
        until("the phone listens", new Callable<Boolean>() {
            public Boolean call() {
                BluetoothServerSocket s = BtConnectionManager.getInstance().serverSocket;
                // Waiting for a socket other than old lets a caller wait for a fresh listen after
                // a drop; pass null for the first listen.
                return s != null && s != old;
            }
        });
        return BtConnectionManager.getInstance().serverSocket;
    }

    static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Walks from the end so that the newest matching broadcast wins; returns null if none was
        // sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    static String text(Notification n) {
        // String.valueOf gives "null" for a notification without text instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static String poll(BlockingQueue<String> q) throws InterruptedException {
        // Returns null after 10 s with no message, so an assertion fails instead of the test
        // hanging.
        return q.poll(10, TimeUnit.SECONDS);
    }
}
