/*
 * Runs a USB link from a cold start through to detach. The accessory-attached activity starts
 * CHTS, which the test builds and binds; it hands CHTS one end of a socket pair as the accessory
 * descriptor and keeps the other end. HeadUnit then talks over the channel from plugIn() until
 * identification is answered, "HTS_Conn_Up" arrives, and the app saves and broadcasts the USB
 * connection. An oversized frame on an unopened channel must not break the stream. After the head
 * unit hangs up and the detach broadcast follows, the test waits until the descriptor end handed
 * to CHTS is closed.
 */
package com.quavorio.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import com.quavorio.smartlink.hts.remotelinkmgr.CAoapNetworkMonitor;
import standin.HeadUnit;

/**
 * The shadow classes replace the platform UsbManager and file descriptor behaviour for this test
 * only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccessoryShadows.UsbManagerShadow.class, AccessoryShadows.PfdShadow.class})
public class UsbLinkTest {
    @Test
    public void accessoryLinksOverUsbFromAColdStartAndDetachCloses() throws Exception {
        // the head unit is plugged in while the app is not running: the system starts the home
        // screen with the accessory, and CHTS is created only after it
        SocketChannel usb = AccessoryShadows.plugIn();
        UsbAccessory accessory = new UsbAccessory("Quavorio", "HeadUnit", "car", "1.0", null, "SN1");
        Robolectric.buildActivity(CAoapNetworkMonitor.class,
                new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                        .putExtra(UsbManager.EXTRA_ACCESSORY, accessory)).setup();
        // The attach activity started CHTS; Robolectric only records that, so the test builds and
        // starts the service itself.
        Intent started = shadowOf(Links.app()).getNextStartedService();
        assertEquals(CHTS.class.getName(), started.getComponent().getClassName());
        ServiceController<CHTS> service = Robolectric.buildService(CHTS.class, started).create().startCommand(0, 1);
        BlockingQueue<String> messages = Links.queue();
        HtsInterface hts = Links.bind(service.get(), messages);
        // Index 1 goes to CHTS inside a descriptor; index 0 stays here so the test can see when
        // CHTS closes its end.
        final SocketChannel[] nativeFd = AccessoryShadows.pair();
        hts.sendDescriptor(AccessoryShadows.pfd(nativeFd[1]));
        // Non-blocking, a read returns 0 while the pair is open and -1 once the other end is
        // closed, which the final wait relies on.
        nativeFd[0].configureBlocking(false);

        HeadUnit hu = new HeadUnit("HU-USB", 1, 5).connectUsb(usb);
        // Repeats identification for up to 15 s until the phone answers.
        assertNotNull(hu.identifyUntilAnswered(15000));
        // The 5 and the name match the values passed to HeadUnit, with USB as the link type.
        assertEquals("HTS_Conn_Up,5,USB,HU-USB", Links.poll(messages));
        final SharedPreferences prefs = Links.prefs();
        // The preference and the broadcast are written after the message, from the app's own
        // threads, so the test polls for both.
        Links.until("connected", new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getBoolean("connectionStatus", false) && Links.lastBroadcast("com.hu.connected") != null;
            }
        });
        assertEquals("USB", prefs.getString("connectionType", null));
        assertEquals("USB", Links.lastBroadcast("com.hu.connected").getStringExtra("conn_type"));
        // 32767 is the largest signed 16-bit value, so the length sits just past that range.
        hu.send(9, new byte[40000]);   // over 32767 bytes on a channel the phone hasn't opened
        hu.identify();   // is skipped, and the link still answers
        // A heartbeat arriving after the skipped frame shows the phone is still reading frames in
        // step.
        assertNotNull(hu.nextHeartbeat(5000));

        hu.drop();   // the head unit hangs up: the link goes down before the detach arrives
        assertEquals("HTS_Conn_Dn,5,USB,HU-USB", Links.poll(messages));
        Links.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        // Only a closed far end makes the non-blocking read return -1.
        Links.until("native descriptor closed", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return nativeFd[0].read(ByteBuffer.allocate(8)) == -1;
            }
        });
    }
}
