/*
 * Carries an event's name, key and queueing flags, and hands the event itself to its handler when
 * asked.
 */
package com.syvonix.lib.applet.main.events

data class FinAppletApiEvent(
    val name: String,
    val key: String,
    val isKeyEvent: Boolean,
    val isDiscardedWhenBusy: Boolean,
    private val handler: EventHandler
) {
    fun invokeHandler(): EventHandler.Result? {
        return handler.handle(this)
    }
}
