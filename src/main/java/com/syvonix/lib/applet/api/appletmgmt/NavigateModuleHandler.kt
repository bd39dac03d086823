/*
 * Handles navigation requests from a running applet: opening another applet by id (with optional
 * path, query and extra data), opening one from an info string or a QR code, returning to the
 * applet that opened this one, and closing the current one. Each request is checked locally first,
 * then handed to a remote service through host.invokeIpc, and the outcome is reported through the
 * given ICallback. The handler keeps no state of its own apart from a lazily built Gson; it reads
 * and updates host.finAppInfo. navigateBackMiniProgram clears fromAppId after a successful call,
 * so a later back request fails the fromAppId check.
 */
package com.syvonix.lib.applet.api.appletmgmt

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import android.app.Activity
import android.content.Intent
import android.os.RemoteException
import android.text.TextUtils
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.LicenseCheckCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty

internal class NavigateModuleHandler(
    private val host: Host
) {
    /**
     * Built on first use and shared by both Gson uses in navigateToMiniProgram: parsing extraData
     * and serializing StartParams.
     */
    private val gSon by lazy { Gson() }

    /**
     * An empty param, an empty appId or the host's own appId each fail immediately, before any IPC
     * call is made.
     */
    fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        FLog.d(TAG,
            String.format(
                "invoke event:%s, param:%s",
                "navigateToMiniProgram",
                param
            )
        )

        if (param.isNullOrEmpty()) {
            callback.fail("param is null")
            return
        }

        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            callback.fail("invalid appId")
            return
        }

        if (appId == host.appId) {
            callback.fail("can not navigate to  myself")
            return
        }

        // optString returns the text "null" for a JSON null value, so that case is treated here
        // the same as an absent path.
        var path = param.optString("path")
        if (path == "null") {
            path = ""
        }

        // The path is split at the first "?": "pages/a?id=3&x=1" gives path "pages/a" and query
        // "id=3&x=1", while "pages/a" gives path "pages/a" and no query key, so pathMap["query"]
        // is null.
        val pathMap = HashMap<String, String>().apply {
            put("path", path.substringBefore("?", path))
            val query = path.substringAfter("?", "")
            if (query.isNotEmpty()) {
                put("query", query)
            }
        }

        // The appId put here is the caller's (host.appId), not the target's. extraData is turned
        // into a string and re-parsed so that an org.json value becomes a Gson JsonElement that
        // can sit in this JsonObject.
        val jsonBuilder = JsonObject()
        jsonBuilder.add("appId", JsonPrimitive(host.appId))
        param.opt("extraData")?.let {
            jsonBuilder.add("extraData", gSon.fromJson(it.toString(), JsonElement::class.java))
        }

        val startParams = FinAppInfo.StartParams(
            pathMap["path"], pathMap["query"],
            null, jsonBuilder
        )

        host.invokeIpc("navigateToApp") { ipc ->
            try {
                val appInfo = host.finAppInfo
                val apiServer = appInfo.finStoreConfig.apiServer
                // The target is started through startAppletWithServer when the current store
                // config has an apiServer, and through startApplet otherwise. Only the server
                // variant also passes the caller's appId.
                if (TextUtils.isEmpty(apiServer)) {
                    ipc.startApplet(
                        appInfo.requestType,
                        appId,
                        gSon.toJson(startParams),
                        appInfo.extraData,
                        host.sessionId,
                        host.clientId,
                        appInfo.isForceUpdate,
                        object : LicenseCheckCallback.Listener {
                            // Results are posted to the UI thread. Data that is not a valid JSON
                            // object, including null (parsed as ""), makes JSONObject throw, and
                            // the caller then receives onSuccess(null).
                            override fun onSuccess(data: String?) {
                                MainThreadHandler.runOnUiThread {
                                    callback.onSuccess(
                                        try {
                                            JSONObject(data ?: "")
                                        } catch (e: Exception) {
                                            null
                                        }
                                    )
                                }
                            }

                            // A cancellation invokes neither onSuccess nor fail on the caller's
                            // callback.
                            override fun onCancel() = Unit
                            override fun onFail(code: Int, data: String?) {
                                MainThreadHandler.runOnUiThread { callback.fail(data ?: "") }
                            }
                        }
                    )
                } else {
                    ipc.startAppletWithServer(
                        appInfo.requestType,
                        apiServer,
                        appId,
                        gSon.toJson(startParams),
                        host.appId,
                        appInfo.extraData,
                        host.sessionId,
                        host.clientId,
                        appInfo.isForceUpdate,
                        object : LicenseCheckCallback.Listener {
                            override fun onCancel() = Unit

                            override fun onSuccess(data: String?) {
                                MainThreadHandler.runOnUiThread {
                                    callback.onSuccess(
                                        try {
                                            JSONObject(data ?: "")
                                        } catch (e: Exception) {
                                            null
                                        }
                                    )
                                }
                            }

                            override fun onFail(code: Int, data: String?) {
                                MainThreadHandler.runOnUiThread { callback.fail(data ?: "") }
                            }
                        }
                    )
                }
            } catch (e: RemoteException) {
                // Only a RemoteException from the call itself reaches this point. This fail runs
                // on the thread that invokeIpc uses, not on a UI-thread post.
                e.printStackTrace()
                callback.fail("fail to navigate")
            }
        }
    }

    /**
     * Uses the same appId checks and also requires a non-empty info string. Success is reported as
     * soon as startAppletWithInfo returns without a RemoteException.
     */
    fun navigateToAppWithInfo(param: JSONObject, callback: ICallback) {

        FLog.d(
            TAG,
            String.format(
                "invoke event:%s, param:%s",
                "navigateToMiniProgram",
                param
            )
        )

        if (param.isNullOrEmpty()) {
            callback.fail("param is null")
            return
        }

        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            callback.fail("invalid appId")
            return
        }

        if (appId == host.appId) {
            callback.fail("can not navigate to  myself")
            return
        }
        val info = param.optString("info")
        if(TextUtils.isEmpty(info)){
            callback.fail("info is null")
            return
        }

        host.invokeIpc("navigateToApp") {
            try {
                it.startAppletWithInfo(appId, info, host.sessionId, host.clientId, host.finAppInfo.isForceUpdate)
                callback.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.fail("fail to navigate")
            }
        }

    }

    fun navigateBackMiniProgram(param: JSONObject, callback: ICallback) {
        FLog.d(
            TAG,
            String.format(
                "invoke event:%s, param:%s",
                "navigateBackMiniProgram",
                param
            )
        )

        // A non-blank fromAppId is present only when this applet was opened from another applet.
        // Without it there is nothing to go back to.
        val fromAppId = host.finAppInfo.fromAppId
        if (fromAppId.isNullOrBlank()) {
            FLog.d(
                TAG,
                "navigateBackMiniProgram fromAppId is " + fromAppId
            )
            callback.fail("not MiniProgram can navigate back")
            return
        }

        val extraData = param.opt("extraData")
        host.invokeIpc("navigateBackApp") {
            try {
                // When extraData is absent, the string "{}" is sent.
                it.navigateBackApp(host.appId, extraData?.toString() ?: "{}", fromAppId)
                // fromAppId is cleared before closing so that this instance cannot navigate back a
                // second time. The callback is answered before host.close(), while the page can
                // still receive it.
                host.finAppInfo.fromAppId = null
                callback.onSuccess(null)
                host.close()
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.fail("fail to navigate")
            }
        }
    }

    /**
     * The callback may be null, so both outcomes use safe calls.
     */
    fun navigateToAppletFromQrCode(qrCode: String, callback: ICallback?) {
        FLog.i(TAG, "invoke navigateToAppletFromQrCode, qrCode: $qrCode")
        host.invokeIpc("navigateToAppByQrCode") {
            try {
                it.openAppletByQrCode(qrCode, host.sessionId, host.clientId)
                callback?.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback?.fail("fail to navigate")
            }
        }
    }

    fun closeMiniProgram(callback: ICallback) {
        FLog.e(TAG, "invoke mini-close")
        // Components cannot close themselves. A full applet closes its host at once, and after 500
        // ms the remote service is told to finish it. The callback succeeds right away without
        // waiting for either step.
        if (host.isComponent) {
            callback.fail("not supported")
        } else {
            host.close()
            MainThreadHandler.getHandler().postDelayed({
                host.invokeIpc("finishRunningApplet") {
                    try {
                        it.finishRunningApplet(host.appId)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
            }, 500)
            callback.onSuccess(null)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Only a non-OK result completes the callback, through cancelAsFail; RESULT_OK produces no
        // callback here.
        if (resultCode != Activity.RESULT_OK) {
            cancelAsFail(callback)
        }
    }

    companion object {
        private const val TAG = "AppletNavigateModuleHandler"
    }
}
