package com.syvonix.lib.applet.jsbridge;

import android.webkit.ValueCallback;

/**
 * Runs script in a JS engine; the callback gets the script's result.
 */
public interface IJSBridgeEventSender {

    void executeJavaScript(String script, ValueCallback<String> callback);
}
