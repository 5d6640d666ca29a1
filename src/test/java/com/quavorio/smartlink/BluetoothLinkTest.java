/*
 * Runs a head unit through the whole Bluetooth life of the booted CHTS service. The head unit
 * connects to the listening socket and identifies itself, and the service answers with a
 * heartbeat, stores the link in shared preferences, broadcasts that it is connected and turns its
 * notification green. Dropping the link reverses all three, a second head unit with another
 * version gets no answer, and turning Bluetooth off makes BtConnectionManager release its server
 * socket. Each step waits through Links.until because the service works on its own threads.
 */
package com.quavorio.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import app.bluetooth.BtConnectionManager;
import app.prefs.AppPrefs;
import standin.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
    @Test
    public void headUnitLinksOverBluetoothAndDrops() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Set before boot; the connected state checked later must then show isAuthenticated as
        // true.
        AppPrefs.getInstance(Links.app()).setAuthentication(true);
        ServiceController<CHTS> service = Links.boot();
        final SharedPreferences prefs = Links.prefs();
        BluetoothServerSocket server = Links.listening(null);

        // With 1 and 7 as the ids, the answer carries OWN_DEVICE_ID 7 and PEER_DEVICE_ID 1, and 7
        // is the id later messages name.
        HeadUnit hu = new HeadUnit("HU-NET", 1, 7).connectBt(server, "00:11:22:33:44:55");
        hu.identify();   // the first frame, sent once, as the phone connects: it is kept
        JSONObject hb = hu.nextHeartbeat(10000);
        // Compared as exact JSON text, so the field order and the version string are both part of
        // what is checked.
        assertEquals("{\"NETWORK_ID\":\"HU-NET\",\"OWN_DEVICE_ID\":7,\"PEER_DEVICE_ID\":1,\"HTS_VERSION\":\"MSIL-1.0\"}",
                hb.toString());
        // Both the stored status and the broadcast must appear, because the service may write one
        // before it sends the other.
        Links.until("HTS_Conn_Up", new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getBoolean("connectionStatus", false) && Links.lastBroadcast("com.hu.connected") != null;
            }
        });
        assertEquals("BT", prefs.getString("connectionType", null));
        assertTrue(prefs.getBoolean("isAuthenticated", false));
        assertEquals("BT", Links.lastBroadcast("com.hu.connected").getStringExtra("conn_type"));
        // The foreground notification is replaced in place: once the link is up it has the green
        // icon and the connected text.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.drawable.car_green, n.getSmallIcon().getResId());
        assertEquals("Connected to Infotainment System", Links.text(n));

        // Each frame now arrives in two reads, so an answer proves the phone joins partial reads
        // into whole frames.
        hu.splitWrites = true;   // each frame reaches the phone in two reads
        hu.identify();   // its heartbeat is answered
        assertNotNull(hu.nextHeartbeat(5000));

        // Cleared before the drop, so any connected broadcast seen afterwards could only come from
        // the second head unit.
        shadowOf(Links.app()).clearBroadcastIntents();
        hu.drop();
        Links.until("HTS_Conn_Dn", new Callable<Boolean>() {
            public Boolean call() {
                return !prefs.getBoolean("connectionStatus", true) && Links.lastBroadcast("com.hu.disconnected") != null;
            }
        });
        n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.drawable.car_red, n.getSmallIcon().getResId());
        assertEquals("Disconnected from Infotainment System", Links.text(n));
        // Same ids but a different HTS_VERSION; it connects to the socket the phone listens on
        // again after the drop.
        HeadUnit other = new HeadUnit("HU-NET", 1, 7).version("MSIL-0.9")
                .connectBt(Links.listening(server), "00:11:22:33:44:66");   // the next head unit
        other.identify();
        // No heartbeat within 2.5 s and no new connected broadcast means the version mismatch kept
        // the link down.
        assertNull(other.nextHeartbeat(2500));   // wrong version: no answer, no link
        assertNull(Links.lastBroadcast("com.hu.connected"));

        // The adapter state and the STATE_OFF broadcast are both changed, and the manager must
        // then let go of its server socket.
        shadowOf(adapter).setEnabled(false);
        Links.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Links.until("BT_Dn cleans up", new Callable<Boolean>() {
            public Boolean call() {
                return BtConnectionManager.getInstance().serverSocket == null;
            }
        });
    }
}
