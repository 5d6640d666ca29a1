package app.api;

import android.os.Bundle;

/**
 * Callbacks for connection state changes.
 */

public interface ConnectionCallbacks {


    /**
     * Called when an established connection is suspended, with an int cause.
     */
    void onConnectionSuspended(int i);


    void onConnected(Bundle bundle);

}
