/*
 * Turns two bridge events into signed JSON POSTs to the store's apiServer: one fetches the applet
 * list and one fetches an applet's version list, and each reply goes back through an ICallback.
 * Both request paths prefer the member user id over the plain one and may swap it for an encrypted
 * form. Each then signs the request object and enqueues it on the host's OkHttp client. Every
 * enqueued Call stays in a shared list until its callback has run, so onDestroy can cancel
 * whatever is still in flight. Results are posted through handler, where an errMsg key marks
 * failure and a data key holds the parsed reply.
 */
package com.syvonix.lib.applet.api.appletmgmt

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addCommonHeaders
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.GetAppletVersionListReq
import com.syvonix.lib.applet.rest.model.GetUserManageAppletListReq
import com.syvonix.lib.applet.utils.FinClipCryptoUtil
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

class ManageAppletApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "a"
    }

    // Kept separately so onDestroy can tell whether the list was ever created
    private val requestsLazy = lazy { CopyOnWriteArrayList<Call>() }

    /**
     * Delegates to requestsLazy. A copy-on-write list lets OkHttp worker threads remove finished
     * calls while onDestroy iterates over a snapshot without a ConcurrentModificationException.
     */
    private val requests by requestsLazy

    /**
     * The names returned here line up one-to-one with the branches in invoke.
     */
    override fun apis(): Array<String> {
        return arrayOf("manageAppletGetList", "manageAppletGetVersions")
    }

    /**
     * An event that matches neither name falls through every branch, so no request is sent and the
     * callback is not called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "manageAppletGetList" -> getAppletList(param, callback)
            "manageAppletGetVersions" -> getAppletVersions(param, callback)
        }
    }

    /**
     * Unlike getAppletList, appId comes from the caller's param and is not checked for emptiness.
     * A missing key yields optString's empty string, which goes into the request as is.
     */
    private fun getAppletVersions(param: JSONObject, callback: ICallback) {
        FLog.d(TAG, String.format("invoke event:%s, param:%s", "manageAppletGetVersions", param))
        val finAppInfo = host.finAppInfo
        val finStoreConfig = finAppInfo.finStoreConfig
        val finAppConfig = host.finAppConfig
        val appId = param.optString("appId")
        // memberUserId wins whenever it is non-empty. Otherwise the plain userId is used, and if
        // that is empty too the call fails at once with no result object.
        var userId = if (finAppConfig.memberUserId.isNotEmpty()) {
            finAppConfig.memberUserId
        } else {
            finAppConfig.userId
        }
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        // Encryption runs only when the store config asks for it; otherwise encryptedUserId stays
        // null.
        val encryptedUserId =
            if (finStoreConfig.encryptUserId) {
                FinClipCryptoUtil.getInstance().encodeContentBySM(userId)
            } else null
        val userExt = mutableListOf<AppletInfoReqExt>()
        userExt.add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
        // After the apiServer entry, exactly one of encryptedUserId or userId goes into userExt,
        // so the request never carries both identifiers.
        if (encryptedUserId.isNotEmpty()) {
            userExt.add(AppletInfoReqExt("encryptedUserId", encryptedUserId!!))
        } else {
            userExt.add(AppletInfoReqExt("userId", userId!!))
        }

        val req = GetAppletVersionListReq(appId, userExt)
        // Signing happens after userExt is complete and before gSon serializes req, so the body
        // posted below is built from the signed object.
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        val url = finStoreConfig.apiServer + "/api/v1/mop/runtime/manage/ver-list"
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val builder =
            Request.Builder().url(url).addCommonHeaders(
                finStoreConfig.sdkKey,
                finStoreConfig.fingerprint,
                finStoreConfig.cryptType
            )
                .post(RequestBody.create(mediaType, gSon.toJson(req)))
        // The call is registered before enqueue so onDestroy can cancel it even when no response
        // has arrived yet.
        val call = host.finContext.okHttpUtil.newCall(builder.build())
        requests.add(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The failure is posted to handler, so the callback runs on the handler's thread
                // rather than on the OkHttp worker thread.
                handler.post {
                    val result = JSONObject()
                    result.put(
                        "errMsg",
                        context.getString(R.string.fin_applet_error_code_net_work_error)
                    )
                    callback.onFail(result)
                }
                // Removal runs on the worker thread right after posting, not inside the posted
                // block.
                requests.remove(call)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = JSONObject()
                // A successful status with an empty body becomes JSONObject(""), which throws, so
                // the catch below reports response_data_invalid instead of data. Replies with a
                // non-2xx status are turned into a message by ApiError.
                try {
                    if (response.isSuccessful) {
                        val dataString = response.body?.string() ?: ""
                        result.put("data", JSONObject(dataString))
                    } else {
                        val apiError = ApiError.convert(response)
                        result.put("errMsg", apiError.getErrorMsg(context))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.put(
                        "errMsg",
                        context.getString(R.string.fin_applet_error_code_response_data_invalid)
                    )
                }
                // Success or failure depends only on whether errMsg was set above, so the caller
                // never gets both keys in one reply.
                handler.post {
                    if (result.has("errMsg")) {
                        callback.onFail(result)
                    } else {
                        callback.onSuccess(result)
                    }
                }
                requests.remove(call)
            }
        })
    }

    /**
     * Touches requests only if the list was created, so nothing is built just to be cleared.
     */
    override fun onDestroy() {
        if (requestsLazy.isInitialized()) {
            requests.forEach {
                it.cancel()
            }
            requests.clear()
        }
    }

    /**
     * Same flow as getAppletVersions, except that appId is the host applet's own id, and an empty
     * one fails before any user id is looked at.
     */
    private fun getAppletList(param: JSONObject, callback: ICallback) {
        FLog.d(TAG, String.format("invoke event:%s, param:%s", "manageAppletGetList", param))
        val finAppInfo = host.finAppInfo
        val finStoreConfig = finAppInfo.finStoreConfig
        val finAppConfig = host.finAppConfig
        val appId = finAppInfo.appId
        if (appId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        var userId = if (finAppConfig.memberUserId.isNotEmpty()) {
            finAppConfig.memberUserId
        } else {
            finAppConfig.userId
        }
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val encryptedUserId = if (finStoreConfig.encryptUserId) {
            FinClipCryptoUtil.getInstance().encodeContentBySM(userId)
        } else null

        val userExt = mutableListOf<AppletInfoReqExt>()
        userExt.add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
        if (encryptedUserId.isNotEmpty()) {
            userExt.add(AppletInfoReqExt("encryptedUserId", encryptedUserId!!))
        } else {
            userExt.add(AppletInfoReqExt("userId", userId!!))
        }

        val req = GetUserManageAppletListReq(appId, userExt)
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        val url = finStoreConfig.apiServer + "/api/v1/mop/runtime/manage/app-list"
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val builder =
            Request.Builder().url(url).addCommonHeaders(
                finStoreConfig.sdkKey,
                finStoreConfig.fingerprint,
                finStoreConfig.cryptType
            )
                .post(RequestBody.create(mediaType, gSon.toJson(req)))
        val call = host.finContext.okHttpUtil.newCall(builder.build())
        requests.add(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post {
                    val result = JSONObject()
                    result.put(
                        "errMsg",
                        context.getString(R.string.fin_applet_error_code_net_work_error)
                    )
                    callback.onFail(result)
                }
                requests.remove(call)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = JSONObject()
                try {
                    if (response.isSuccessful) {
                        val dataString = response.body?.string() ?: ""
                        result.put("data", JSONObject(dataString))
                    } else {
                        val apiError = ApiError.convert(response)
                        result.put("errMsg", apiError.getErrorMsg(context))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.put(
                        "errMsg",
                        context.getString(R.string.fin_applet_error_code_response_data_invalid)
                    )
                }
                handler.post {
                    if (result.has("errMsg")) {
                        callback.onFail(result)
                    } else {
                        callback.onSuccess(result)
                    }
                }
                requests.remove(call)
            }
        })
    }
}
