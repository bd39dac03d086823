/*
 * Passes the "request" event to a RequestModuleHandler and fails any other event. If the caller
 * sets forceCellularNetwork and no delegate handles the event, the request is sent over cellular.
 * That happens directly when already on cellular, or through a requested cellular Network when
 * mobile data is on. Otherwise it fails with forceCellularNetworkError. onDestroy cancels all
 * requests and cancelRequest cancels one by task id.
 */
package com.syvonix.lib.applet.api.network

import android.net.Network

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.forceCellularNetworkError
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.NetworkUtil

import org.json.JSONObject

class NetworkRequestModule(private val host: Host) : BaseApi(host.activity) {

    companion object

    /**
     * The handler is built on first access, so an onDestroy before any request will create it just
     * to cancel nothing.
     */
    private val requestModuleHandler: RequestModuleHandler by lazy {
        RequestModuleHandler(host)
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "request"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "request" -> {
                val forceCellularNetwork = param.optBoolean("forceCellularNetwork", false)
                val requestModuleDelegate = requestModuleHandler.findDelegate(event, host.finAppConfig)
                // The cellular path applies only without a delegate. Otherwise, or when the flag
                // is false, the request goes out with a null socket factory.
                if (forceCellularNetwork && requestModuleDelegate == null) {
                    if (NetworkUtil.isCellularNetwork(context)) {
                        // Already on cellular, so the default sockets are used and no socket
                        // factory is passed.
                        requestModuleHandler.request(event, param, callback, null)
                    } else if (NetworkUtil.isMobileDataEnabled(context)) {
                        NetworkUtil.requestCellularNetwork(context) { network: Network? ->
                            if (network == null) {
                                forceCellularNetworkError(callback)
                            } else {
                                // Sockets from this factory are bound to the obtained cellular
                                // network rather than the default one.
                                requestModuleHandler.request(event, param, callback, network.socketFactory)
                            }
                        }
                    } else {
                        forceCellularNetworkError(callback)
                    }
                } else {
                    requestModuleHandler.request(event, param, callback, null)
                }
            }
            else -> callback.onFail()
        }
    }

    override fun onDestroy() {
        requestModuleHandler.cancelAll()
    }

    fun cancelRequest(taskId: String) {
        requestModuleHandler.cancelRequest(taskId)
    }
}
