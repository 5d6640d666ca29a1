/*
 * Follows the CHTS foreground notification from boot to quit and back. A fresh boot shows the red
 * disconnected notification with one Quit action, stores connectionStatus false and broadcasts
 * com.hu.disconnected. Firing the Quit action records the quit request, and the service's next
 * start command then stops being foreground. A boot while quit is recorded shows a short notice
 * without actions and stops the foreground about two seconds later.
 */
package com.quavorio.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import app.debug.HtsUtility;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    @Test
    public void bootStartsTheServiceAndQuitStopsItsForeground() throws Exception {
        ServiceController<CHTS> service = Links.boot();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.drawable.car_red, n.getSmallIcon().getResId());
        assertEquals("Disconnected from Infotainment Unit", Links.text(n));
        assertEquals("Quit Smartplay Studio", n.actions[0].title.toString());
        assertFalse(Links.prefs().getBoolean("connectionStatus", true));
        assertEquals("com.hu.disconnected", Links.lastBroadcast("com.hu.disconnected").getAction());

        // Sending the action's PendingIntent and idling the looper runs its target, which records
        // the quit and starts the service with a new intent.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HtsUtility.isQuitSalRequested(Links.app()));
        Intent quit = shadowOf(Links.app()).getNextStartedService();
        // Robolectric only records started services, so the recorded intent is delivered to the
        // same controller by hand.
        service.withIntent(quit).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        service.destroy();

        // started again while quit: only a short notice
        ServiceController<CHTS> again = Links.boot();
        n = shadowOf(again.get()).getLastForegroundNotification();
        assertEquals("Checking for available connections", Links.text(n));
        // A notification without actions may hold a null array, so null and empty both count as no
        // actions.
        assertEquals(0, n.actions == null ? 0 : n.actions.length);
        assertFalse(shadowOf(again.get()).isForegroundStopped());
        // Advancing the looper clock two seconds runs the delayed stop; until then the service
        // stays foreground.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(shadowOf(again.get()).isForegroundStopped());
    }
}
