package com.syvonix.lib.applet.api;

import android.content.Context;

import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * An API that is told which applet calls it (plugins are built once per host).
 */
public abstract class AppletApi implements IApi {

    private final Context context;

    public AppletApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract void invoke(String appId, String event, JSONObject param, ICallback callback);
}
