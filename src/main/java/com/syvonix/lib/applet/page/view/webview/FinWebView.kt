package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.webview.WebView
import java.util.concurrent.atomic.AtomicInteger

/**
 * The SDK's web view: JavaScript, DOM storage and local file access on, a view id of its own and
 * the JS bridge of the applet.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
open class FinWebView(
    context: Context,
    finAppConfig: FinAppConfig,
    forShowComponent: Boolean,
    finAppInfo: FinAppInfo?
) : WebView(context, finAppConfig, forShowComponent, finAppInfo) {

    private val id: Int = ID_GENERATOR.incrementAndGet()

    init {
        getSettings().apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
    }

    open fun tag(): String = "FinWebView"

    override fun getViewId(): Int = id

    /**
     * Exposes the bridge to the page's script as window.FinChatJSCore (invokeHandler,
     * publishHandler, webInvokeHandler, webPublishHandler).
     */
    @SuppressLint("JavascriptInterface")
    fun setJSBridge(host: Host?, bridge: IJSBridge) {
        addJavascriptInterface(JSBridgeInterface(host, bridge), JS_INTERFACE_NAME)
    }

    override fun toString(): String = "${tag()}@$id"

    companion object {
        const val JS_INTERFACE_NAME = "FinChatJSCore"
        private val ID_GENERATOR = AtomicInteger()
    }
}
