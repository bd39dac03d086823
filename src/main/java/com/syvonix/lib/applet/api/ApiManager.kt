package com.syvonix.lib.applet.api

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.ApiEntry
import com.syvonix.lib.applet.interfaces.api.ApiModule
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event
import org.json.JSONObject

/** The games' manager: the same routing, with the game modules registered. */
typealias ApisManager = ApiManager

/** The manager of web-view pages (webInvoke). */
typealias WebApisManager = ApiManager

/** Image APIs are plain BaseApi classes. */
typealias BaseImageApi = BaseApi

/**
 * Routes the bridge's calls by event name to the API classes registered under the names their
 * apis() return, and to the handlers of API modules. Results go back through
 * IJSBridge.sendMessage(callbackId, json) on the main thread.
 */
class ApiManager(private val host: Host) {

    private val apis = LinkedHashMap<String, IApi>()

    private val entries = HashMap<String, ApiEntry>()

    private val modules = ArrayList<ApiModule>()

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Callbacks of calls that started an activity through startActivityForResult. */
    private val pendingResults = HashMap<Int, Callback>()

    /** The last API call; gets the results of activities an API started by itself. */
    private var lastCallback: Callback? = null

    fun register(api: IApi) {
        api.apis().forEach { apis[it] = api }
    }

    fun register(module: ApiModule) {
        modules.add(module)
        entries.putAll(module.supportedActions)
        module.onCreate()
    }

    /**
     * Answers at once, or returns null so that the bridge sends the call on to invoke.
     */
    fun invokeSync(event: Event): String? {
        val name = event.name ?: return null
        entries[name]?.let { return it.handleSync(name, paramsOf(event)) }
        val api = apis[name] as? SyncApi ?: return null
        if (isRefused(name, api)) return apiFailString(name, "auth deny")
        return api.invoke(name, JSONObject(paramsOf(event)))
    }

    fun invoke(event: Event, bridge: IJSBridge) {
        val name = event.name ?: return
        val entry = entries[name]
        val api = apis[name]
        val callback = Callback(api, event, bridge)
        if (entry != null) {
            entry.handle(name, paramsOf(event), callback)
            return
        }
        if (isRefused(name, api)) return authDeny(callback, name)
        lastCallback = callback
        when (api) {
            is AppletApi -> api.invoke(host.appId, name, JSONObject(paramsOf(event)), callback)
            is AbsApi -> api.invoke(name, JSONObject(paramsOf(event)), callback)
            else -> callback.onFail(apiFail(name, "not supported"))
        }
    }

    /** A local applet calls only the host's extension APIs on its white list. */
    private fun isRefused(name: String, api: IApi?): Boolean = host.finAppInfo.isLocalApplet &&
        (FinAppClient.extensionApiManager.isRefused(host.appId, name, api) ||
            FinAppClient.extensionWebApiManager.isRefused(host.appId, name, api))

    fun onResume() {
        apis.values.distinct().forEach { it.onResume() }
        modules.forEach { it.onResume() }
    }

    fun onPause() {
        apis.values.distinct().forEach { it.onPause() }
        modules.forEach { it.onPause() }
    }

    fun onDestroy() {
        apis.values.distinct().forEach { it.onDestroy() }
        modules.forEach { it.onDestroy() }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = pendingResults.remove(requestCode) ?: lastCallback ?: return
        if (callback == lastCallback) {
            lastCallback = null
        }
        callback.api?.onActivityResult(requestCode, resultCode, data, callback)
    }

    private fun paramsOf(event: Event): String = event.params.let { if (it.isNullOrBlank()) "{}" else it }

    private inner class Callback(
        val api: IApi?,
        private val event: Event,
        private val bridge: IJSBridge
    ) : ICallback {

        override fun getEvent(): Event = event

        override fun onSuccess(result: JSONObject?) = send(result, "ok")

        override fun onFail() = send(null, "fail")

        override fun onFail(result: JSONObject?) = send(result, "fail")

        override fun onCancel() = send(null, "cancel")

        override fun onCancel(result: JSONObject?) = send(result, "cancel")

        override fun startActivity(intent: Intent?) {
            host.activity.startActivity(intent)
        }

        override fun startActivityForResult(intent: Intent?, requestCode: Int) {
            pendingResults[requestCode] = this
            host.activity.startActivityForResult(intent, requestCode)
        }

        /**
         * An errMsg that does not start with "<event>:" is taken as the message: {errMsg:"x"}
         * given to onFail goes back as "<event>:fail x".
         */
        private fun send(result: JSONObject?, state: String) {
            val json = result ?: JSONObject()
            val msg = json.optString("errMsg")
            if (!msg.startsWith("${event.name}:")) {
                json.put("errMsg", if (msg.isEmpty()) "${event.name}:$state" else "${event.name}:$state $msg")
            }
            val text = json.toString()
            if (Looper.myLooper() == Looper.getMainLooper()) {
                bridge.sendMessage(event.callbackId, text)
            } else {
                mainHandler.post { bridge.sendMessage(event.callbackId, text) }
            }
        }
    }
}
