/*
 * Robolectric tests for HtsUtility's device helpers, driven by shadow services. They cover the
 * Bluetooth name and support, the telephony call state, screen lock from PowerManager and
 * KeyguardManager, A2DP proxy requests, and the mirror config and supported-app list read from
 * bundled resources. Each shadow is set just before the call it affects, so every assertion
 * reflects only the state arranged above it.
 */
package app.debug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HtsUtilityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void utilitiesReportDeviceStateAndBundledConfig() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Spaces are dropped and each of the three non-ASCII UTF-16 units, including both halves
        // of the surrogate pair, becomes '?'.
        adapter.setName("My Car \u266A\uD83D\uDE97");
        assertEquals("MyCar???", HtsUtility.getBluetoothFriendlyName());

        // Granted first so the call-state query is permitted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // RINGING maps to "CallRinging", OFFHOOK to "CallActive" and IDLE to "NoCall".
        assertEquals("CallRinging", HtsUtility.getPhoneCallState(app));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("CallActive", HtsUtility.getPhoneCallState(app));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("NoCall", HtsUtility.getPhoneCallState(app));

        // The bundled config gives seven comma-separated values in a fixed order; the missing-key
        // test below shows that a config lacking any one key gives null.
        assertEquals("2000000,30,1,1,0,1,2", HtsUtility.getMirrorConfigDetails(app));
        assertEquals(Arrays.asList("com.quavorio.aha", "com.quavorio.navimaps", "com.quavorio.rca"),
                HtsUtility.getSuppAppPkgNames(app));
        // Default shadow state is interactive and not keyguarded, so the screen does not count as
        // locked.
        assertFalse(HtsUtility.isScreenLocked(app));
    }

    @Test
    public void friendlyNameFallsBackWhenEmptyOrUnsupported() {
        // An empty name gives "UNKNOWN"; once Bluetooth is reported unsupported, the same call
        // gives "NOT_SUPPORTED" instead.
        BluetoothAdapter.getDefaultAdapter().setName("");
        assertEquals("UNKNOWN", HtsUtility.getBluetoothFriendlyName());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("NOT_SUPPORTED", HtsUtility.getBluetoothFriendlyName());
    }

    @Test
    public void mirrorConfigWithMissingKeyGivesNull() {
        // Has six keys, one fewer than the seven values the full config produces.
        final String json = "{\"bitrate\":1,\"fps\":2,\"iframe\":3,\"enable_profile\":false,"
                + "\"enable_level\":true,\"profile\":4}";
        // getResources returns Resources whose openRawResource ignores the id and always serves
        // the JSON above, so any raw config read gets it.
        Context ctx = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources real = app.getResources();
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream(json.getBytes());
                    }
                };
            }
        };
        assertNull(HtsUtility.getMirrorConfigDetails(ctx));
    }

    @Test
    public void a2dpProxyNeedsArgumentsAndBluetoothOn() {
        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) { }
            public void onServiceDisconnected(int profile) { }
        };
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A null context or a null listener returns false even with the adapter enabled; both
        // arguments with the adapter on return true, and disabling it makes the same call false.
        assertFalse(HtsUtility.requestA2dpProxy(null, listener));
        assertFalse(HtsUtility.requestA2dpProxy(app, null));
        assertTrue(HtsUtility.requestA2dpProxy(app, listener));
        shadowOf(adapter).setEnabled(false);
        assertFalse(HtsUtility.requestA2dpProxy(app, listener));
    }

    @Test
    public void screenCountsAsLockedWhenOffOrKeyguarded() {
        // A screen that is not interactive counts as locked. An interactive screen also counts as
        // locked when the keyguard is in restricted input mode.
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIsInteractive(false);
        assertTrue(HtsUtility.isScreenLocked(app));
        shadowOf(pm).setIsInteractive(true);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setInRestrictedInputMode(true);
        assertTrue(HtsUtility.isScreenLocked(app));
    }
}
