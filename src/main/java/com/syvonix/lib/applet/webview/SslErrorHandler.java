package com.syvonix.lib.applet.webview;

import androidx.annotation.Keep;

/**
 * Answers an SSL error: proceed with the load or cancel it, engine-neutral.
 */
@Keep
public interface SslErrorHandler {

    void cancel();

    void proceed();
}
