/*
 * Robolectric tests for the Play services error helpers and for ApiClientHolder. One test shows an
 * ErrorDialogFragment and checks its cancel callback, one pins the exact message text of each
 * exception type, and one builds ClientSettings and a client through the holder from test Options.
 * The dialog test drains the main looper after each UI step so queued fragment work and callbacks
 * run before the assertions.
 */
package app.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.b_2;
import com.google.android.gms.common.api.internal.c0_2;
import com.google.android.gms.common.internal.ClientSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import gms.error.ErrorDialogFragment;
import gms.error.GmsException;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesErrorsTest {
    /**
     * Used as the context for the holder and as the context expected in the captured build
     * arguments.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void errorDialogFragmentShowsDialogAndReportsCancel() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Update Google Play services").create();
        final DialogInterface[] cancelled = new DialogInterface[1];
        ErrorDialogFragment.newInstance(dialog, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                cancelled[0] = d;
            }
        }).show(activity.getSupportFragmentManager(), "error");
        // show() commits the fragment transaction asynchronously; idling the main looper runs it,
        // so the dialog is showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        // Runs the queued cancel callback; assertSame shows the listener receives the very dialog
        // that was cancelled.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, cancelled[0]);
    }

    @Test
    public void exceptionMessagesDescribeStatusApisAndFeature() {
        // The format is "<code>: <message>", and with no message the part after the colon and
        // space is empty, so status 16 gives "16: ".
        assertEquals("8: Internal error", new StatusException(new Status(8, "Internal error")).getMessage());
        assertEquals("16: ", new StatusException(new Status(16)).getMessage());

        ArrayMap<c0_2<?>, ConnectionResult> results = new ArrayMap<>();
        ConnectionResult missing = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
        results.put(new c0_2<Api.Options>("Drive"), missing);
        UnavailableApisException unavailable = new UnavailableApisException(results);
        // With only failing entries, the message starts with "None of the queried APIs are
        // available." and lists each as "<name>: <result>".
        assertEquals("None of the queried APIs are available. Drive: " + missing, unavailable.getMessage());
        // Adding one successful result switches the wording to "Some of ...", with entries joined
        // by "; ". Map order is not fixed, so the check uses contains rather than exact text.
        results.put(new c0_2<Api.Options>("Games"), ConnectionResult.RESULT_SUCCESS);
        String message = unavailable.getMessage();
        assertTrue(message, message.startsWith("Some of the queried APIs are unavailable. "));
        assertTrue(message, message.contains("Drive: " + missing) && message.contains("; ")
                && message.contains("Games: " + ConnectionResult.RESULT_SUCCESS));

        Feature feature = new Feature("drive_sync", 2L);
        // A feature message is "Missing " followed by the feature's toString; GmsException is
        // "Status code: " followed by its code.
        assertEquals("Missing " + feature, new FeatureNotSupportedException(feature).getMessage());
        assertEquals("Status code: 17", new GmsException(17).getMessage());
    }

    /**
     * Implements both option interfaces, so the holder can take the account either from the
     * sign-in account or from the plain account; the test sets both, then clears the sign-in one.
     */
    static class Options implements Api.Options.HasGoogleSignIn, Api.Options.HasAccount {
        GoogleSignInAccount signIn;
        Account account;

        public GoogleSignInAccount getGoogleSignInAccount() {
            return signIn;
        }

        public Account getAccount() {
            return account;
        }
    }

    @Test
    public void clientHolderBuildsSettingsFromOptionsAndClientThroughItsApi() throws Exception {
        // Captures the six arguments passed to build, in the order the builder receives them.
        final Object[] built = new Object[6];
        final Api.Client client = new Api.Client() {
        };
        Api<Options> api = new Api<>(new Api.ClientBuilder<Options>() {
            @Override
            public Api.Client build(Context context, Looper looper, ClientSettings settings, Options options,
                                    ConnectionCallbacks callbacks, ConnectionFailedListener failed) {
                System.arraycopy(new Object[]{context, looper, settings, options, callbacks, failed}, 0, built, 0, 6);
                return client;
            }
        });
        Options options = new Options();
        options.signIn = GoogleSignInAccount.fromAccount(new Account("driver@mail.example", "com.google"));
        options.account = new Account("plain@mail.example", "com.example");
        c0_2<Options> key = new c0_2<>("Drive");
        ApiClientHolder<Options> holder = new ApiClientHolder<>(app, api, options, key, 3);
        assertSame(key, holder.getKey());

        ClientSettings settings = holder.createClientSettings().build();
        // While a sign-in account is set, the settings take its account and its granted scopes.
        assertEquals(options.signIn.getAccount(), settings.getAccount());
        assertEquals(options.signIn.getGrantedScopes(), settings.getRequiredScopes());
        assertEquals(app.getClass().getName(), settings.zac());
        assertEquals("com.quavorio.smartlink", settings.getRealClientPackageName());
        assertNotNull(holder.createHandlerClient(app, new Handler(Looper.getMainLooper())));

        // Clearing signIn makes the built settings use options.account and an empty scope set, as
        // the assertions on built[2] show.
        options.signIn = null;
        b_2.a_2<Options> listener = new b_2.a_2<>();
        assertSame(client, holder.buildClient(Looper.getMainLooper(), listener));
        assertSame(app, built[0]);
        assertSame(Looper.getMainLooper(), built[1]);
        assertEquals(options.account, ((ClientSettings) built[2]).getAccount());
        assertEquals(Collections.emptySet(), ((ClientSettings) built[2]).getRequiredScopes());
        assertSame(options, built[3]);
        // The same listener object is passed both as connection callbacks and as the failure
        // listener.
        assertSame(listener, built[4]);
        assertSame(listener, built[5]);
    }
}
