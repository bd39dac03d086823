package com.syvonix.lib.applet.page.view.vconsole

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * The vConsole of a debug applet: one overlay (button and console web view) that the current
 * page attaches below its navigation bar.
 */
class VConsoleManager(private val host: Host) {

    internal val view: VConsoleView by lazy { VConsoleView(host) }

    /**
     * Loads the console page named by the params' "url" into the console web view.
     */
    fun attach(params: String) {
        val url = runCatching { JSONObject(params).optString("url") }.getOrNull()
        val webView = view.vConsoleWebView ?: view.createVConsoleWebView()
        if (!url.isNullOrEmpty() && webView.getUrl() != url) {
            webView.loadUrl(url)
        }
    }

    fun show() {
        view.visibility = View.VISIBLE
    }

    fun hide() {
        view.visibility = View.GONE
    }

    /**
     * 1 opens the console web view over the page; any other state leaves only the button.
     */
    fun updateState(state: Int) {
        val open = state == 1
        view.vConsoleWebView?.visibility = if (open) View.VISIBLE else View.GONE
        view.vConsoleBtn.visibility = if (open) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * On for applets in debug mode, remote debugging included.
         */
        fun isVConsoleEnabled(context: Context, host: Host): Boolean =
            host.finAppConfig.isDebugMode || host.finAppInfo.appType == "remoteDebug"
    }
}
