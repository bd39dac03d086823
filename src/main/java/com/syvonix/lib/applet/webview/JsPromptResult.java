package com.syvonix.lib.applet.webview;

import androidx.annotation.Keep;

@Keep
public interface JsPromptResult extends JsResult {

    /**
     * Handle a confirmation response from the user.
     */
    void confirm(String value);

}
