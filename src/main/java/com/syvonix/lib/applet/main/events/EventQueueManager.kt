/*
 * Runs allowed applet API events one at a time. enqueue rejects names outside
 * finAppletApiEventTypes, puts key events at the head and starts dispatch, while other events wait
 * in order until a key event has arrived. A handler that returns anything but HANDLE_NEXT_EVENT
 * stays current and blocks the queue until cancelByKey is called with its key. The callback is
 * invoked only on rejection (false) or discard (true).
 */
package com.syvonix.lib.applet.main.events

import android.os.Looper
import com.syvonix.lib.applet.main.callback.FinAppletEventCallback
import com.syvonix.lib.applet.modules.log.FLog
import java.util.LinkedList

class EventQueueManager(callback: FinAppletEventCallback) : EventQueue, FinAppletEventCallback by callback {

    val events by lazy { LinkedList<FinAppletApiEvent>() }

    /**
     * The event now running or awaiting cancelByKey; while it is non-null nothing else is
     * dispatched.
     */
    private var handlingEvent: FinAppletApiEvent? = null

    // Set once a key event has arrived; until then queued events only wait.
    private var hasPriorityEvent = false

    private fun handleEvents() {
        isMainThread()
        if (events.isEmpty()) {
            FLog.d(TAG, "handleEvents queue is empty")
            return
        }
        if (handlingEvent != null) {
            FLog.d(TAG, "handleEvents handlingEvent is $handlingEvent")
            return
        }
        handlingEvent = events.removeFirst()
        FLog.d(TAG, "handleEvents ${handlingEvent?.name}")
        // A null result counts as HANDLE_NEXT_EVENT, so the queue moves on at once.
        val result = handlingEvent?.invokeHandler() ?: EventHandler.Result.HANDLE_NEXT_EVENT
        FLog.d(TAG, "handleEvents handle result $result")
        if (result == EventHandler.Result.HANDLE_NEXT_EVENT) {
            finishHandling()
        }
    }

    private fun isMainThread(): Boolean {
        return Thread.currentThread() == Looper.getMainLooper().thread
    }

    /**
     * Clearing first and then recursing drains the queue; each event that finishes synchronously
     * pulls in the next.
     */
    private fun finishHandling() {
        handlingEvent = null
        handleEvents()
    }

    override fun enqueue(event: FinAppletApiEvent, callback: ((Boolean) -> Unit)?) {
        addEvent(event, callback)
    }

    private fun addEvent(event: FinAppletApiEvent, callback: ((Boolean) -> Unit)?) {
        FLog.d(TAG, "addEvent $event")
        if (!isKeyAllowed(event)) {
            callback?.invoke(false)
            return
        }
        isMainThread()
        if (event.isKeyEvent) {
            // A queue of [a, b] becomes [k, a, b], and k runs next unless another event is still
            // current.
            events.addFirst(event)
            hasPriorityEvent = true
            handleEvents()
            return
        }
        if (events.isEmpty()) {
            // With an empty queue, a discard-when-busy event is dropped only if something is
            // current.
            if (event.isDiscardedWhenBusy && handlingEvent != null) {
                callback?.invoke(true)
                return
            }
            events.addLast(event)
            if (hasPriorityEvent) {
                handleEvents()
            }
        } else {
            // Behind a non-empty queue, the event waits for the running chain to reach it.
            if (!event.isDiscardedWhenBusy) {
                events.addLast(event)
            } else {
                callback?.invoke(true)
            }
        }
    }

    override fun cancelByKey(key: String) {
        // Only the current event is matched, so queued events with the same key stay.
        if (handlingEvent?.key == key) {
            finishHandling()
        }
    }

    private fun isKeyAllowed(event: FinAppletApiEvent): Boolean {
        return !event.name.isBlank() && finAppletApiEventTypes.contains(event.name)
    }

    override fun hasPendingEvents(): Boolean {
        return handlingEvent != null || events.isNotEmpty()
    }

    companion object {
        private const val TAG = "EventQueueManager"
    }
}
