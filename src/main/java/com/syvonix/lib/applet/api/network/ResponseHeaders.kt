/*
 * Carries a response's cookies array and header object as JSON values.
 */
package com.syvonix.lib.applet.api.network

import org.json.JSONArray
import org.json.JSONObject

class ResponseHeaders(
    val cookies: JSONArray,
    val header: JSONObject
)
