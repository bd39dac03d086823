package com.syvonix.lib.applet.utils

object MapUtils {

    /**
     * Whether map has key, ignoring case, as header names do.
     */
    fun hasKey(map: Map<String, *>?, key: String): Boolean =
        map?.keys?.any { it.equals(key, ignoreCase = true) } == true
}
