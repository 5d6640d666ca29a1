package app.api;

import com.google.android.gms.common.api.Status;

/**
 * Result of an API call, carrying its status.
 */

public interface ApiResult {

    /**
     * Implementations return the status describing how the call completed.
     */
    Status getStatus();

}
