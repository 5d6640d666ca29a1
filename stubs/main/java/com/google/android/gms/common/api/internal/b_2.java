/*
 * Connecting sets connected and drops the last failure; suspension clears connected; failure
 * clears it and keeps the result.
 */
package com.google.android.gms.common.api.internal;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import app.api.ConnectionCallbacks;
import app.api.ConnectionFailedListener;

/**
 * Stand-in for the minified play-services client manager class that no served package holds
 * (used by app.api.ApiClientHolder): only its nested per-API connection listener a_2.
 */
public final class b_2 {

    /**
     * Stand-in listener for one API's client: both connection callbacks and failure listener,
     * keeping the connection state the callbacks report.
     */
    public static class a_2<O> implements ConnectionCallbacks, ConnectionFailedListener {
        private boolean connected;
        private ConnectionResult lastFailure;

        @Override
        public void onConnected(Bundle bundle) {
            this.connected = true;
            this.lastFailure = null;
        }

        @Override
        public void onConnectionSuspended(int cause) {
            this.connected = false;
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            this.connected = false;
            this.lastFailure = connectionResult;
        }
    }
}
