package com.syvonix.lib.applet.utils

import org.json.JSONObject

object JsonUtils {

    /**
     * The object's entries with their values as strings; null gives an empty map.
     */
    fun jsonToMap(json: JSONObject?): Map<String, String> {
        json ?: return emptyMap()
        val map = LinkedHashMap<String, String>()
        json.keys().forEach { map[it] = json.opt(it)?.toString().orEmpty() }
        return map
    }
}
