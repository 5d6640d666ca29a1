/*
 * onSuccess carries the caller's request id back; onError gets only a message, so failures carry
 * no request id.
 */
package network;

import org.json.JSONObject;

/**
 * Receives the reply of an ApiRequest on the main thread.
 */
public interface ApiCallback {

    void onSuccess(JSONObject response, int requestId);

    void onError(String error);
}
