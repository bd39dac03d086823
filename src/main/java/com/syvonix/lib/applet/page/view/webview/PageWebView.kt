package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import com.syvonix.lib.applet.main.host.Host

/**
 * The web view of one applet page.
 */
@SuppressLint("ViewConstructor")
class PageWebView(val host: Host) : FinPageWebView(host.activity, host.finAppConfig, host.finAppInfo) {
    override fun tag(): String = "PageWebView"
}
