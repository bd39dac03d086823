/*
 * Gives IJSBridge empty default bodies for every event method, so a subclass overrides only the
 * calls it handles, while getBridgeTag stays abstract and must be supplied.
 */
package com.syvonix.lib.applet.jsbridge

import org.json.JSONException

abstract class AbstractJSBridge : IJSBridge {
    /**
     * These no-op defaults mean an event the subclass ignores is accepted silently, with no
     * callback.
     */
    override fun webInvoke(
        event: String?,
        params: String?,
        callbackId: String
    ) {
    }

    override fun sendMessage(event: String?, params: String?) {
    }

    override fun notifyMessage(event: String?, params: String?) {
    }

    override fun invoke(event: String?, params: String?, callbackId: String) {
    }

    override fun webPublish(event: String?, params: String?, viewIds: String?) {
    }

    override fun publish(event: String?, params: String?, viewIds: String?) {
    }

    @Throws(InterruptedException::class, JSONException::class)
    override fun invokeSync(event: String?, params: String?): String? {
        // Returning null sends every invokeHandler call on to the asynchronous invoke path.
        return null
    }
}
