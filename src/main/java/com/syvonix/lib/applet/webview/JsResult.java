package com.syvonix.lib.applet.webview;

import androidx.annotation.Keep;

/**
 * The page's answer to a JavaScript dialog (alert, confirm, beforeunload), engine-neutral.
 */
@Keep
public interface JsResult {

    void cancel();

    void confirm();
}
