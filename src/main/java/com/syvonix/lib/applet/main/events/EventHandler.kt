package com.syvonix.lib.applet.main.events

/** Handles a queued event. */
interface EventHandler {

    enum class Result {
        /** Done: the queue goes on with the next event. */
        HANDLE_NEXT_EVENT,

        /** Still running: the queue waits for cancelByKey with the event's key. */
        WAIT
    }

    fun handle(event: FinAppletApiEvent): Result?
}
