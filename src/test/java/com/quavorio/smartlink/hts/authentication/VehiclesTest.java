/*
 * Drives the vehicle screens end to end under Robolectric, clicking views and building each next
 * activity from the intent the previous one started. Tests that need an account first register
 * PHONE as primary user of VIN1. They then walk My Vehicles, the add-vehicle form, and the
 * add-secondary-user form, confirm and OTP screens. Requests finish off the main thread, so await
 * polls a condition while idling the main looper, and row idles before reading a RecyclerView row.
 * AppPrefs is the shared state: the stored vehicle response and its formatVehicles output must
 * stay in step. Backend.calls records request names so refresh and replay order can be checked.
 */
package com.quavorio.smartlink.hts.authentication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavorio.smartlink.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.debug.HtsUtility;
import app.prefs.AppPrefs;
import standin.Backend;

/** My vehicles, adding a vehicle and adding a secondary user, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class VehiclesTest {
    /**
     * The primary user's number: register types it, and the add-user screens must carry it as
     * primaryPhoneNumber.
     */
    private static final String PHONE = "9876543210";
    /**
     * Registered by register, so it is always row 0 in My Vehicles.
     */
    private static final String VIN1 = "MA3EWDE1S00123456";
    /**
     * Typed in lower case by the first test, whose await only passes once the stored response
     * holds it in this upper-case form.
     */
    private static final String VIN2 = "MA3FXEB1S00654321";

    @Before
    public void setUp() throws Exception {
        // Started before the app is recreated below, so every request made during the test is
        // answered and recorded in Backend.calls.
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        // the device has an id, which the app keeps as its device token when it starts
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a7d0c41e2f9b368");
        // Robolectric has already created the application before setUp runs; calling onCreate
        // again makes startup run with the id set just above.
        app.onCreate();
        // Granted up front so code that checks this permission finds it held.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
    }

    @Test
    public void addVehicleStoresTheListAndMyVehiclesReloads() throws Exception {
        register();
        MyVehiclesActivity vehicles = Robolectric.buildActivity(MyVehiclesActivity.class).setup().get();
        // After register only VIN1 is linked, so the list holds a single row.
        assertEquals(1, count(vehicles));
        vehicles.findViewById(R.id.iv_add_vehicle).performClick();
        // My Vehicles opens the add screen for a result, and the same intent is reused both to
        // build that screen and to feed the result back.
        ShadowActivity.IntentForResult forResult = shadowOf(vehicles).getNextStartedActivityForResult();
        assertTrue(forResult.intent.getBooleanExtra("isAddVehicle", false));
        PrimaryUserRegistrationActivity add = Robolectric.buildActivity(PrimaryUserRegistrationActivity.class, forResult.intent).setup().get();
        // With isAddVehicle set, the registration screen shows its header and hides the guest
        // option.
        assertEquals(View.VISIBLE, add.findViewById(R.id.layout_header).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.tv_continue_as_guest).getVisibility());
        ((EditText) add.findViewById(R.id.edit_text_vin)).setText(VIN2.toLowerCase());
        add.findViewById(R.id.button_next).performClick();
        AppPrefs prefs = AppPrefs.getInstance(add);
        // The add request completes off the main thread; waiting on the stored response avoids
        // reading prefs before it is saved.
        await(() -> prefs.getMyVehicleResponse().contains(VIN2));
        // The MMI response is always rewritten as formatVehicles of the vehicle response, so the
        // two stay consistent after each change.
        assertEquals(HtsUtility.formatVehicles(prefs.getMyVehicleResponse()), prefs.getMmiResponse());
        assertTrue(prefs.getMmiResponse().contains(VIN2));
        assertEquals("Vehicle added successfully", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)));
        // The success dialog is shown first and the screen finishes only after a two-second delay
        // posted on the main looper.
        assertFalse(add.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Handing RESULT_OK back makes My Vehicles reload from prefs, which brings the row count
        // from 1 to 2.
        shadowOf(vehicles).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertEquals(2, count(vehicles));
        // Name and registration number come from what Backend holds for VIN2, not from anything
        // typed.
        View baleno = row(vehicles, 1);
        assertEquals("Baleno", text(baleno.findViewById(R.id.tv_car_name)));
        assertEquals("MH12CD5678", text(baleno.findViewById(R.id.tv_car_number)));
        assertEquals("0 Secondary User", text(baleno.findViewById(R.id.tv_secondary_users_count)));
        // Clicking a vehicle inserts a detail row directly after it (count 3, detail at position
        // 2) showing VIN and purchase date; a second click removes it again.
        baleno.performClick();
        assertEquals(3, count(vehicles));
        assertEquals(VIN2, text(row(vehicles, 2).findViewById(R.id.tv_vin_number)));
        assertEquals("05-11-2022", text(row(vehicles, 2).findViewById(R.id.tv_dop)));
        baleno.performClick();
        assertEquals(2, count(vehicles));
        vehicles.findViewById(R.id.iv_back).performClick();
        assertTrue(vehicles.isFinishing());
    }

    @Test
    public void addedSecondaryUsersAreListedInMyVehicles() throws Exception {
        register();
        MyVehiclesActivity vehicles = Robolectric.buildActivity(MyVehiclesActivity.class).setup().get();
        // The count label is singular for 0 and 1 and plural from 2, as the three checks here
        // show.
        assertEquals("0 Secondary User", text(row(vehicles, 0).findViewById(R.id.tv_secondary_users_count)));
        // Each call returns a freshly built My Vehicles, so the variable must be reassigned to see
        // the reloaded counts.
        vehicles = addUser(vehicles, "Asha Rao", "asha@example.com", "9123456780");
        assertEquals("1 Secondary User", text(row(vehicles, 0).findViewById(R.id.tv_secondary_users_count)));
        vehicles = addUser(vehicles, "Ravi Rao", "ravi@example.com", "9123456781");
        assertEquals("2 Secondary Users", text(row(vehicles, 0).findViewById(R.id.tv_secondary_users_count)));
        // Expanding row 0 puts its detail at position 1, whose list shows secondary users by name
        // in the order they were added.
        row(vehicles, 0).performClick();
        ListView users = row(vehicles, 1).findViewById(R.id.list_secondary_users);
        assertEquals(2, users.getAdapter().getCount());
        assertEquals("Asha Rao", users.getAdapter().getItem(0));
        assertEquals("Ravi Rao", users.getAdapter().getItem(1));
    }

    @Test
    public void formatVehiclesTellsPrimaryFromSecondaryAndFailsOnAMissingKey() throws Exception {
        // Three entries whose isPrimaryUser values are "0", "1" and an empty string; only the "0"
        // entry comes out as Secondary.
        String out = HtsUtility.formatVehicles("{\"linkedVehicles\":[{\"isPrimaryUser\":\"0\",\"refVinNo\":\"X1\",\"purchaseDate\":\"D1\"},"
                + "{\"isPrimaryUser\":\"1\",\"refVinNo\":\"X2\",\"purchaseDate\":\"D2\"},{\"isPrimaryUser\":\"\",\"refVinNo\":\"X3\",\"purchaseDate\":\"D3\"}]}");
        assertEquals("{\"vehicles\":[{\"VehicleReference\":\"X1\",\"DOP\":\"D1\",\"UserType\":\"Secondary\"},"
                + "{\"VehicleReference\":\"X2\",\"DOP\":\"D2\",\"UserType\":\"Primary\"},"
                + "{\"VehicleReference\":\"X3\",\"DOP\":\"D3\",\"UserType\":\"Primary\"}]}", out);
        // An entry without purchaseDate makes the whole result the empty string instead of an
        // exception.
        assertEquals("", HtsUtility.formatVehicles("{\"linkedVehicles\":[{\"isPrimaryUser\":\"1\",\"refVinNo\":\"X1\"}]}"));
        // All 130 entries must come back in the vehicles array, so the output is not cut short at
        // this size.
        JSONArray many = new JSONArray();
        for (int i = 0; i < 130; i++) {
            many.put(new JSONObject().put("isPrimaryUser", "1").put("refVinNo", "X" + i).put("purchaseDate", "D"));
        }
        assertEquals(130, new JSONObject(HtsUtility.formatVehicles(new JSONObject().put("linkedVehicles", many).toString()))
                .getJSONArray("vehicles").length());
    }

    @Test
    public void rowsFollowTheUserCountAndTheAddUserFlag() throws Exception {
        // Four vehicles as (primary, addUserFlag, users): (1,1,2), (1,0,1), (1,1,0) and a
        // secondary (0,0,1).
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).setMyVehicleResponse(new JSONObject().put("linkedVehicles", new JSONArray()
                .put(vehicle("1", "1", 2)).put(vehicle("1", "0", 1)).put(vehicle("1", "1", 0)).put(vehicle("0", "0", 1))).toString());
        MyVehiclesActivity vehicles = Robolectric.buildActivity(MyVehiclesActivity.class).setup().get();
        // Expanding from the last row up keeps each remaining index valid, since a click only
        // inserts a row below the one clicked; afterwards vehicles sit at 0, 2, 4, 6 and their
        // details at 1, 3, 5, 7.
        for (int i = 3; i >= 0; i--) {
            row(vehicles, i).performClick();
        }
        assertEquals("2 Secondary Users", text(row(vehicles, 0).findViewById(R.id.tv_secondary_users_count)));
        assertEquals("1 Secondary User", text(row(vehicles, 2).findViewById(R.id.tv_secondary_users_count)));
        assertEquals("0 Secondary User", text(row(vehicles, 4).findViewById(R.id.tv_secondary_users_count)));
        // A primary vehicle shows the primary icon and the user count; the secondary one at 6
        // hides both.
        assertEquals("VV", shown(row(vehicles, 0), R.id.iv_primary_user, R.id.layout_secondary_user_count));
        assertEquals("GG", shown(row(vehicles, 6), R.id.iv_primary_user, R.id.layout_secondary_user_count));
        // Visibility read in this order: users title, users list, divider, add-user section.
        int[] detail = {R.id.tv_users, R.id.list_secondary_users, R.id.divider_2, R.id.layout_add_user};
        // Flag "1" with two users shows everything.
        assertEquals("VVVV", shown(row(vehicles, 1), detail));
        assertEquals(2, ((ListView) row(vehicles, 1).findViewById(R.id.list_secondary_users)).getAdapter().getCount());
        // Flag "0" still lists the user but hides the divider and the add-user section.
        assertEquals("VVGG", shown(row(vehicles, 3), detail));
        assertEquals("GGVV", shown(row(vehicles, 5), detail));   // no users yet: the first can be added
    }

    @Test
    public void addUserFormErrorsSendNothing() {
        // Each errors string has one letter per field in the order name, email, mobile,
        // relationship: E for an error set, - for none.
        AddUserActivity add = Robolectric.buildActivity(AddUserActivity.class).setup().get();
        add.findViewById(R.id.button_next).performClick();
        // Submitting an empty form marks all four fields.
        assertEquals("EEEE", errors(add));
        // An email with no dot after the @ and a five-digit mobile are both rejected while the
        // name and relationship pass.
        fill(add, "Asha Rao", "asha@example", "98765", "Sister");
        add.findViewById(R.id.button_next).performClick();
        assertEquals("-EE-", errors(add));
        // A relationship of a single space is still rejected, so whitespace alone does not count
        // as filled in.
        fill(add, "Asha Rao", "asha@example.com", "9123456780", " ");
        add.findViewById(R.id.button_next).performClick();
        assertEquals("---E", errors(add));
        // No submit in this test got past validation, so no screen was started.
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void addUserOtpResendTwiceThenLimitDialog() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network the resend shows the no-internet toast, yet each click still uses
        // an attempt.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AddUserOTPActivity otp = Robolectric.buildActivity(AddUserOTPActivity.class, userIntent(AddUserOTPActivity.class)).setup().get();
        View resend = otp.findViewById(R.id.tv_resend_otp);
        resend.performClick();
        // The count starts at three: first click leaves 2, second 1, third opens the limit dialog.
        assertEquals("2 attempts left", text(otp.findViewById(R.id.tv_resend_otp_left_attempts)));
        assertEquals(app.getString(R.string.no_internet_msg), ShadowToast.getTextOfLatestToast());
        resend.performClick();
        assertEquals("1 attempt left", text(otp.findViewById(R.id.tv_resend_otp_left_attempts)));
        resend.performClick();
        Dialog limit = ShadowDialog.getLatestDialog();
        assertNotNull(limit.findViewById(R.id.layout_ok));
        // Cancelling the limit dialog shows 0 left and keeps the screen open; a further click
        // builds a new dialog whose OK finishes the screen.
        limit.findViewById(R.id.layout_cancel).performClick();
        assertEquals("0 attempts left", text(otp.findViewById(R.id.tv_resend_otp_left_attempts)));
        resend.performClick();
        assertTrue(ShadowDialog.getLatestDialog() != limit);
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_ok).performClick();
        assertTrue(otp.isFinishing());
        // A new OTP screen starts again from three attempts, so the count lives in the activity
        // instance.
        AddUserOTPActivity again = Robolectric.buildActivity(AddUserOTPActivity.class, userIntent(AddUserOTPActivity.class)).setup().get();
        again.findViewById(R.id.tv_resend_otp).performClick();
        assertEquals("2 attempts left", text(again.findViewById(R.id.tv_resend_otp_left_attempts)));
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndTheRequestReplayed() throws Exception {
        register();
        AppPrefs prefs = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        // Backend then rejects the current token, so the next request fails and the app must
        // refresh the token before retrying.
        Backend.expireToken(prefs.getToken());
        AddUserDialogActivity confirm = Robolectric.buildActivity(AddUserDialogActivity.class, userIntent(AddUserDialogActivity.class)).setup().get();
        confirm.findViewById(R.id.layout_confirm).performClick();
        Intent otpIntent = started(confirm, AddUserOTPActivity.class);
        // The first request fails, RefreshToken runs, then the same request is sent once more and
        // succeeds.
        assertEquals(Arrays.asList("AddSecondaryUser", "RefreshToken", "AddSecondaryUser"), tail(3));

        Backend.expireToken(prefs.getToken());
        AddUserOTPActivity otp = Robolectric.buildActivity(AddUserOTPActivity.class, otpIntent).setup().get();
        ((EditText) otp.findViewById(R.id.edit_text_otp)).setText(Backend.otpSentTo(PHONE).equals("000000") ? "111111" : "000000");
        otp.findViewById(R.id.button_next).performClick();
        await(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        // A second expiry on the same screen gets no further refresh: the save fails and the app
        // only shows Token expired.
        Backend.expireToken(prefs.getToken());
        otp.findViewById(R.id.button_next).performClick();
        await(() -> "Token expired".equals(ShadowToast.getTextOfLatestToast()));
        // The pause and idle give any late request time to be recorded, so the check below would
        // see an extra refresh or save.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        // One refresh for the first click, then a single unreplayed save for the second.
        assertEquals(Arrays.asList("SaveSecondaryUser", "RefreshToken", "SaveSecondaryUser", "SaveSecondaryUser"), tail(4));

        // the user leaves while the refresh is in flight: the replayed save opens no dialog
        Backend.expireToken(prefs.getToken());
        AddUserOTPActivity left = Robolectric.buildActivity(AddUserOTPActivity.class, otpIntent).setup().get();
        ((EditText) left.findViewById(R.id.edit_text_otp)).setText("000000");
        left.findViewById(R.id.button_next).performClick();
        // Dialogs counted before leaving, so any dialog opened by the replayed save after finish
        // would raise the count.
        int shown = ShadowDialog.getShownDialogs().size();
        left.finish();
        await(() -> tail(3).equals(Arrays.asList("SaveSecondaryUser", "RefreshToken", "SaveSecondaryUser")));
        shadowOf(getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void unknownUserGoesBackToRegistration() throws Exception {
        // A user id that was never registered with Backend.
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).setUserId("U0");
        AddUserDialogActivity confirm = Robolectric.buildActivity(AddUserDialogActivity.class, userIntent(AddUserDialogActivity.class)).setup().get();
        confirm.findViewById(R.id.layout_confirm).performClick();
        // Confirm sends the user to registration in normal mode, without isAddVehicle, and closes
        // itself.
        assertFalse(started(confirm, PrimaryUserRegistrationActivity.class).hasExtra("isAddVehicle"));
        assertTrue(confirm.isFinishing());
        AddUserOTPActivity otp = Robolectric.buildActivity(AddUserOTPActivity.class, userIntent(AddUserOTPActivity.class)).setup().get();
        ((EditText) otp.findViewById(R.id.edit_text_otp)).setText("123456");
        // Submitting the OTP screen with the same unknown user also goes back to registration and
        // finishes.
        otp.findViewById(R.id.button_next).performClick();
        started(otp, PrimaryUserRegistrationActivity.class);
        assertTrue(otp.isFinishing());
    }

    /** Registers PHONE as primary user of VIN1 through the phone number and OTP screens. */
    private static void register() throws Exception {
        // The extras start the phone screen in VIN registration for VIN1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneNumberActivity.class)
                .putExtra("isVin", true).putExtra("vinRegNumber", VIN1);
        PhoneNumberActivity phone = Robolectric.buildActivity(PhoneNumberActivity.class, intent).setup().get();
        ((EditText) phone.findViewById(R.id.edit_text_phone_number)).setText(PHONE);
        phone.findViewById(R.id.button_next).performClick();
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, started(phone, OTPActivity.class)).setup().get();
        ((EditText) otp.findViewById(R.id.edit_text_otp)).setText(Backend.otpSentTo(PHONE));
        otp.findViewById(R.id.button_next).performClick();
        // Waits for whatever screen follows a successful OTP; this ensures the verify call
        // completed before the test goes on.
        started(otp, null);
    }

    /**
     * From My Vehicles, adds a secondary user to the first vehicle: its detail row's Add user
     * button, the form, confirm and OTP. Returns My Vehicles as the OTP screen opens it again.
     */
    private static MyVehiclesActivity addUser(MyVehiclesActivity vehicles, String name, String email, String mobile) throws Exception {
        // Expanding row 0 is needed because the Add user button sits in its detail row at position
        // 1.
        row(vehicles, 0).performClick();
        row(vehicles, 1).findViewById(R.id.btn_add_user).performClick();
        Intent form = started(vehicles, AddUserActivity.class);
        // The form is opened with the vehicle's primary phone and VIN, which the later screens
        // pass along.
        assertEquals(PHONE, form.getStringExtra("primaryPhoneNumber"));
        assertEquals(VIN1, form.getStringExtra("vinNumber"));
        AddUserActivity add = Robolectric.buildActivity(AddUserActivity.class, form).setup().get();
        fill(add, name, email, mobile, "Sister");
        add.findViewById(R.id.button_next).performClick();
        AddUserDialogActivity confirm = Robolectric.buildActivity(AddUserDialogActivity.class, started(add, AddUserDialogActivity.class)).setup().get();
        assertEquals(name, text(confirm.findViewById(R.id.tv_full_name)));
        assertEquals(email, text(confirm.findViewById(R.id.tv_email)));
        // Only the end is compared because the shown number carries text before the typed digits.
        assertTrue(text(confirm.findViewById(R.id.tv_mobile_number)).endsWith(mobile));
        assertEquals("Sister", text(confirm.findViewById(R.id.tv_relationship)));
        confirm.findViewById(R.id.layout_confirm).performClick();
        AddUserOTPActivity otp = Robolectric.buildActivity(AddUserOTPActivity.class, started(confirm, AddUserOTPActivity.class)).setup().get();
        ((EditText) otp.findViewById(R.id.edit_text_otp)).setText(Backend.otpSentTo(PHONE));
        otp.findViewById(R.id.button_next).performClick();
        AppPrefs prefs = AppPrefs.getInstance(otp);
        // The save finishes off the main thread; the new name in the stored response shows the
        // list was reloaded.
        await(() -> prefs.getMyVehicleResponse().contains(name));
        assertEquals(HtsUtility.formatVehicles(prefs.getMyVehicleResponse()), prefs.getMmiResponse());
        assertEquals("User added successfully", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(otp.isFinishing());
        // The OTP screen reopens My Vehicles itself, so callers must use this returned instance
        // rather than their old one.
        return Robolectric.buildActivity(MyVehiclesActivity.class, started(otp, MyVehiclesActivity.class)).setup().get();
    }

    /**
     * Carries the values addUser types into the form, so any of the three add-user screens can be
     * opened directly without walking the earlier ones.
     */
    private static Intent userIntent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("fullName", "Asha Rao")
                .putExtra("email", "asha@example.com").putExtra("mobile", "9123456780").putExtra("relationship", "Sister")
                .putExtra("primaryPhoneNumber", PHONE).putExtra("primaryUserMobile", PHONE)
                .putExtra("secondaryUserMobile", "9123456780").putExtra("vinNumber", VIN1);
    }

    /**
     * Builds one linkedVehicles entry with the given flags and a secondaryUsers list of users
     * entries named "User 0", "User 1" and so on.
     */
    private static JSONObject vehicle(String primary, String addUserFlag, int users) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < users; i++) {
            list.put(new JSONObject().put("fullName", "User " + i).put("userId", "U" + i));
        }
        return new JSONObject().put("isPrimaryUser", primary).put("refVinNo", "V").put("purchaseDate", "D").put("modelName", "M")
                .put("regNo", "R").put("primaryPhoneNo", PHONE).put("addUserFlag", addUserFlag).put("secondaryUsers", list);
    }

    /** Waits for the activity (of the given class, if any) that {@code from} starts. */
    private static Intent started(Activity from, Class<?> screen) throws Exception {
        // A one-element array because the lambda cannot assign a local; getNextStartedActivity
        // also removes the intent from the shadow's queue.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // With a null class any started screen is accepted.
        if (screen != null) {
            assertEquals(screen.getName(), next[0].getComponent().getClassName());
        }
        return next[0];
    }

    /**
     * Polls for up to ten seconds, idling the main looper each pass so callbacks posted from
     * background work run between checks.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        boolean ok;
        while (!(ok = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Fails with the last evaluated result, so a condition that became true just before the
        // deadline still passes.
        assertTrue(ok);
    }

    /**
     * Last n request names recorded by Backend; subList throws if fewer than n have been recorded.
     */
    private static List<String> tail(int n) {
        List<String> calls = Backend.calls();
        return calls.subList(calls.size() - n, calls.size());
    }

    /**
     * Counts adapter items, so expanded detail rows are included.
     */
    private static int count(MyVehiclesActivity vehicles) {
        return ((RecyclerView) vehicles.findViewById(R.id.recycler_vehicles)).getAdapter().getItemCount();
    }

    private static View row(MyVehiclesActivity vehicles, int position) {
        // Idling first lets layout and posted updates run, because
        // findViewHolderForAdapterPosition returns null for a position with no bound view and the
        // next call would then throw.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((RecyclerView) vehicles.findViewById(R.id.recycler_vehicles)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Values must be given in field order and at least four of them, or the loop throws.
     */
    private static void fill(Activity add, String... values) {
        int[] ids = {R.id.edit_text_full_name, R.id.edit_text_email, R.id.edit_text_mobile, R.id.edit_text_relationship};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) add.findViewById(ids[i])).setText(values[i]);
        }
    }

    private static String errors(Activity add) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.edit_text_full_name, R.id.edit_text_email, R.id.edit_text_mobile, R.id.edit_text_relationship}) {
            s.append(((EditText) add.findViewById(id)).getError() == null ? "-" : "E");
        }
        return s.toString();
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, is written as G.
     */
    private static String shown(View row, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(row.findViewById(id).getVisibility() == View.VISIBLE ? "V" : "G");
        }
        return s.toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
