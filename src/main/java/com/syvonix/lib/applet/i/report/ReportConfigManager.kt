/*
 * Keeps the reporting configuration as a JSON string in preferences and hands it to callers
 * through ReportConfigCallback. checkReportConfigCache returns the stored copy while it is under
 * 24 hours old. Otherwise it calls fetchReportConfig, which enqueues a Retrofit request. Every
 * outcome of that request (success, HTTP error or network failure) passes a ReportConfig into
 * updateReportConfigCache, which merges it over the stored values and stamps the current time. The
 * callback is then answered with loadReportConfigCache.
 */
package com.syvonix.lib.applet.i.report

import android.app.Application
import com.syvonix.lib.applet.client.FinStoreConfig
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.store.api.ApiClientHolder
import com.syvonix.lib.applet.utils.PreferenceProperty

class ReportConfigManager(
    private val application: Application,
    private val finStore: FinStore
) {
    /**
     * Receives the resulting cache; during a fetch it is called once, from whichever Retrofit
     * callback fires.
     */
    interface ReportConfigCallback {
        fun onResult(reportConfig: ReportConfigCache)
    }

    /**
     * Resolved on first use inside fetchReportConfig, whereas the preference key below reads
     * finStore.finStoreConfig directly at construction.
     */
    private val finStoreConfigLazy = lazy { finStore.finStoreConfig }
    private val finStoreConfig: FinStoreConfig by finStoreConfigLazy

    private val deviceManagerLazy = lazy { DeviceManager(application) }
    private val deviceManager: DeviceManager by deviceManagerLazy

    /**
     * The key is the API server plus "_reportConfigCache", so configs stored for different servers
     * never overwrite each other.
     */
    private val reportConfigCache = PreferenceProperty(
        application,
        finStore.finStoreConfig.apiServer + "_reportConfigCache",
        ""
    )
    private var reportConfigCacheString: String by reportConfigCache

    /**
     * Returns the stored cache; when nothing parses, it writes the defaults and returns them, so
     * later reads find a stored value.
     */
    private fun loadReportConfigCache(): ReportConfigCache {
        var cache = ReportConfigCache.fromJson(reportConfigCacheString)
        FLog.d(TAG, "getReportConfigCache reportConfigCache : $cache")

        if (cache == null) {
            cache = createDefaultReportConfigCache()
            reportConfigCacheString = cache.toJson()
        }

        FLog.d(TAG, "getReportConfigCache reportConfigCacheString : $reportConfigCacheString")

        return cache
    }

    /**
     * Defaults in cache units: 12 hours is 12*60*60*1000 = 43,200,000 ms and 10 KB is 10,240
     * bytes. A cacheTime of -1 makes now - cacheTime exceed 24 hours on the next check, so a
     * defaulted cache is always refetched.
     */
    private fun createDefaultReportConfigCache() = ReportConfigCache(
        reportable = true,
        reportCountThreshold = 100,
        reportInterval = 12 * 60 * 60 * 1000,
        reportMsgSizeThreshold = 10 * 1024,
        reportMsgTypes = setOf(
            FINOPEN_APPLET_START,
        ),
        cacheTime = -1L
    )

    /**
     * The same defaults in server units, 43,200 seconds and 10 KB, which updateReportConfigCache
     * scales by 1000 and 1024 to 43,200,000 ms and 10,240 bytes.
     */
    private fun createDefaultReportConfig() = ReportConfig(
        reportable = true,
        reportCountThreshold = 100,
        reportInterval = 12 * 60 * 60 ,
        reportMsgSizeThreshold = 10 ,
        reportMsgTypes = setOf(
            FINOPEN_APPLET_START,
        )
    )

    /**
     * Sends the serialized store config and the device fingerprint; the call is asynchronous, so
     * the result reaches the callback later and nothing is returned here.
     */
    private fun fetchReportConfig(callback: ReportConfigCallback) {
        val call = ApiClientHolder.getAppStoreApi().getReportConfig(
            sdkConfig = gSon.toJson(finStoreConfig),
            deviceId = deviceManager.fingerprint,
        )
        call.enqueue(object : Callback<ApiResponse<ReportConfig>> {
            override fun onResponse(
                call: Call<ApiResponse<ReportConfig>>,
                response: Response<ApiResponse<ReportConfig>>
            ) {
                if (response.isSuccessful) {
                    val apiResponse = response.body() as ApiResponse<ReportConfig>
                    FLog.d(TAG, "getReportConfig success")

                    // When the body carries no data, updateReportConfigCache returns without
                    // writing, and the callback gets the previously stored or freshly defaulted
                    // cache.
                    updateReportConfigCache(apiResponse.data)

                    callback.onResult(loadReportConfigCache())
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val apiError = ApiError.convert(response)
                    // A blank errorMsg falls back to bodyError; the message is only logged.
                    val errorMsg = apiError.errorMsg.takeIf { it.isNotBlank() }
                        ?: apiError.bodyError

                    val throwable = Throwable(errorMsg)
                    FLog.e(TAG, "getReportConfig error : ${throwable.message}")
                    // Defaults stored here get the current time as cacheTime, so
                    // checkReportConfigCache will not contact the server again for 24 hours.
                    updateReportConfigCache(createDefaultReportConfig())
                    callback.onResult(loadReportConfigCache())
                }
            }

            override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:${t.message}")
                FLog.e(TAG, "getReportConfig error : ${t.message}")
                updateReportConfigCache(createDefaultReportConfig())
                callback.onResult(loadReportConfigCache())
            }
        })
    }

    /**
     * Example: a cache stamped 25 hours ago gives now - cacheTime = 90,000,000 ms, above
     * 86,400,000, so it is refetched; one stamped 2 hours ago goes straight to the callback
     * without a request.
     */
    fun checkReportConfigCache(callback: ReportConfigCallback) {
        val reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FLog.d(TAG, "checkReportConfigCache reportConfigCache : $reportConfigCache")

        if (reportConfigCache == null) {
            fetchReportConfig(callback)
        } else {
            val cacheTime = reportConfigCache.cacheTime
            val now = System.currentTimeMillis()
            if (now - cacheTime > 24 * 60 * 60 * 1000) {
                fetchReportConfig(callback)
            } else {
                callback.onResult(reportConfigCache)
            }
        }
    }

    fun updateReportConfigCache(reportConfig: ReportConfig?) {
        FLog.d(TAG, "updateReportConfigCache reportConfig : $reportConfig")

        // A null config leaves the stored cache untouched.
        reportConfig ?: return

        // Loading first guarantees a base to merge over, writing defaults if nothing is stored
        // yet.
        val reportConfigCache = loadReportConfigCache()

        // Each field the server omits keeps its current cached value rather than reverting to a
        // default.
        val reportable = reportConfig.reportable ?: reportConfigCache.reportable
        val reportCountThreshold = reportConfig.reportCountThreshold
            ?: reportConfigCache.reportCountThreshold
        // The server sends seconds and kilobytes; the cache keeps milliseconds and bytes
        val reportInterval = reportConfig.reportInterval?.times(1000)
            ?: reportConfigCache.reportInterval
        val reportMsgSizeThreshold = reportConfig.reportMsgSizeThreshold?.times(1024)
            ?: reportConfigCache.reportMsgSizeThreshold
        val reportMsgTypes = reportConfig.reportMsgTypes?.toSet()
            ?: reportConfigCache.reportMsgTypes
        // cacheTime is stamped on every write, which restarts the 24-hour freshness window checked
        // by checkReportConfigCache.
        val reportConfigCacheString = ReportConfigCache(
            reportable = reportable,
            reportCountThreshold = reportCountThreshold,
            reportInterval = reportInterval,
            reportMsgSizeThreshold = reportMsgSizeThreshold,
            reportMsgTypes = reportMsgTypes,
            cacheTime = System.currentTimeMillis()
        ).toJson()
        FLog.d(TAG, "updateReportConfigCache reportConfigCacheString : $reportConfigCacheString")

        this.reportConfigCacheString = reportConfigCacheString
    }

    companion object {
        private const val TAG = "PrivateReportConfig"
        private const val FINOPEN_APPLET_START = "applet_start"
    }
}
