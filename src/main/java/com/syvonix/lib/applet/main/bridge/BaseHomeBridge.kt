/*
 * Base for home-screen JS bridges. It binds one FinAppHomeActivity and the AppContext fetched for
 * it at construction. Page and service bridge calls pass unchanged to JsBridge's default
 * implementations.
 */
package com.syvonix.lib.applet.main.bridge

import android.webkit.ValueCallback
import com.syvonix.lib.applet.main.AppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity

internal abstract class BaseHomeBridge(@get:JvmName("activityOf") protected val activity: FinAppHomeActivity) : JsBridge {

    /**
     * JvmName renames both property getters so they don't clash on the JVM with the explicit
     * getActivity and getController functions below.
     */
    @get:JvmName("controllerOf")
    protected val controller = AppContext.get(activity)

    fun getActivity(): FinAppHomeActivity = activity

    fun getController(): AppContext = controller

    override fun sendToPageJSBridge(
        method: String?,
        params: String?,
        webViewId: Int?,
        callback: ValueCallback<String>?
    ) {
        super.sendToPageJSBridge(method, params, webViewId, callback)
    }

    override fun sendToServiceJSBridge(
        method: String?,
        params: String?,
        webViewId: Int?,
        callback: ValueCallback<String>?
    ) {
        super.sendToServiceJSBridge(method, params, webViewId, callback)
    }
}
