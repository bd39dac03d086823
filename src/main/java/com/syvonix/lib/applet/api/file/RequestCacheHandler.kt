/*
 * Answers the applet's request-cache APIs: getRequestCache answers synchronously with a result
 * string, and the others answer through the callback. Every method opens the store again through
 * getCacheStore. Each call therefore works on the store of the current API server, applet and
 * user.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.cache.RequestCacheStore
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.RequestCache
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * Keeps the applet's request caches ({cacheId, data}) in the request-cache store opened per
 * apiServer, appId and userId.
 */
internal class RequestCacheHandler(private val host: Host) {

    private fun getCacheStore(): RequestCacheStore {
        return StoreManager.init(host.activity.application).openCacheStore(
            host.finAppInfo.finStoreConfig.apiServer, host.appConfig.appId, host.finAppConfig.userId
        )
    }

    fun getRequestCache(event: String, param: JSONObject): String {
        // optString gives an empty string for a missing cacheId, and that empty string is what
        // gets looked up.
        val cache = getCacheStore().getById(param.optString("cacheId"))
            ?: return apiFail(event, "cache not found").toString()
        return apiOk(event).put("data", cache.data).toString()
    }

    fun addRequestCache(event: String, param: JSONObject, callback: ICallback) {
        val cacheId = param.optString("cacheId")
        // Rejected before saving, so a saved entry always has a non-empty id; a missing data is
        // saved as an empty string.
        if (cacheId.isEmpty()) {
            callback.onFail(apiFail(event, "cacheId is invalid"))
            return
        }
        getCacheStore().save(RequestCache(cacheId, param.optString("data")))
        callback.onSuccess(null)
    }

    fun deleteRequestCache(param: JSONObject, callback: ICallback) {
        getCacheStore().deleteById(param.optString("cacheId"))
        callback.onSuccess(null)
    }

    fun deleteRequestCaches(param: JSONObject, callback: ICallback) {
        val store = getCacheStore()
        val ids = param.optJSONArray("cacheIds")
        // A missing cacheIds array loops zero times and the call still succeeds; an item that is
        // not a string is deleted by its string form.
        for (i in 0 until (ids?.length() ?: 0)) {
            store.deleteById(ids!!.optString(i))
        }
        callback.onSuccess(null)
    }

    fun clearRequestCaches(callback: ICallback) {
        getCacheStore().clearAll()
        callback.onSuccess(null)
    }
}
