package com.syvonix.lib.applet.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * An API bound to the applet's activity. handler posts to the main thread.
 */
public abstract class BaseApi extends AbsApi {

    private final Context context;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public BaseApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Handler getHandler() {
        return handler;
    }
}
