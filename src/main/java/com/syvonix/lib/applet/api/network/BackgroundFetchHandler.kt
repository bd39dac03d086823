/*
 * Reads and writes background-fetch records for the current applet and reports each result through
 * ICallback. Every call opens a store keyed by the host's api server, app id and user id. Token
 * calls use the fixed record id "token", and fetched data is read from the record whose id equals
 * the requested fetchType. Success payloads come from apiOk and failures from apiFail, each tagged
 * with the event name.
 */
package com.syvonix.lib.applet.api.network

import android.app.Application
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.cache.BackgroundFetchStore
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class BackgroundFetchHandler(private val application: Application, private val host: Host) {

    /**
     * The three keys are read from the host on every call rather than cached, so the store always
     * reflects the host's current values.
     */
    private fun getFetchStore(): BackgroundFetchStore {
        val apiServer = host.finAppInfo.finStoreConfig.apiServer
        val appId = host.appConfig.appId
        val userId = host.finAppConfig.userId
        FLog.d(TAG, "getBackgroundFetchStore: apiUrl: $apiServer ; appId: $appId ; userId: $userId")
        return getStoreProvider().openAppletStore(apiServer, appId, userId)
    }

    private fun getStoreProvider(): StoreManager {
        return StoreManager.init(application)
    }

    /**
     * optString returns an empty string when "token" is absent, so a missing token and an empty
     * token both fail. A valid token is saved under the id "token", and the callback then succeeds
     * with a null payload.
     */
    fun setToken(event: String, param: JSONObject, callback: ICallback) {
        val token = param.optString("token")
        if (!token.isNullOrEmpty()) {
            getFetchStore().save(BackgroundFetchData("token", token = token))
            callback.onSuccess(null)
        } else {
            callback.onFail(apiFail(event, "token is invalid"))
        }
    }

    /**
     * A missing record and a record with an empty token both end in the "token not found" failure.
     */
    fun getToken(event: String, param: JSONObject, callback: ICallback) {
        val backgroundFetchToken = getFetchStore().getById("token")
        val fetchToken = backgroundFetchToken?.token
        if (!fetchToken.isNullOrEmpty()) {
            val json = apiOk(event).apply {
                put("token", backgroundFetchToken?.token)
            }
            callback.onSuccess(json)
        } else {
            callback.onFail(apiFail(event, "token not found"))
        }
    }

    /**
     * Only "periodic" and "pre" are accepted. For example, fetchType "pre" reads the record with
     * id "pre". If its fetchedData is non-empty, the call returns that data with its timeStamp,
     * plus the page URL, launch params and scene from the host's start params. org.json drops any
     * key whose value is null.
     */
    fun getFetchData(event: String, param: JSONObject, callback: ICallback) {
        val fetchType = param.optString("fetchType")
        if (fetchType == "periodic" || fetchType == "pre") {
            val backgroundFetchData = getFetchStore().getById(fetchType)
            val fetchedData = backgroundFetchData?.fetchedData
            if (!fetchedData.isNullOrEmpty()) {
                val startParams = host.finAppInfo.startParams
                val json = apiOk(event).apply {
                    put("fetchedData", backgroundFetchData?.fetchedData)
                    put("timeStamp", backgroundFetchData?.timeStamp)
                    put("path", startParams?.pageURL)
                    put("query", startParams?.launchParams)
                    put("scene", startParams?.scene)
                }
                callback.onSuccess(json)
            } else {
                callback.onFail(apiFail(event, "data not found"))
            }
        } else {
            callback.onFail(apiFail(event, "invalid fetchType"))
        }
    }


    companion object {
        private const val TAG = "BackgroundFetchHandler"
    }

}
