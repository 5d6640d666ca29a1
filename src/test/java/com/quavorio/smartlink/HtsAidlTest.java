/*
 * Exercises the HtsInterface binder that a client app sees, before, during and after a Bluetooth
 * link. Without a link the availability query answers Resp_Con_Not_Available. After the head
 * unit's identification is answered, the same query names device 7, BT and the network, and
 * channel 7 carries bytes both ways through writeData and readData. Dropping the link queues
 * HTS_Conn_Dn and restores the unavailable answer, and a BT_Dn setting sent by the client releases
 * the server socket just as the system broadcast would.
 */
package com.quavorio.smartlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import app.bluetooth.BtConnectionManager;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import standin.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class HtsAidlTest {
    @Test
    public void clientAppTalksToTheHeadUnitThroughTheService() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<CHTS> service = Links.boot();
        BlockingQueue<String> messages = Links.queue();
        HtsInterface hts = Links.bind(service.get(), messages);
        // Asked before any head unit has connected.
        assertEquals("Resp_Con_Not_Available", hts.getProperty("Req_Con_Availability,x"));

        BluetoothServerSocket server = Links.listening(null);
        HeadUnit hu = new HeadUnit("HU-NET", 1, 7).connectBt(server, "00:11:22:33:44:66");
        // A non-null answer means the link is up before the message queue is polled.
        assertNotNull(hu.identifyUntilAnswered(15000));
        assertEquals("HTS_Conn_Up,7,BT,HU-NET", Links.poll(messages));
        assertEquals("Resp_Con_Available,7,BT,HU-NET", hts.getProperty("Req_Con_Availability,x"));

        byte[] out = "to the car ~|".getBytes(StandardCharsets.US_ASCII);
        // writeData returns the count of bytes it took, and the head unit then sees the same bytes
        // arrive on channel 7.
        assertEquals(out.length, hts.writeData(7, out, 0, out.length));
        assertArrayEquals(out, hu.nextOnChannel(7, 5000));
        hu.send(7, "from the car ~|".getBytes(StandardCharsets.US_ASCII));
        byte[] in = new byte[64];
        // readData fills from offset 0 and returns the count, here the 15 bytes the head unit
        // sent.
        int n = hts.readData(7, in, 0, in.length);
        assertEquals("from the car ~|", new String(in, 0, n, StandardCharsets.US_ASCII));
        assertEquals(7, hts.getState(7));
        // Channel 8 was never used, so it reports -1 while the open channel 7 reports its own id.
        assertEquals(-1, hts.getState(8));
        assertEquals(7, hts.getState(7));   // asking leaves the channel open
        // Offset 3 and length 3 send only "the" from out, so the head unit must see exactly those
        // bytes.
        assertEquals(3, hts.writeData(7, out, 3, 3));
        assertEquals("the", new String(hu.nextOnChannel(7, 5000), StandardCharsets.US_ASCII));

        hu.drop();
        // The down notice carries the same device, transport and network as the up notice did.
        assertEquals("HTS_Conn_Dn,7,BT,HU-NET", Links.poll(messages));
        assertEquals("Resp_Con_Not_Available", hts.getProperty("Req_Con_Availability,x"));
        Links.listening(server);   // the phone listens again before Bluetooth goes off

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        hts.setSetting("BT_Dn,XX");   // a client's setting reaches the app's listeners
        Links.until("BT_Dn from a client cleans up", new Callable<Boolean>() {
            public Boolean call() {
                return BtConnectionManager.getInstance().serverSocket == null;
            }
        });
    }
}
