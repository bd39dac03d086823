/*
 * Gives one hooker per activity through obtain, held in a weak map so that a collected activity
 * drops its hooker. A hooker registers with the application's component callbacks when its first
 * callback is added. It unregisters, and leaves the map, when its last callback is removed. In
 * between, it hands each configuration change to every callback.
 */
package com.syvonix.lib.applet.adaptive

import android.app.Activity
import android.content.ComponentCallbacks
import android.content.res.Configuration
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells its callbacks of an activity's configuration changes (rotation...), without the activity
 * forwarding them: it listens to the application's component callbacks while it has callbacks.
 */
class ActivityHooker private constructor(activity: Activity) : ComponentCallbacks {

    /**
     * Held weakly so that the hooker does not keep the activity alive; it is only read to find the
     * map entry on removal.
     */
    private val activityRef = WeakReference(activity)
    private val application = activity.application

    interface ActivityHookerCallback {
        fun onConfigurationChanged(newConfig: Configuration)
    }

    private val callbacks = CopyOnWriteArrayList<ActivityHookerCallback>()

    fun addCallback(callback: ActivityHookerCallback) {
        // Checked before adding, so registration happens only on the step from empty to one
        // callback.
        if (callbacks.isEmpty()) {
            application.registerComponentCallbacks(this)
        }
        callbacks.addIfAbsent(callback)
    }

    fun removeCallback(callback: ActivityHookerCallback) {
        if (callbacks.remove(callback) && callbacks.isEmpty()) {
            application.unregisterComponentCallbacks(this)
            activityRef.get()?.let { hookers.remove(it) }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        callbacks.forEach { it.onConfigurationChanged(newConfig) }
    }

    override fun onLowMemory() {
    }

    companion object {
        private val hookers = WeakHashMap<Activity, ActivityHooker>()

        @JvmStatic
        fun obtain(activity: Activity): ActivityHooker = hookers.getOrPut(activity) { ActivityHooker(activity) }
    }
}
