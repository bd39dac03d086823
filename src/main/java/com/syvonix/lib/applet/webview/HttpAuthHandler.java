package com.syvonix.lib.applet.webview;

import androidx.annotation.Keep;

/**
 * Answers an HTTP authentication request, engine-neutral.
 */
@Keep
public interface HttpAuthHandler {

    void cancel();

    void proceed(String username, String password);

    boolean useHttpAuthUsernamePassword();
}
