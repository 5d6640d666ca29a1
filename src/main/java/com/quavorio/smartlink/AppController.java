package com.quavorio.smartlink;

import android.app.Application;
import android.text.TextUtils;

import network.NetworkRequest;
import network.NetworkRequestQueue;

import toolbox.RequestQueueFactory;

public class AppController extends Application {

    public static final String TAG = AppController.class
            .getSimpleName();
    private NetworkRequestQueue requestQueue;
    private static AppController instance;

    public static synchronized AppController getInstance() {
        return instance;
    }

    public <T> void enqueueRequest(NetworkRequest<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public NetworkRequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = RequestQueueFactory.create(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
