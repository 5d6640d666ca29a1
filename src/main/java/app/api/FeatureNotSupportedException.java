/*
 * Unchecked exception that names the missing Feature. getMessage gives "Missing " followed by
 * String.valueOf of the feature, so a null feature reads "Missing null".
 */
package app.api;

import com.google.android.gms.common.Feature;

/**
 * Api Feature (or service) is not supported exception.
 */

public final class FeatureNotSupportedException extends UnsupportedOperationException {

    private final Feature feature;

    public FeatureNotSupportedException(Feature feature) {
        this.feature = feature;
    }

    @Override
    public final String getMessage() {
        String valueOf = String.valueOf(this.feature);
        StringBuilder sb = new StringBuilder(valueOf.length() + 8);
        sb.append("Missing ");
        sb.append(valueOf);
        return sb.toString();
    }

}
