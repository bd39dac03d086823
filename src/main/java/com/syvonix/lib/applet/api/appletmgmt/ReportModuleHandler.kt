/*
 * Handles three reporting events from an applet. apis() lists the event names it accepts, and
 * invoke sends each one to a private method that checks its input. Each method calls
 * callback.onFail() when the param, an id or a type is missing, and otherwise forwards the data
 * together with app metadata from host.finAppInfo to FinAppClient's tool manager or to
 * eventRecorder. No path calls onSuccess. Lifecycle reports add startType to the caller's
 * JSONObject, and custom reports add event_name to its data object.
 */
package com.syvonix.lib.applet.api.appletmgmt

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.eventRecorder
import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty
import com.syvonix.lib.applet.modules.ext.getPathWithoutQuery
import com.syvonix.lib.applet.modules.ext.removeHtmlSuffix
import com.syvonix.lib.applet.modules.ext.isNotEmpty

internal class ReportModuleHandler(private val host: Host) : BaseApi(host.activity) {
    companion object {
        private const val REPORT_API_APM_MONITOR = "reportApmMonitor"
        private const val REPORT_API_EVENT = "reportEvent"
        private const val REPORT_API_INTERNAL_EVENT = "reportInternalEvent"
    }

    override fun apis(): Array<String> {
        return arrayOf(REPORT_API_APM_MONITOR, REPORT_API_EVENT, REPORT_API_INTERNAL_EVENT)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // An event name not listed by apis() matches no branch and gets no callback.
        when (event) {
            REPORT_API_APM_MONITOR -> reportJsError(param, callback)
            REPORT_API_EVENT -> reportCustomEvent(param, callback)
            REPORT_API_INTERNAL_EVENT -> reportLifecycleEvent(param, callback)
        }
    }

    private fun reportLifecycleEvent(param: JSONObject?, callback: ICallback) {
        if (param.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val eventId = param!!.optString("eventId")
        if (eventId.isNullOrBlank()) {
            callback.onFail()
            return
        }

        val finAppInfo = host.finAppInfo

        // Offline web apps require the host to be an AppHost; the cast throws otherwise. pagePath
        // becomes the manager's pageTitle and pageId its pageSubtitle, and a "page_show" event
        // refreshes lastUpdateTime.
        if (finAppInfo.isOfflineWeb) {
            val appHost = host as AppHost
            val pagePath = param.optString("pagePath")
            val pageId = param.optString("pageId")
            if (pagePath.isNotEmpty()) {
                appHost.offlineWebManager?.pageTitle = pagePath
            }

            if (pageId.isNotEmpty()) {
                appHost.offlineWebManager?.pageSubtitle = pageId
            }

            if ("page_show" == eventId) {
                appHost.offlineWebManager?.lastUpdateTime = System.currentTimeMillis()
            }
        }

        // startType is written into the caller's param object before that same object is
        // forwarded.
        param.put("startType", if (host.isHotStart) "hot_start" else "cold_start")
        FinAppClient.getAppletToolManager()
            .reportInternalEvent(finAppInfo.appId, eventId, param, finAppInfo)
    }

    /**
     * 上报 js-error
     */
    private fun reportJsError(param: JSONObject?, callback: ICallback) {
        if (param.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val finAppInfo = host.finAppInfo
        val eventType = param!!.optString("eventType")
        if (eventType.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // Only "ErrorType" is recorded. Any other non-blank type returns without calling the
        // callback.
        when (eventType) {
            "ErrorType" -> {
                val eventName = param.optString("eventName")
                if (eventName.isNullOrBlank()) {
                    callback.onFail()
                    return
                }
                // optLong yields 0 when timestamp is absent or not numeric, and any value below 1
                // is replaced with the current time. For example, 0 becomes
                // System.currentTimeMillis(), while 1700 is kept as given.
                val timestamp = param.optLong("timestamp").let {
                    if (it < 1) System.currentTimeMillis() else it
                }
                // The path key is added only while a page view with a path exists. It overwrites
                // any path the payload already carried.
                val payload = param.optJSONObject("payload") ?: JSONObject()
                val currentPagePath = host.pageView?.pagePath

                if (currentPagePath != null) {
                    payload.put(
                        "path",
                        currentPagePath.getPathWithoutQuery().removeHtmlSuffix()
                    )
                }

                // When no network type is available, net_name is "none". All values are
                // lower-cased.
                val netType = NetworkUtils.getNetworkType(getContext()) ?: "none"
                payload.put("net_name", netType.toLowerCase())

                // Recorded under the fixed category "js_error" with the caller's eventName. A null
                // appId is sent as "".
                eventRecorder.recordEvent(
                    finAppInfo.appId ?: "",
                    finAppInfo.appVersion,
                    finAppInfo.sequence,
                    finAppInfo.isGrayVersion,
                    finAppInfo.frameworkVersion,
                    finAppInfo.groupId,
                    host.finStoreConfig.apiServer,
                    "js_error",
                    eventName,
                    timestamp,
                    payload.toString(),
                    finAppInfo.from
                )
            }
            else -> {
                // Other event types are not reported
            }
        }
    }

    /**
     * 上报自定义事件
     */
    private fun reportCustomEvent(param: JSONObject?, callback: ICallback) {
        if (param.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val eventId = param!!.optString("eventId")
        if (eventId.isNullOrBlank()) {
            callback.onFail()
            return
        }

        val data = param.optJSONObject("data") ?: JSONObject()
        // event_name always takes the eventId, replacing any value already present in data.
        data.put("event_name", eventId)

        // The timestamp is read from data, not from param, and uses the same fallback to the
        // current time when it is below 1.
        val timestamp = data.optLong("timestamp").let {
            if (it < 1) System.currentTimeMillis() else it
        }

        val finAppInfo = host.finAppInfo
        // Unlike the js_error path, no page path or network type is added. The data object,
        // including event_name, is sent as its JSON string.
        eventRecorder.recordCustomEvent(
            finAppInfo.appId ?: "",
            finAppInfo.appVersion,
            finAppInfo.sequence,
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion,
            finAppInfo.groupId,
            host.finStoreConfig.apiServer,
            timestamp,
            data.toString(),
            finAppInfo.from
        )
    }
}
