/*
 * Checks how the service reacts to package install and removal broadcasts for one package, AHA.
 * Each event updates installStatus for that package in the appinfo table of AppinfoDB. Once a head
 * unit is linked, the removal also reaches the bound client as a Sl_Supported_App_Update message
 * naming the package, while an event for the app's own package produces nothing.
 */
package com.quavorio.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import java.util.concurrent.BlockingQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import standin.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {
    static final String AHA = "com.quavorio.aha";

    static void packageEvent(String action, String pkg) {
        Links.app().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        // Idling the main looper runs the broadcast receivers before the caller reads the
        // database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String installStatus() {
        // Reads the column straight from the app's database as text: "1" after the install here
        // and "0" after the removal.
        try (Cursor c = Links.app().openOrCreateDatabase("AppinfoDB", 0, null)
                .rawQuery("SELECT installStatus FROM appinfo WHERE package = ?", new String[] {AHA})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void packageChangesRefreshAppInfoAndReachTheHeadUnit() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<CHTS> service = Links.boot();
        BlockingQueue<String> messages = Links.queue();
        HtsInterface hts = Links.bind(service.get(), messages);
        PackageInfo aha = new PackageInfo();
        aha.packageName = AHA;
        shadowOf(Links.app().getPackageManager()).installPackage(aha);
        // The package is installed before its event so the receiver can find it; with no head
        // unit, only the database changes.
        packageEvent(Intent.ACTION_PACKAGE_ADDED, AHA);   // not connected: only the database
        assertEquals("1", installStatus());

        HeadUnit hu = new HeadUnit("HU-NET", 1, 7).connectBt(Links.listening(null), "00:11:22:33:44:77");
        assertNotNull(hu.identifyUntilAnswered(15000));
        // The first queued message is the link-up notice with the device id, the transport and the
        // network id.
        assertEquals("HTS_Conn_Up,7,BT,HU-NET", Links.poll(messages));

        shadowOf(Links.app().getPackageManager()).deletePackage(AHA);
        // This event names the app itself and must queue nothing, so the next poll can only see
        // the removal's message.
        packageEvent(Intent.ACTION_PACKAGE_ADDED, Links.app().getPackageName());   // never for the app itself
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, AHA);
        assertEquals("Sl_Supported_App_Update," + AHA, Links.poll(messages));
        assertEquals("0", installStatus());
    }
}
