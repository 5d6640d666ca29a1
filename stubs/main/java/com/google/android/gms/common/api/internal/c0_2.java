/*
 * Holds one API name, which a() returns.
 */
package com.google.android.gms.common.api.internal;

/**
 * Stand-in for the minified play-services API key class that no served package holds
 * (used by app.api.ApiClientHolder and app.api.UnavailableApisException). It names one API.
 */
public final class c0_2<O> {
    private final String apiName;

    public c0_2(String apiName) {
        this.apiName = apiName;
    }

    /**
     * The API's name.
     */
    public String a() {
        return this.apiName;
    }
}
