/*
 * Wraps Volley's JsonObjectRequest: sendRequest builds a POST with the given JSON body and URL.
 * The parsed reply goes to the callback's onSuccess along with the caller's requestId, and any
 * failure goes to onError as text. The request is queued through AppController, tagged with the
 * simple class name of the calling context.
 */
package network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quavorio.smartlink.AppController;

import org.json.JSONObject;

/**
 * Posts a JSON body to the backend through the app's Volley queue and hands the reply to the
 * callback, together with the request id the caller chose.
 */
public class ApiRequest {

    private final Context context;
    private final ApiCallback callback;

    public ApiRequest(Context context, ApiCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * requestId is final so the listener can capture it; one ApiRequest can send several requests,
     * and the replies are told apart by id.
     */
    public void sendRequest(JSONObject body, String url, final int requestId) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response, requestId);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Falls back to toString when the error has no message, so onError never
                        // receives null.
                        callback.onError(error.getMessage() != null ? error.getMessage() : error.toString());
                    }
                });
        // requests are tagged with the screen that sent them
        AppController.getInstance().enqueueRequest(request, context.getClass().getSimpleName());
    }
}
