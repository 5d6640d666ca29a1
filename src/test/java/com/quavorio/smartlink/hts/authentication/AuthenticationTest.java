/*
 * Drives registration through the real activities against Backend, which records each request by
 * name and hands out OTPs. setUp restarts Backend, gives the device an ANDROID_ID and runs the
 * app's onCreate again so the app picks that id up as its device token. Each test types into
 * fields and clicks, then waits with until(). until() idles the main looper, where network replies
 * are delivered, and checks the screen that opens next, what was saved in AppPrefs and
 * Backend.calls(). otpScreen() and register() chain the phone and OTP screens so later tests start
 * from a registered user.
 */
package com.quavorio.smartlink.hts.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.quavorio.smartlink.R;
import com.quavorio.smartlink.hts.remotelinkmgr.CAoapNetworkMonitor;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import app.prefs.AppPrefs;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.Backend;

/** Registration through the real screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    /**
     * Seventeen characters, long enough to pass the local check and be sent to the server.
     */
    private static final String VIN = "MA3EWDE1S00123456";
    /**
     * Ten digits: phoneNumberRules shows 11 flagged while typing and 9 rejected on Next.
     */
    private static final String PHONE = "9876543210";
    private Application app;
    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        // Started before every test; several tests expect Backend.calls() to start empty.
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        // the device has an id, which the app keeps as its device token when it starts
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a7d0c41e2f9b368");
        // onCreate runs again after the id is set, because the app reads it at start; reversing
        // the two steps would leave the old token.
        app.onCreate();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        prefs = AppPrefs.getInstance(app);
    }

    @Test
    public void registerVehicle() throws Exception {
        PrimaryUserRegistrationActivity a = Robolectric.setupActivity(PrimaryUserRegistrationActivity.class);
        type(a, R.id.edit_text_vin, VIN);
        click(a, R.id.button_next);
        Intent next = nextActivity();
        assertEquals(PhoneNumberActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isVin", false));
        assertEquals(VIN, next.getStringExtra("vinRegNumber"));
        // Exactly one validation request is sent for a valid VIN.
        assertEquals(Arrays.asList("VinNoValidation"), Backend.calls());
    }

    @Test
    public void continueAsGuest() throws Exception {
        PrimaryUserRegistrationActivity a = Robolectric.setupActivity(PrimaryUserRegistrationActivity.class);
        click(a, R.id.tv_continue_as_guest);
        assertEquals(CAoapNetworkMonitor.class.getName(), nextActivity().getComponent().getClassName());
        // From the registration screen, going on as a guest finishes that screen; from the phone
        // screen, the home intent clears the task instead.
        assertTrue(a.isFinishing());

        PhoneNumberActivity p = Robolectric.setupActivity(PhoneNumberActivity.class);
        click(p, R.id.tv_continue_as_guest);
        Intent home = nextActivity();
        assertEquals(CAoapNetworkMonitor.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void requestOtp() throws Exception {
        Intent otp = otpScreen();
        assertEquals(OTPActivity.class.getName(), otp.getComponent().getClassName());
        assertEquals(PHONE, otp.getStringExtra("loginPhoneNumber"));
        // The user id and both tokens are stored as soon as an OTP is requested, before the OTP is
        // verified.
        assertTrue(prefs.getUserId().length() > 0);
        assertTrue(prefs.getToken().length() > 0);
        assertTrue(prefs.getRefreshToken().length() > 0);
        assertNotNull(Backend.otpSentTo(PHONE));
    }

    @Test
    public void verifyOtp() throws Exception {
        register();
        assertTrue(prefs.isAuthentication());
        assertEquals(PHONE, prefs.getLoginPhoneNumber());
        // The saved vehicle response is a JSON string; its first linked vehicle is this VIN, with
        // "1" marking the primary user.
        JSONObject vehicle = new JSONObject(prefs.getMyVehicleResponse()).getJSONArray("linkedVehicles").getJSONObject(0);
        assertEquals(VIN, vehicle.getString("refVinNo"));
        assertEquals("1", vehicle.getString("isPrimaryUser"));
        assertEquals(VIN, new JSONObject(prefs.getMmiResponse()).getJSONArray("vehicles").getJSONObject(0).getString("VehicleReference"));
    }

    @Test
    public void vinAndRegistrationRules() throws Exception {
        PrimaryUserRegistrationActivity a = Robolectric.setupActivity(PrimaryUserRegistrationActivity.class);
        // Three characters fail the local check: the alert shows and no progress dialog opens.
        type(a, R.id.edit_text_vin, "AB1");
        click(a, R.id.button_next);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_alert_vin).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        // choosing the other identifier clears the first field, and back again
        click(a, R.id.rb_reg);
        assertEquals("", text(a, R.id.edit_text_vin));
        type(a, R.id.edit_text_registration_number, "KA0");
        click(a, R.id.button_next);
        assertEquals(View.GONE, a.findViewById(R.id.layout_alert_vin).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_alert_reg).getVisibility());
        click(a, R.id.rb_vin);
        assertEquals("", text(a, R.id.edit_text_registration_number));
        // settle() gives any stray request time to arrive, so the empty record really means
        // nothing was sent.
        settle();
        assertTrue(Backend.calls().isEmpty());

        // four characters go to the server; an unknown vehicle shows the server's errorMsg
        type(a, R.id.edit_text_vin, "AB12");
        click(a, R.id.button_next);
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid VIN / Registration number", ShadowToast.getTextOfLatestToast());
        // A rejected vehicle opens no further screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void phoneNumberRules() throws Exception {
        PhoneNumberActivity p = Robolectric.setupActivity(PhoneNumberActivity.class);
        View alert = p.findViewById(R.id.layout_alert_phone);
        // Eleven digits are flagged while typing, because setText fires the field's watchers at
        // once; nine digits are flagged only on Next.
        type(p, R.id.edit_text_phone_number, "98765432101");
        assertEquals(View.VISIBLE, alert.getVisibility());
        type(p, R.id.edit_text_phone_number, "987654321");
        assertEquals(View.GONE, alert.getVisibility());
        click(p, R.id.button_next);
        assertEquals(View.VISIBLE, alert.getVisibility());
        settle();
        assertTrue(Backend.calls().isEmpty());
    }

    @Test
    public void otpRulesAndResendLimit() throws Exception {
        OTPActivity o = Robolectric.buildActivity(OTPActivity.class, otpScreen()).setup().get();
        // A five-digit OTP is rejected locally; the one recorded call is the Authentication sent
        // by otpScreen().
        type(o, R.id.edit_text_otp, "12345");
        click(o, R.id.button_next);
        assertEquals(View.VISIBLE, o.findViewById(R.id.layout_alert_otp).getVisibility());
        settle();
        assertEquals(Arrays.asList("Authentication"), Backend.calls());

        click(o, R.id.tv_resend_otp);
        // Each resend lowers the counter: 2, then 1, with the singular "attempt" at 1.
        assertEquals("2 attempts left", text(o, R.id.tv_resend_otp_left_attempts));
        click(o, R.id.tv_resend_otp);
        assertEquals("1 attempt left", text(o, R.id.tv_resend_otp_left_attempts));
        // Waits until both resends reach Backend so the latest dialog is the progress one before
        // the third click.
        until(() -> Backend.calls().size() == 3);
        Dialog progress = ShadowDialog.getLatestDialog();
        click(o, R.id.tv_resend_otp);
        Dialog limit = ShadowDialog.getLatestDialog();
        // The third click opens a new dialog instead of sending a third resend, as the final call
        // list confirms.
        assertNotEquals(progress, limit);
        limit.findViewById(R.id.layout_ok).performClick();
        // Confirming the limit dialog finishes the OTP screen.
        assertTrue(o.isFinishing());
        assertEquals(Arrays.asList("Authentication", "resendOTP", "resendOTP"), Backend.calls());
    }

    @Test
    public void expiredTokenRefreshesOnceAndUnknownUserRestarts() throws Exception {
        register();
        String token = prefs.getToken();
        // Backend now rejects this token. register() left two calls, so the add-vehicle flow shows
        // up as entries 2 to 4: AddVehicle, RefreshToken and a retried AddVehicle.
        Backend.expireToken(token);
        PrimaryUserRegistrationActivity a = Robolectric.buildActivity(PrimaryUserRegistrationActivity.class,
                new Intent(app, PrimaryUserRegistrationActivity.class).putExtra("isAddVehicle", true)).setup().get();
        click(a, R.id.rb_reg);
        type(a, R.id.edit_text_registration_number, "MH12CD5678");
        click(a, R.id.button_next);
        until(() -> Backend.calls().size() == 5 && prefs.getMyVehicleResponse().contains("MH12CD5678"));
        assertEquals(Arrays.asList("AddVehicle", "RefreshToken", "AddVehicle"), Backend.calls().subList(2, 5));
        assertNotEquals(token, prefs.getToken());
        // Idling 2.1 s of virtual time lets the delayed result of the activity be set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // a refresh that itself fails with 2003 is not refreshed again
        JSONObject expired = new JSONObject().put("result", "failure").put("error", "2003").put("errorMsg", "Token expired");
        // onSuccess is called directly on both screens with a 2003 failure; the call count staying
        // at 5 shows neither sends another refresh.
        a.onSuccess(expired, 3);
        Robolectric.buildActivity(OTPActivity.class, new Intent(app, OTPActivity.class)).setup().get().onSuccess(expired, 3);
        settle();
        assertEquals(5, Backend.calls().size());

        // Backend does not know this user id, so verifying the OTP sends the user back to the
        // registration screen and finishes the OTP screen.
        prefs.setUserId("U999");
        OTPActivity o = Robolectric.buildActivity(OTPActivity.class,
                new Intent(app, OTPActivity.class).putExtra("loginPhoneNumber", PHONE)).setup().get();
        type(o, R.id.edit_text_otp, "123456");
        click(o, R.id.button_next);
        assertEquals(PrimaryUserRegistrationActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(o.isFinishing());
    }

    @Test
    public void offlineAndNoDeviceTokenSendNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline; the saved info is put
        // back right after the toast check.
        shadowOf(cm).setActiveNetworkInfo(null);
        PrimaryUserRegistrationActivity a = Robolectric.setupActivity(PrimaryUserRegistrationActivity.class);
        type(a, R.id.edit_text_vin, VIN);
        click(a, R.id.button_next);
        assertEquals(app.getString(R.string.no_internet_msg), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);

        // a device without an id leaves the app without a device token
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        app.onCreate();
        PhoneNumberActivity p = Robolectric.buildActivity(PhoneNumberActivity.class,
                new Intent(app, PhoneNumberActivity.class).putExtra("isVin", true).putExtra("vinRegNumber", VIN)).setup().get();
        type(p, R.id.edit_text_phone_number, PHONE);
        click(p, R.id.button_next);
        assertEquals(app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        settle();
        assertTrue(Backend.calls().isEmpty());
    }

    /** Requests an OTP for PHONE and VIN on the phone screen; returns the intent of the OTP screen. */
    private Intent otpScreen() throws Exception {
        PhoneNumberActivity p = Robolectric.buildActivity(PhoneNumberActivity.class,
                new Intent(app, PhoneNumberActivity.class).putExtra("isVin", true).putExtra("vinRegNumber", VIN)).setup().get();
        type(p, R.id.edit_text_phone_number, PHONE);
        click(p, R.id.button_next);
        return nextActivity();
    }

    /** Requests and enters the OTP; home must open. */
    private void register() throws Exception {
        OTPActivity o = Robolectric.buildActivity(OTPActivity.class, otpScreen()).setup().get();
        type(o, R.id.edit_text_otp, Backend.otpSentTo(PHONE));
        click(o, R.id.button_next);
        Intent home = nextActivity();
        assertEquals(CAoapNetworkMonitor.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /**
     * setText fires the field's text watchers immediately, so checks made during typing can be
     * asserted right after this call.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs what the click posted to the main thread; server replies come later and are waited
        // for with until().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextActivity() throws Exception {
        // The one-element array lets the lambda store the intent; each getNextStartedActivity call
        // removes the intent it returns.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Idles the main looper (where Volley answers) until the condition holds, at most 10 s. */
    private static void until(BooleanSupplier condition) throws Exception {
        // A 10 s deadline on the monotonic nanoTime clock.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Gives a request that was wrongly sent time to reach the stand-in. */
    private static void settle() throws Exception {
        // The condition ignores the app, so until() simply idles the looper for 300 ms and lets
        // any stray request and its reply go through.
        long end = System.nanoTime() + 300_000_000L;
        until(() -> System.nanoTime() > end);
    }
}
