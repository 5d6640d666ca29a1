/*
 * Application subclass that publishes itself as a process-wide singleton in onCreate, stores a
 * device identity token in AppPrefs, and lazily builds one shared Volley request queue through
 * which callers enqueue tagged requests. getInstance returns null until onCreate has run.
 */
package com.quavorio.smartlink;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.Volley;

import app.identity.DeviceIdentity;
import app.prefs.AppPrefs;

public class AppController extends Application {

    public static final String TAG = AppController.class
            .getSimpleName();
    private RequestQueue requestQueue;
    private static AppController instance;

    public static synchronized AppController getInstance() {
        return instance;
    }

    public <T> void enqueueRequest(Request<T> request, String tag) {
        // A null or empty tag falls back to the class's simple name, so every queued request
        // carries a tag that Volley's cancelAll can match.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on first use from the application context, so the queue never holds an
            // activity; later calls reuse the same queue.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPrefs.getInstance(this).setDeviceToken(new DeviceIdentity(this).getId());
    }
}
