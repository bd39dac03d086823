/*
 * Handles startRemoteDebugMiniProgram by opening an applet from a QR code string through a lazily
 * created NavigateModuleHandler. When the host has not reached RESUMED, the code is held in
 * pendingQrCode and navigation runs on the next onResume, posted to the main thread after a short
 * delay; onDestroy discards any held code. Only one code is held, so a second request before
 * resuming replaces the first.
 */
package com.syvonix.lib.applet.api.navigation

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.appletmgmt.NavigateModuleHandler
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject

class RemoteDebugApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf("startRemoteDebugMiniProgram")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "startRemoteDebugMiniProgram" -> startRemoteDebug(event, param, callback)
        }
    }

    // QR code received while the host was not resumed; handled on the next resume
    private var pendingQrCode: String? = null

    override fun onDestroy() {
        pendingQrCode = null
    }

    override fun onResume() {
        val qrCode = pendingQrCode
        if (qrCode != null) {
            pendingQrCode = null
            // Cleared before posting so a second resume does not navigate twice; the task runs 500
            // ms later on the main thread.
            MainThreadHandler.getHandler().postDelayed(RemoteDebugTask(qrCode), 500)
        }
    }

    private val appletNavigateModuleHandler by lazy {
        NavigateModuleHandler(host)
    }

    private inner class RemoteDebugTask(private val qrCode: String) : Runnable {
        override fun run() {
            appletNavigateModuleHandler.navigateToAppletFromQrCode(qrCode, null)
        }
    }

    private fun startRemoteDebug(event: String, param: JSONObject, callback: ICallback) {
        val qrCode = param.optString("qrCode")
        // optString gives an empty string for a missing key, so an absent code and an empty code
        // both fail.
        if (qrCode.isEmpty()) {
            callback.onFail(apiFail(event))
            return
        }

        // Any state below RESUMED defers navigation, and the callback is not invoked on this path.
        if (!host.lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            pendingQrCode = qrCode
            return
        }

        appletNavigateModuleHandler.navigateToAppletFromQrCode(qrCode, null)
    }
}
