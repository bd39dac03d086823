/*
 * Exposes request-cache operations to applets by routing event names to a RequestCacheHandler.
 * Only getRequestCache is served through the synchronous invoke, which returns the handler's
 * string result. The add, delete and clear events go through the callback invoke, which passes the
 * callback to the handler to complete.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class RequestCacheApi(host: Host) : SyncApi(host.activity) {
    companion object {
        private const val MODULE_NAME = "RequestCacheModule"
    }

    /**
     * Created on first use, so constructing the API does not build the handler.
     */
    private val requestCacheHandler by lazy { RequestCacheHandler(host) }

    override fun apis(): Array<String> {
        return arrayOf("addRequestCache", "getRequestCache", "deleteRequestCache", "deleteRequestCaches", "clearRequestCaches")
    }

    override fun invoke(event: String, param: JSONObject): String {
        when (event) {
            "getRequestCache" -> {
                FLog.d(MODULE_NAME, "invoke(sync): $event ; param: $param")
                // Any exception from the handler becomes a failure result string for the same
                // event instead of propagating to the caller.
                try {
                    return requestCacheHandler.getRequestCache(event, param)
                } catch (e: Exception) {
                    FLog.e(MODULE_NAME, "invoke: ", e)
                    return apiFail(event, "").toString()
                }
            }
        }

        // Events other than getRequestCache fall through to an empty string in synchronous mode.
        return ""
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(MODULE_NAME, "invoke: $event ; param: $param")
        when (event) {
            "addRequestCache" -> requestCacheHandler.addRequestCache(event, param, callback)
            "deleteRequestCache" -> requestCacheHandler.deleteRequestCache(param, callback)
            "deleteRequestCaches" -> requestCacheHandler.deleteRequestCaches(param, callback)
            "clearRequestCaches" -> requestCacheHandler.clearRequestCaches(callback)
            else -> {
                // Events not listed here fail at once, including getRequestCache when it is called
                // with a callback.
                callback.onFail()
            }
        }
    }
}
