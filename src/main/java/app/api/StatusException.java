package app.api;

import com.google.android.gms.common.api.Status;

/**
 * Exception class for Status codes.
 */

public class StatusException extends Exception {

    public StatusException(Status status) {
        // The status text follows the colon; a null k0() adds nothing, so the message never ends
        // in "null".
        super(status.G() + ": " + (status.k0() != null ? status.k0() : ""));
    }

}
