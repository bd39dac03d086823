package com.syvonix.lib.applet.utils

import android.app.Activity
import java.util.WeakHashMap

/**
 * One instance of T per activity, created on first request and dropped with the activity.
 */
class ActivityScope<T> {

    private val instances = WeakHashMap<Activity, T>()

    @Synchronized
    fun get(activity: Activity, create: (Activity) -> T): T =
        instances.getOrPut(activity) { create(activity) }
}
