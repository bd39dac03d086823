package com.syvonix.lib.applet.sdk.event.handler

/**
 * Receives the answer to an event handed to the host: value is the result, or a String error
 * message.
 */
interface FinEventHandler {
    fun invoke(action: String, key: String?, value: Any?)
}
