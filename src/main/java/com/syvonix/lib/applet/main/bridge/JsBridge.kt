/*
 * Declares what a game screen's bridge offers: its container, web view state, game loading and
 * start, avatar loading and JavaScript execution. The two default send methods build a
 * subscribeHandler call on FinChatJSBridge or ServiceJSBridge and hand it to executeJavaScript, so
 * an implementer supplies only executeJavaScript.
 */
package com.syvonix.lib.applet.main.bridge

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.ValueCallback
import org.json.JSONObject

/**
 * The bridge of a game screen: the web view running the game, and the events sent to its page
 * and service scripts.
 */
interface JsBridge {

    val container: ViewGroup

    fun isWebViewAttached(): Boolean

    fun loadGameFrame()

    fun startGame()

    fun executeJavaScript(script: String, callback: ValueCallback<String>?)

    fun loadAvatar(saveToFile: Boolean, onGet: (Bitmap?) -> Unit)

    fun sendToPageJSBridge(method: String?, params: String?, webViewId: Int?, callback: ValueCallback<String>?) {
        executeJavaScript(script("FinChatJSBridge", method, params, webViewId), callback)
    }

    fun sendToServiceJSBridge(method: String?, params: String?, webViewId: Int?, callback: ValueCallback<String>?) {
        executeJavaScript(script("ServiceJSBridge", method, params, webViewId), callback)
    }

    /**
     * The method is JSON-quoted, and a null one becomes an empty quoted string. Params go in raw
     * as a script expression and default to {}. A null web view id becomes 0. For example, method
     * "tap" with no params and id 3 gives subscribeHandler("tap",{},3).
     */
    private fun script(bridge: String, method: String?, params: String?, webViewId: Int?): String =
        "javascript:$bridge.subscribeHandler(${JSONObject.quote(method.orEmpty())},${params ?: "{}"},${webViewId ?: 0})"
}
