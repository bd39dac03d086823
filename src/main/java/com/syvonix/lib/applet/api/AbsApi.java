package com.syvonix.lib.applet.api;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.IApi;

import org.json.JSONObject;

/**
 * An API answering through its callback; the API manager calls invoke with the event name and
 * the call's params.
 */
public abstract class AbsApi implements IApi {

    public abstract void invoke(String event, JSONObject param, ICallback callback);
}
