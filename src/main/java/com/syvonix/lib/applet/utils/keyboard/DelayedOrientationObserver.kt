/*
 * Debounces updates from a ListenerRegistry: onUpdate records the latest state and reschedules one
 * delayed dispatcher on the main-thread handler, so a burst of changes ends in a single callback.
 * Updates arrive only between attach and detach, and the settled value goes to
 * onOrientationSettled when positive or onStateChanged when zero.
 */
package com.syvonix.lib.applet.utils.keyboard

import com.syvonix.lib.applet.pageview.AppletCallback
import com.syvonix.lib.applet.utils.MainThreadHandler

internal open class DelayedOrientationObserver : AppletCallback {

    private var provider: ListenerRegistry? = null

    private var pending: Boolean = false
    private var pendingOrientation: Int = 0

    // Runs 50 ms after the last update so that only the settled value is reported
    private val dispatcher = Runnable {
        // A negative pending value matches neither branch, so nothing is reported.
        when {
            pendingOrientation > 0 -> onOrientationSettled(pendingOrientation)
            pendingOrientation == 0 -> onStateChanged(pendingOrientation)
        }
        pending = false
    }

    open fun onStateChanged(settledState: Int) {
    }

    open fun onOrientationSettled(settledOrientation: Int) {
    }

    fun attach(provider: ListenerRegistry) {
        this.provider = provider
        provider.addListener(this)
    }

    fun detach() {
        provider?.removeListener(this)
        this.provider = null
    }

    override fun onUpdate(state: Int, orientation: Int, keyboardShown: Boolean) {
        // The comparison uses the last recorded value, even after it was dispatched. For example,
        // 300, 0, 300 within 50 ms ends in one onOrientationSettled(300).
        if (pendingOrientation == state)
            return

        if (pending)
            MainThreadHandler.getHandler().removeCallbacks(dispatcher)
        MainThreadHandler.getHandler().postDelayed(dispatcher, 50)
        pending = true
        pendingOrientation = state
    }

    override fun onOrientationChanged(oldOrientation: Int, newOrientation: Int) {
        super.onOrientationChanged(oldOrientation, newOrientation)
    }

    private companion object {

    }

}
