package app.api;

import com.google.android.gms.common.api.Status;

/**
 * Exception class for Status codes.
 */

public class StatusException extends Exception {

    public StatusException(Status status) {
        // The status text follows the colon; a null getStatusMessage() adds nothing, so the message never ends
        // in "null".
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
    }

}
