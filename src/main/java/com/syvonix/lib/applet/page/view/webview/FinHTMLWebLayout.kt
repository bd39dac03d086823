/*
 * Stacks a web view, a thin progress bar and an error text in one frame, the error text on top and
 * hidden until needed. The business-domain check runs in loadUrl before a load and in
 * shouldOverrideUrlLoading for navigations the page starts itself; a failed check shows the error
 * text instead of loading. The chrome client feeds title and progress back, the web view client
 * marks the page ready and reports history changes, and the bridge routes the page's calls to the
 * APIs manager and its published events to the service. destroy releases the web view.
 */
package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.jsbridge.AbstractJSBridge
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.webview.IWebView

/**
 * Shows an H5 page (a <web-view> page or an offline web applet) in its own web view, with a load
 * progress bar, and an error screen for urls outside the applet's business domains or that fail
 * to load. The page's script reaches the applet's web APIs through webInvoke.
 */
@SuppressLint("ViewConstructor")
class FinHTMLWebLayout(
    private val host: Host,
    private val apisManager: ApisManager?,
    private val pageCore: PageCore?,
    url: String?,
    private val callbacks: Callbacks?
) : FrameLayout(host.activity) {

    interface Callbacks {
        fun onReceivedTitle(title: String)

        fun onHistoryChanged()
    }

    private class FinHTMLWebView(host: Host) : FinWebView(host.activity, host.finAppConfig, false, host.finAppInfo) {
        override fun tag(): String = "FinHTMLWebView"
    }

    private val webView = FinHTMLWebView(host)

    /**
     * The bar runs from 0 to 100 to match the progress the web view reports.
     */
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100
    }

    private val errorText = TextView(context).apply {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        setTextColor(Color.DKGRAY)
        visibility = View.GONE
        // Being clickable, the error screen keeps taps from reaching the page beneath it.
        isClickable = true
    }

    private val chromeClient = FinHTMLWebChromeClient(host.activity).also {
        it.host = host
        it.webview = webView
        it.callback = object : FinHTMLWebChromeClient.WebChromeCallback {
            override fun onReceivedTitle2(webView: IWebView, title: String?) {
                callbacks?.onReceivedTitle(title.orEmpty())
            }

            override fun onProgressChanged2(webView: IWebView, progress: Int) {
                progressBar.progress = progress
                // The bar hides at 100 and shows again for any lower value, as when a new page
                // starts loading.
                progressBar.visibility = if (progress >= 100) View.GONE else View.VISIBLE
            }
        }
    }

    private val bridge = object : AbstractJSBridge() {
        override fun getBridgeTag(): String = "FinHTMLWebLayout"

        override fun invokeSync(event: String?, params: String?): String? {
            // Without an APIs manager, invokeSync returns null and webInvoke does nothing.
            return apisManager?.invokeSync(Event(event, params))
        }

        override fun webInvoke(event: String?, params: String?, callbackId: String) {
            apisManager?.invoke(Event(event, params, callbackId), this)
        }

        override fun sendMessage(event: String?, params: String?) {
            // Event and params are inserted unquoted, so each must already be a script literal,
            // for example a number or a JSON object.
            webView.executeJavaScript("javascript:FinChatJSBridge.invokeCallbackHandler($event,$params)", null)
        }

        override fun webPublish(event: String?, params: String?, viewIds: String?) {
            // Published events carry the page id when the layout belongs to a page, otherwise the
            // web view's own id.
            host.sendToServiceJSBridge(event, params, pageCore?.pageId ?: webView.viewId)
        }
    }

    /**
     * ready turns false on each loadUrl and true when a page finishes loading.
     */
    private var ready = false

    init {
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // A 2 dp strip across the top, drawn over the web view because it is added after it.
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, (2 * resources.displayMetrics.density).toInt()))
        // Added last so it covers both the web view and the progress bar.
        addView(errorText, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        webView.setJSBridge(host, bridge)
        webView.setWebChromeClient(chromeClient)
        webView.setWebViewClient(object : HostWebViewClient(host, null) {
            override fun onPageFinished(webView: IWebView, url: String?) {
                ready = true
                callbacks?.onHistoryChanged()
            }

            override fun doUpdateVisitedHistory(webView: IWebView, url: String?, isReload: Boolean) {
                callbacks?.onHistoryChanged()
            }

            override fun onReceivedError(webView: IWebView, errorCode: Int, description: String?, failingUrl: String?) {
                showErrorText(context.getString(R.string.fin_applet_web_view_load_failed) + "\n" + description.orEmpty())
            }

            override fun shouldOverrideUrlLoading(webView: IWebView, url: String?): Boolean {
                // Only http and https urls are checked; other schemes go to the default handling.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    val result = host.finContext.domainChecker.checkBusiness(url)
                    // Returning true stops the navigation and leaves the error screen over the
                    // current page.
                    if (result != DomainCheckResult.LEGAL) {
                        showError(result)
                        return true
                    }
                }
                return super.shouldOverrideUrlLoading(webView, url)
            }

            // An offline web applet's files load as "<originUrl>/finofflineweb<path of the file>".
            override fun shouldInterceptRequest(webView: IWebView, url: String?): WebResourceResponse? =
                url?.let { Uri.parse(it).path }?.takeIf { host.finAppInfo.isOfflineWeb && it.startsWith("/finofflineweb/") }
                    ?.let { FileUtils.loadMiniAppResource(host, it.removePrefix("/finofflineweb"), host.appConfig) }
        })
        // This runs last in init, after the bridge and both clients are set, so the first load
        // already uses them.
        url?.let { loadUrl(it) }
    }

    /**
     * http(s) urls load only inside the applet's business domains; others show the error screen.
     */
    fun loadUrl(url: String) {
        ready = false
        // A new load clears any earlier error screen before the check may show it again.
        errorText.visibility = View.GONE
        if (url.startsWith("http://") || url.startsWith("https://")) {
            val result = host.finContext.domainChecker.checkBusiness(url)
            if (result != DomainCheckResult.LEGAL) {
                showError(result)
                return
            }
        }
        webView.loadUrl(url)
    }

    fun getWebView(): FinWebView = webView

    fun isVisible(): Boolean = visibility == View.VISIBLE

    fun isReady(): Boolean = ready

    fun canGoBack(): Boolean = webView.canGoBack()

    fun goBack() {
        // The error screen is cleared because the previous page shows again behind it.
        errorText.visibility = View.GONE
        webView.goBack()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        chromeClient.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The message for the result; LEGAL stands for a page that exists but cannot be shown (page
     * not found). With show, the error screen shows it too.
     */
    fun getErrorMessage(result: DomainCheckResult, show: Boolean): String {
        val message = context.getString(
            when (result) {
                // The when lists every result with no else branch, so each new DomainCheckResult
                // needs a message here.
                DomainCheckResult.LEGAL -> R.string.fin_applet_page_not_found_notice
                DomainCheckResult.ILLEGAL_PORT_EXCEEDS_LIMIT -> R.string.fin_applet_web_view_port_exceeds_limit
                DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST -> R.string.fin_applet_web_view_domain_not_in_list
                DomainCheckResult.ILLEGAL_IN_BLACKLIST -> R.string.fin_applet_web_view_domain_in_blacklist
            }
        )
        if (show) {
            showErrorText(message)
        }
        return message
    }

    fun showError(result: DomainCheckResult) {
        getErrorMessage(result, show = true)
    }

    private fun showErrorText(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    fun destroy() {
        webView.destroy()
    }
}
