package com.syvonix.lib.applet.api;

import android.content.Context;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * An API that can answer at once: the bridge's synchronous call returns the result string of
 * invoke(event, param). A null result sends the call on to the asynchronous invoke.
 */
public abstract class SyncApi extends BaseApi {

    public SyncApi(Context context) {
        super(context);
    }

    public abstract String invoke(String event, JSONObject param);

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
    }

    public JSONObject getSuccessRes(String event) {
        return ApiResultsKt.apiOk(event);
    }

    public String getFailureRes(String event, String msg) {
        return ApiResultsKt.apiFailString(event, msg);
    }
}
