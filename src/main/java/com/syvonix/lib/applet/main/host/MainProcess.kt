package com.syvonix.lib.applet.main.host

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.LicenseCheckCallback
import com.syvonix.lib.applet.ipc.RunningAppletManager
import com.syvonix.lib.applet.ipc.TaskExecutor
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest

/**
 * The calls an applet makes to the main process (where FinAppManager runs). The applets run in
 * the main process here, so each call goes straight to FinAppManager.
 */
class MainProcess(private val host: Host, private val name: String) {

    private val finAppManager get() = FinAppClient.finAppManager

    /** The applet's first page is up: its start succeeded. */
    fun onActive(appId: String) {
        finAppManager.onAppletSuccess(appId)
    }

    fun onAppFailure(isComponent: Boolean, appId: String, code: Int, message: String) {
        finAppManager.onAppletLoadFail(appId, code, message)
    }

    fun startApplet(
        requestType: String?, appId: String, startParams: String?, extraData: Map<String, Any>?,
        sessionId: String, clientId: String, isForceUpdate: Boolean, listener: LicenseCheckCallback.Listener
    ) {
        startAppletWithServer(
            requestType, host.finStoreConfig.apiServer, appId, startParams, host.appId, extraData,
            sessionId, clientId, isForceUpdate, listener
        )
    }

    fun startAppletWithServer(
        requestType: String?, apiServer: String, appId: String, startParams: String?, fromAppId: String?,
        extraData: Map<String, Any>?, sessionId: String, clientId: String, isForceUpdate: Boolean,
        listener: LicenseCheckCallback.Listener
    ) {
        val request = RemoteFinAppletRequest(apiServer, appId).apply {
            this.startParams = startParams?.let { gSon.fromJson(it, FinAppInfo.StartParams::class.java) }
            this.fromAppId = fromAppId
            this.extraData = extraData
            setForceUpdate(isForceUpdate)
        }
        finAppManager.startApplet(host.activity, request, object : FinCallback<String> {
            override fun onSuccess(result: String?) = listener.onSuccess(result)

            override fun onError(code: Int, error: String?) = listener.onFail(code, error)
        })
    }

    /** Starts the applet from an info given as JSON. */
    fun startAppletWithInfo(appId: String, info: String, sessionId: String, clientId: String, isForceUpdate: Boolean) {
        val finAppInfo = gSon.fromJson(info, FinAppInfo::class.java)
        finAppInfo.appId = appId
        finAppInfo.fromAppId = host.appId
        finAppInfo.isForceUpdate = isForceUpdate
        finAppManager.startTrialAppDirectly(host.activity, finAppInfo, false, false, false)
    }

    /**
     * Going back to fromAppId: its screen lies under the closing one. It is relaunched with the
     * closing applet as referrer and its extraData, as a start with referrerInfo is.
     */
    fun navigateBackApp(appId: String, extraData: String, fromAppId: String) {
        FLog.d(TAG, "navigateBackApp $appId -> $fromAppId $extraData")
        val opener = (FinAppEnv.getAppletActivity(fromAppId) as? FinAppHomeActivity)?.getAppHost() ?: return
        val referrerInfo = JsonObject().apply {
            addProperty("appId", appId)
            add("extraData", gSon.fromJson(extraData, JsonElement::class.java))
        }
        opener.finAppInfo.startParams = FinAppInfo.StartParams(null, null, null, referrerInfo)
        opener.getAppAnyComponent().getAppState().onReLaunch()
    }

    fun openAppletByQrCode(qrCode: String, sessionId: String, clientId: String) {
        finAppManager.startApplet(host.activity, QrCodeFinAppletRequest(qrCode))
    }

    fun finishRunningApplet(appId: String) {
        RunningAppletManager.instance.remove(appId)
        FinAppEnv.getAppletActivity(appId)?.finish()
    }

    /** Runs the call this object was made for; no main-process handler answers [name] here. */
    fun execute(params: String, callback: TaskExecutor.Callback) {
        FLog.d(TAG, "execute $name $params")
        callback.onFailure(-1, "$name not supported")
    }

    companion object {
        private const val TAG = "MainProcess"
    }
}
