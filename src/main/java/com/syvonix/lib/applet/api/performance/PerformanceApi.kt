/*
 * Records, configures and queries performance entries through the host's performanceManager. It
 * also triggers a manual WebView preload through the webViewManager. Writes and settings arrive
 * through the asynchronous invoke and report to an optional callback. Reading entries goes only
 * through the synchronous invoke, which returns a JSON string directly. Each event name must
 * appear both in apis() and in the matching invoke to be handled.
 */
package com.syvonix.lib.applet.api.performance

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.toList
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.model.Performance
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * 记录和查询性能数据
 */
class PerformanceApi(private val host: Host) : SyncApi(host.activity) {

    /**
     * The TypeToken subclass keeps the generic List<Performance> type at runtime, so Gson builds
     * Performance objects rather than untyped maps.
     */
    class PerformanceListType : TypeToken<List<Performance>>()

    companion object {
        private const val TAG = "PerformanceModule"

        private const val ADD_PERFORMANCE = "addPerformance"
        private const val GET_PERFORMANCE_ENTRIES = "getPerformanceEntries"
        private const val ENABLE_PERFORMANCE_OBSERVER = "enablePerformanceObserver"
        private const val SET_PERFORMANCE_BUFFER_SIZE = "setPerformanceBufferSize"
        private const val PRELOAD_WEBVIEW = "preloadWebview"

        private const val REQ_NAME = "name"
        private const val REQ_ENTRY_TYPE = "entryType"
        private const val REQ_ENABLE = "enable"
        private const val REQ_SIZE = "size"
        private const val REQ_ENTRY_TYPE_ARRAY = "entryTypes"

        private const val RESP_DATA = "data"

    }

    override fun apis() = arrayOf(
            ADD_PERFORMANCE,
            GET_PERFORMANCE_ENTRIES,
            ENABLE_PERFORMANCE_OBSERVER,
            SET_PERFORMANCE_BUFFER_SIZE,
            PRELOAD_WEBVIEW
    )

    /**
     * getPerformanceEntries has no branch here and is served only by the synchronous invoke below;
     * because callback is nullable, every handler uses safe calls on it.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback?) {
        when (event) {
            ADD_PERFORMANCE -> this.addPerformances(param, callback)
            ENABLE_PERFORMANCE_OBSERVER -> this.setObserverEnabled(param, callback)
            SET_PERFORMANCE_BUFFER_SIZE -> this.setBufferSize(param, callback)
            PRELOAD_WEBVIEW -> this.preloadWebview(callback)
        }
    }

    override fun invoke(event: String, param: JSONObject): String? {
        return when (event) {
            GET_PERFORMANCE_ENTRIES -> this.queryEntries(param)
            else -> null
        }
    }

    private fun queryEntries(param: JSONObject): String {
        val name = param.optString(REQ_NAME)
        val entryType = param.optString(REQ_ENTRY_TYPE)

        // Inner entries are always dropped, and an empty name or entryType (also what optString
        // returns for a missing key) disables that filter; for example, name "" and entryType
        // "mark" returns every non-inner entry whose type is "mark".
        val list: MutableList<Performance> = host.managers().performanceManager.getPerformanceList()
                .filterNot {
                    it.isInnerEntry
                }
                .filter {
                    (name.isEmpty() || it.name == name)
                            && (entryType.isEmpty() || it.entryType == entryType)
                }.toMutableList()

        // The result is built by string concatenation around the Gson output, and a serialization
        // exception falls back to an empty data array.
        return try {
            "{\"$RESP_DATA\":" + gSon.toJson(list) + "}"
        } catch (e: Exception) {
            e.printStackTrace()
            "{\"$RESP_DATA\":[]}"
        }
    }

    private fun addPerformances(param: JSONObject, callback: ICallback?) {
        // A missing or non-array "performances" value goes to the run branch and fails with no
        // message.
        param.optJSONArray("performances")?.let {
            try {
                // If an entry throws part way through the loop, the entries added before it stay
                // in the manager, while the callback still reports failure.
                val list = gSon.fromJson<List<Performance>>(it.toString(), PerformanceListType().type)

                list.forEach {
                    host.managers().performanceManager.addPerformance(it)
                }

                callback?.onSuccess(null)
            } catch (e: Exception) {
                FLog.e(TAG, null, e)
                callback?.fail(e.localizedMessage ?: "")
            }
        } ?: run {
            callback?.onFail()
        }
    }

    private fun setObserverEnabled(param: JSONObject, callback: ICallback?) {
        // optBoolean defaults to false, so a request without "enable" turns the observer off.
        val enable: Boolean = param.optBoolean(REQ_ENABLE)
        // The entryTypes array may be absent, and orEmpty below turns a null list into an empty
        // one before it reaches the manager.
        val types = param.optJSONArray(REQ_ENTRY_TYPE_ARRAY).toList<String>()

        host.managers().performanceManager.enablePerformanceObserver(enable, types.orEmpty())
        callback?.onSuccess(null)
    }

    private fun setBufferSize(param: JSONObject, callback: ICallback?) {
        // A missing or non-numeric size falls back to 30.
        val size: Int = param.optInt(REQ_SIZE, 30)

        host.managers().performanceManager.setPerformanceBufferSize(size)
        callback?.onSuccess(null)
    }

    private fun preloadWebview(callback: ICallback?) {
        // Success is reported as soon as preloadWebView returns, with the literal "manual" passed
        // alongside the applet info.
        host.managers().webViewManager.preloadWebView(host.finAppInfo, "manual")
        callback?.onSuccess(null)
    }

}
