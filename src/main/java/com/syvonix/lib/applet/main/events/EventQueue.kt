package com.syvonix.lib.applet.main.events

/** A serial queue of route events. */
interface EventQueue {
    fun enqueue(event: FinAppletApiEvent, callback: ((Boolean) -> Unit)?)

    fun cancelByKey(key: String)

    fun hasPendingEvents(): Boolean
}
