/*
 * Exposes three background-fetch calls to the applet bridge and forwards each one to a
 * BackgroundFetchHandler built from the host. invoke logs the event and its parameters, then
 * matches the event name. Any name outside the three listed by apis() fails with no payload.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class BackgroundFetchApi(host: Host) : BaseApi(host.activity) {

    /**
     * The handler is created only when the first event is dispatched.
     */
    private val backgroundFetchHandler: BackgroundFetchHandler by lazy {
        BackgroundFetchHandler(host.activity.application, host)
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "setBackgroundFetchToken",
            "getBackgroundFetchToken",
            "getBackgroundFetchData"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke: $event ; param: $param")
        when (event) {
            "setBackgroundFetchToken" -> backgroundFetchHandler.setToken(event, param, callback)
            "getBackgroundFetchToken" -> backgroundFetchHandler.getToken(event, param, callback)
            "getBackgroundFetchData" -> backgroundFetchHandler.getFetchData(event, param, callback)
            else -> callback.onFail()
        }
    }

    companion object {
        private const val TAG = "BackgroundFetchModule"
    }
}
