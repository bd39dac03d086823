/*
 * Turns OkHttp headers into a map from each header name to all its values, then into a
 * ResponseHeaders pair: a JSON object with one string per header and a JSON array of Set-Cookie
 * values. headersToJson collects the cookies as a side effect of joining each header's values.
 */
package com.syvonix.lib.applet.api.network

import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject

object HeaderConverter {

    fun Headers.toMapHeaders(): Map<String, List<String>> {
        return names().associateWith { values(it) }
    }

    fun headersToJson(headers: Map<String, List<String>>): ResponseHeaders {
        if (headers.isEmpty()) {
            // Empty input returns an empty cookie array and an empty header object.
            return ResponseHeaders(JSONArray(), JSONObject())
        }
        val headerMap = JSONObject()
        val cookies = JSONArray()

        headers.keys.forEach {
            // Values are joined with joinToString's default ", " separator. For example,
            // Set-Cookie ["a=1", "b=2"] becomes "a=1, b=2" in the map and two separate entries in
            // cookies.
            headerMap.put(it, headers.getValue(it).joinToString(transform = SetCookieCollector(it, cookies)))
        }
        return ResponseHeaders(cookies, headerMap)
    }

    // Passes each header value through unchanged and collects the values of Set-Cookie headers.
    private class SetCookieCollector(private val headerName: String, private val cookies: JSONArray) : (String) -> String {
        override fun invoke(headerValue: String): String {
            if (headerName.equals("Set-Cookie", ignoreCase = true)) {
                cookies.put(headerValue)
            }
            return headerValue
        }
    }
}
