/*
 * Drives SplashScreen under Robolectric with a paused main looper and advances virtual time to
 * check when and where it navigates. launch() expects the start to fall between 3400 and 3500 ms
 * and returns the queued intent. The first test uses it for an unauthenticated user and then an
 * authenticated one. The second test leaves the screen early and expects no start at all.
 */
package com.quavorio.smartlink.hts.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quavorio.smartlink.hts.authentication.PrimaryUserRegistrationActivity;
import com.quavorio.smartlink.hts.remotelinkmgr.CAoapNetworkMonitor;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void newUserGoesToRegistrationAndRegisteredUserHome() {
        assertEquals(PrimaryUserRegistrationActivity.class.getName(), launch().getComponent().getClassName());

        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).setAuthentication(true);
        assertEquals(CAoapNetworkMonitor.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void leavingBeforeTheDelayOpensNothing() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Runs well past the 3500 ms by which launch() sees a start, so any start still pending
        // after destroy would appear here.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    private Intent launch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The 3400 ms and 100 ms steps bracket the start: nothing may have started at 3400 ms, but
        // by 3500 ms the activity must be finishing with an intent queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3400));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }
}
