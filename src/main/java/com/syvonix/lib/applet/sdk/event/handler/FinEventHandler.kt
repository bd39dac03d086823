package com.syvonix.lib.applet.sdk.event.handler

/**
 * Receives the answer to an event handed to the host: value is the result, or a String error
 * message.
 */
interface FinEventHandler {
    fun invoke(action: String, key: String?, value: Any?)

    /** A direct call from the host's component, e.g. to hide a view by tag; null when unhandled. */
    fun customInvoke(action: String, param: Any?): Any? = null
}
