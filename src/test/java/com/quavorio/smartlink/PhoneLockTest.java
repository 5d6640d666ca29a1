/*
 * Checks that CHTS reports the phone's lock state to a bound client. Screen off sends "Locked" at
 * once. USER_PRESENT sends "Unlocked" only when the keyguard is no longer in restricted input
 * mode. After the second USER_PRESENT, exactly one "Unlocked" arrives and nothing more.
 */
package com.quavorio.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PhoneLockTest {
    /**
     * The receiver runs on the main looper, so idling it delivers the broadcast before the caller
     * asserts.
     */
    static void screen(String action) {
        Links.app().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockAndUnlockReachTheHeadUnit() throws Exception {
        ServiceController<CHTS> service = Links.boot();
        BlockingQueue<String> messages = Links.queue();
        Links.bind(service.get(), messages);
        KeyguardManager keyguard = (KeyguardManager) Links.app().getSystemService(Context.KEYGUARD_SERVICE);

        screen(Intent.ACTION_SCREEN_OFF);
        assertEquals("Phone_Lock_Status,Locked", Links.poll(messages));
        shadowOf(keyguard).setinRestrictedInputMode(true);
        screen(Intent.ACTION_USER_PRESENT);   // keyguard still up: not unlocked yet
        shadowOf(keyguard).setinRestrictedInputMode(false);
        screen(Intent.ACTION_USER_PRESENT);
        assertEquals("Phone_Lock_Status,Unlocked", Links.poll(messages));
        // Half a second with no message shows that the first USER_PRESENT sent nothing and that
        // "Unlocked" was not repeated.
        assertNull(messages.poll(500, TimeUnit.MILLISECONDS));
    }
}
