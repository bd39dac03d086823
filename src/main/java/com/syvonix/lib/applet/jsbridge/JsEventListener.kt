package com.syvonix.lib.applet.jsbridge

import com.syvonix.lib.applet.interfaces.ICallback

/**
 * Receives the service's start and ready, and the page events the service asks for (navigation,
 * toasts, navigation bar...), which it answers through the callback.
 */
interface JsEventListener {
    fun onServiceStart()

    fun onServiceReady()

    fun dispatch(event: String, params: String, callback: ICallback)
}
