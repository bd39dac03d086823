package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Hands out page web views, keeping one built ahead (preloadWebView) so the next page or game
 * does not wait for the web engine to start.
 */
class WebViewManager(private val host: Host) {

    private var preloaded: FinPageWebView? = null

    fun createWebView(finAppInfo: FinAppInfo?): FinPageWebView {
        val webView = preloaded?.takeIf { it.finAppInfo?.appId == finAppInfo?.appId }
        if (webView == null) preloaded?.destroy()
        preloaded = null
        return webView ?: FinPageWebView(host.activity, host.finAppConfig, finAppInfo)
    }

    fun preloadWebView(finAppInfo: FinAppInfo?, reason: String) {
        if (preloaded != null) {
            return
        }
        FLog.d(TAG, "preloadWebView $reason")
        preloaded = FinPageWebView(host.activity, host.finAppConfig, finAppInfo)
    }

    companion object {
        private const val TAG = "WebViewManager"
    }
}
