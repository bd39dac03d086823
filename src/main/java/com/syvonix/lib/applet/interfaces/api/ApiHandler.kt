/*
 * Parses the bridge's JSON text with JSONObject and passes it to the JSONObject overloads, whose
 * defaults return null and do nothing.
 */
package com.syvonix.lib.applet.interfaces.api

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * An ApiEntry given its params as a JSONObject.
 */
abstract class ApiHandler : ApiEntry() {
    /**
     * Text that is not a JSON object makes the constructor throw JSONException.
     */
    override fun handleSync(event: String, params: String): String? = handleSync(event, JSONObject(params))

    override fun handle(event: String, params: String, callback: ICallback) =
        handle(event, JSONObject(params), callback)

    open fun handleSync(event: String, data: JSONObject): String? = null

    open fun handle(event: String, data: JSONObject, callback: ICallback) {
    }
}
