/*
 * Keeps the Api, options, key and client id for one client, and builds ClientSettings from the
 * options each time a client is made. The account comes from a Google sign-in account when the
 * options supply one, else from a plain account. Granted scopes come only from the sign-in
 * account. buildClient passes these settings, with the context, looper and options, to the Api's
 * client builder, giving the same listener for both listener arguments. createHandlerClient wraps
 * fresh settings in a zact.
 */
package app.api;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.b_2;
import com.google.android.gms.common.api.internal.c0_2;
import com.google.android.gms.common.api.internal.zact;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.Collections;
import java.util.Set;

/**
 * Class for managing a client.
 */

public class ApiClientHolder<O extends Api.Options> {


    private Api<O> api;
    private Context context;
    private int clientId;
    private c0_2<O> key;
    private O options;

    public ApiClientHolder(Context context, Api<O> api, O options, c0_2<O> key, int clientId) {
        this.context = context;
        this.api = api;
        this.options = options;
        this.key = key;
        this.clientId = clientId;
    }

    /**
     * Options that offer neither kind of account give a null account and an empty scope set. The
     * context's class name goes to zac and its package name to setRealClientPackageName.
     */
    protected ClientSettings.Builder createClientSettings() {

        ClientSettings.Builder builder = new ClientSettings.Builder();

        Account account = null;

        GoogleSignInAccount signInAccount = null;

        if (options instanceof Api.Options.HasGoogleSignIn) {

            signInAccount = ((Api.Options.HasGoogleSignIn) options).getGoogleSignInAccount();

        }

        // fall back to the plain account when no sign-in account is available
        if (signInAccount != null) {

            account = signInAccount.getAccount();

        } else if (options instanceof Api.Options.HasAccount) {

            account = ((Api.Options.HasAccount) options).getAccount();

        }

        builder = builder.zab(account);

        Set<Scope> scopeSet = Collections.emptySet();

        if (options instanceof Api.Options.HasGoogleSignIn) {

            GoogleSignInAccount googleSignInAccount = ((Api.Options.HasGoogleSignIn) options).getGoogleSignInAccount();

            // A null sign-in account leaves the scope set empty, even when HasAccount supplied the
            // account above.
            if (googleSignInAccount != null)
                scopeSet = googleSignInAccount.getGrantedScopes();

        }

        return builder.zaa(scopeSet).zac(context.getClass().getName()).setRealClientPackageName(context.getPackageName());
    }

    public final int getClientId() {
        return this.clientId;
    }


    public zact createHandlerClient(Context context, Handler handler) {
        return new zact(context, handler, this.createClientSettings().build());
    }


    public Api.Client buildClient(Looper looper, b_2.a_2<O> listener) {
        // Settings are rebuilt on each call, so they use whatever accounts the options return at
        // that moment.
        ClientSettings clientSettings = this.createClientSettings().build();
        return this.api.getClientBuilder().build(this.context, looper, clientSettings, this.options, listener, listener);
    }

    public final c0_2<O> getKey() {
        return this.key;
    }

}
