package app.api;

import com.google.android.gms.common.ConnectionResult;

/**
 * Callback for a failed connection attempt.
 */


public interface ConnectionFailedListener {


    /**
     * Receives the result that describes why the connection attempt failed.
     */
    void onConnectionFailed(ConnectionResult connectionResult);

}
