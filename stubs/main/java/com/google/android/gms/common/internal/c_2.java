package com.google.android.gms.common.internal;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/**
 * Stand-in for the minified play-services client settings class and its builder that no served
 * package holds (used by app.api.ApiClientHolder and app.api.Api): the settings keep the account,
 * scopes, client class name and package name set on the builder.
 */
public final class c_2 {
    private final Account account;
    private final Set<Scope> scopes;
    private final String className;
    private final String packageName;

    c_2(Account account, Set<Scope> scopes, String className, String packageName) {
        this.account = account;
        this.scopes = scopes;
        this.className = className;
        this.packageName = packageName;
    }

    public Account getAccount() {
        return account;
    }

    public Set<Scope> getScopes() {
        return scopes;
    }

    public String getClassName() {
        return className;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Stand-in builder of the settings.
     */
    public static final class a_2 {
        private Account account;
        private Set<Scope> scopes;
        private String className;
        private String packageName;

        public a_2 c(Account account) {
            this.account = account;
            return this;
        }

        public a_2 a(Set<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        public a_2 d(String className) {
            this.className = className;
            return this;
        }

        public a_2 e(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public c_2 b() {
            return new c_2(account, scopes, className, packageName);
        }
    }
}
