package com.syvonix.lib.applet.utils

import android.app.Activity

object InstanceCacheHelper {

    /**
     * The instance cache holds for this activity, created and stored on first request.
     */
    fun <A : Activity, T> getOrCreate(activity: A, cache: MutableMap<String, T>, create: (A) -> T): T =
        synchronized(cache) {
            cache.getOrPut(System.identityHashCode(activity).toString()) { create(activity) }
        }
}
