package com.syvonix.lib.applet.jsbridge

import org.json.JSONException

/**
 * invokeSync answers directly. A null or empty result makes JSBridgeInterface repeat the call
 * asynchronously through invoke.
 */
interface IJSBridge {
    fun getBridgeTag(): String
    fun notifyMessage(event: String?, params: String?)
    fun sendMessage(event: String?, params: String?)
    fun webInvoke(event: String?, params: String?, callbackId: String)
    fun invoke(event: String?, params: String?, callbackId: String)
    fun webPublish(event: String?, params: String?, viewIds: String?)
    fun publish(event: String?, params: String?, viewIds: String?)
    @Throws(InterruptedException::class, JSONException::class)
    fun invokeSync(event: String?, params: String?): String?
}
