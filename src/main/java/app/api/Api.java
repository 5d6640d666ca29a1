/*
 * Describes an API only by the builder that makes its clients, with the options type O fixed per
 * API so that build receives exactly the options that API declares. Callers fetch the builder with
 * getClientBuilder and pass it a context, a looper, client settings, the options and the two
 * connection callbacks. Options mark themselves as carrying an account or a Google sign-in account
 * through the nested interfaces.
 */
package app.api;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * An API: the options its clients take and the builder that makes its clients.
 */
public final class Api<O extends Api.Options> {

    private final ClientBuilder<O> clientBuilder;

    public Api(ClientBuilder<O> clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    public ClientBuilder<O> getClientBuilder() {
        return this.clientBuilder;
    }

    /**
     * Options an API's clients are built with.
     */
    public interface Options {

        /**
         * Options that carry a Google sign-in account (may be null).
         */
        interface HasGoogleSignIn extends Options {
            GoogleSignInAccount getGoogleSignInAccount();
        }

        /**
         * Options that carry a plain account.
         */
        interface HasAccount extends Options {
            Account getAccount();
        }
    }

    /**
     * A client of an API.
     */
    public interface Client {
    }

    /**
     * Makes the clients of an API.
     */
    public interface ClientBuilder<O extends Options> {
        Client build(Context context, Looper looper, ClientSettings clientSettings, O options,
                     ConnectionCallbacks connectionCallbacks,
                     ConnectionFailedListener connectionFailedListener);
    }
}
