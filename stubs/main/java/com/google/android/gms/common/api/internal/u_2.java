package com.google.android.gms.common.api.internal;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.internal.c_2;

/**
 * Stand-in for the minified play-services handler-bound client class that no served package holds
 * (used by app.api.ApiClientHolder.createHandlerClient): keeps its context, handler and settings.
 */
public final class u_2 {
    private final Context context;
    private final Handler handler;
    private final c_2 clientSettings;

    public u_2(Context context, Handler handler, c_2 clientSettings) {
        this.context = context;
        this.handler = handler;
        this.clientSettings = clientSettings;
    }
}
