package com.syvonix.lib.applet.webview;

import androidx.annotation.Keep;

/**
 * A resource load error: its description and error code, engine-neutral.
 */
@Keep
public abstract class WebResourceError {

    public abstract CharSequence getDescription();

    public abstract int getErrorCode();
}
