package com.syvonix.lib.applet.page.view.webview

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient

/**
 * The web view client of the SDK's own web views: pages load in place, other schemes (tel:,
 * mailto:, app links) go to the system, and load events are passed on to an optional client.
 */
open class HostWebViewClient(private val host: Host?, private val client: WebViewClient?) : WebViewClient() {

    override fun onPageStarted(webView: IWebView, url: String?, favicon: Bitmap?) {
        client?.onPageStarted(webView, url, favicon)
    }

    override fun onPageFinished(webView: IWebView, url: String?) {
        client?.onPageFinished(webView, url)
    }

    override fun onReceivedError(webView: IWebView, errorCode: Int, description: String?, failingUrl: String?) {
        FLog.w(TAG, "onReceivedError $errorCode $description $failingUrl")
        client?.onReceivedError(webView, errorCode, description, failingUrl)
    }

    override fun shouldOverrideUrlLoading(webView: IWebView, url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return false
        when (uri.scheme) {
            null, "http", "https", "file", "about", "data", "javascript" -> return client?.shouldOverrideUrlLoading(webView, url) ?: false
        }
        val activity = host?.activity ?: return true
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            FLog.w(TAG, "no app for $url", e)
        }
        return true
    }

    companion object {
        private const val TAG = "HostWebViewClient"
    }
}
