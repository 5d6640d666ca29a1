package app.api;

import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.c0_2;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Exception for aggregating information about multiple unavailable APIs.
 */

public class UnavailableApisException extends Exception {

    /**
     * Map from the queried APIs to their connection results.
     */
    private final ArrayMap<c0_2<?>, ConnectionResult> connectionResults;


    /**
     * The map is kept by reference, so getMessage reflects its contents at the time it is called.
     */
    public UnavailableApisException(ArrayMap<c0_2<?>, ConnectionResult> connectionResults) {
        this.connectionResults = connectionResults;
    }

    @Override
    public String getMessage() {
        List<String> messages = new ArrayList<>();
        // Stays true only if isSuccess() is false for every result; an empty map also leaves it true and
        // gives the "None" prefix.
        boolean allUnavailable = true;
        for (c0_2<?> apiKey : this.connectionResults.keySet()) {
            // Every key must map to a non-null result, or the isSuccess() call throws.
            ConnectionResult connectionResult = this.connectionResults.get(apiKey);
            if (connectionResult.isSuccess()) {
                allUnavailable = false;
            }

            String message = apiKey.a() + ": " + String.valueOf(connectionResult);
            messages.add(message);
        }

        StringBuilder messageBuilder = new StringBuilder();
        if (allUnavailable) {
            messageBuilder.append("None of the queried APIs are available. ");
        } else {
            messageBuilder.append("Some of the queried APIs are unavailable. ");
        }

        // Entries are joined with "; " in the map's key iteration order.
        messageBuilder.append(TextUtils.join("; ", messages));

        return messageBuilder.toString();
    }

}
