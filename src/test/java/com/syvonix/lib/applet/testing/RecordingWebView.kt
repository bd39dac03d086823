package com.syvonix.lib.applet.testing

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps every script the SDK runs in a web view, as the page's or service's script receives it. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun loadUrl(url: String) {
        if (url.startsWith("javascript:")) scripts.add(url)
        super.loadUrl(url)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
    }
}
