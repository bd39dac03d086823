/*
 * Serves two applet calls: "getLatestUserKey" answers with an encryption key record (encryptKey,
 * iv, version, expireTime), and "sm4Encrypt" answers with the SM-encoded form of a given
 * plainText. A fetched key is kept in a field and reused until its expireTime passes. Otherwise it
 * is fetched in one of two ways: through the main process with a trimmed JSON copy of the app
 * info, or by a Retrofit request to the app store API. Both fetch paths store the new key before
 * reporting it, and fetch failures reach the applet as "code message".
 */
package com.syvonix.lib.applet.api.userkey

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.TaskExecutor
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.UserCryptoKey
import com.syvonix.lib.applet.rest.model.UserCryptoKeyReq
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.store.api.ApiClientHolder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.utils.FinClipCryptoUtil

import org.json.JSONObject

class LatestUserKeyApi(private val host: Host) : BaseApi(host.activity) {
    override fun apis(): Array<String> {
        return arrayOf("getLatestUserKey", "sm4Encrypt")
    }

    /**
     * Shared by all calls on this instance and null until the first successful fetch; it is only
     * replaced on success, so a failed refetch leaves the expired key in place.
     */
    private var cachedKey: UserCryptoKey? = null

    /**
     * An event name not listed in apis() matches no branch, and its callback is never invoked.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getLatestUserKey" -> fetchLatestUserKey(callback)
            "sm4Encrypt" -> encryptPlainText(param, callback)
        }
    }

    private fun encryptPlainText(params: JSONObject, callback: ICallback) {
        val plainText = params.optString("plainText")
        if (plainText.isEmpty()) {
            callback.fail("plainText is empty")
            return
        }
        // A null result and an empty string from the crypto util both end in "encrypt failed".
        FinClipCryptoUtil.getInstance().encodeContentBySM(plainText)?.takeIf { it.isNotEmpty() }?.run {
            callback.onSuccess(JSONObject().put("result", this))
        } ?: kotlin.run {
            callback.fail("encrypt failed")
        }


    }

    private fun fetchLatestUserKey(callback: ICallback) {
        val onSuccess: (UserCryptoKey) -> Unit = {
            FLog.d("InnerApi", "getLatestUserKey onSuccess")
            callback.onSuccess(
                JSONObject()
                    .put("encryptKey", it.encryptKey)
                    .put("iv", it.iv)
                    .put("version", it.version)
                    .put("expireTime", it.expireTime)
            )
        }
        val onApiFailure = { code: Int, message: String? ->
            FLog.d("InnerApi", "getLatestUserKey onFailure $code $message")
            callback.fail("$code $message")
        }
        val storeAndOnSuccess: (UserCryptoKey) -> Unit = {
            cachedKey = it
            onSuccess(it)
        }
        // expireTime is compared against epoch milliseconds, and the comparison is strict. For
        // example, with expireTime 1000 and a clock at 1000, the cached key counts as stale and a
        // new one is fetched.
        cachedKey?.takeIf { it.expireTime > System.currentTimeMillis() }?.run(onSuccess) ?: kotlin.run {
            val finAppInfo = host.finAppInfo
            // requestType is a string compared against the enum constant's name; every other
            // value, including null, takes the app store path.
            when (finAppInfo.requestType) {
                // The key is fetched through the main process; bulky app fields are left out of the payload
                IFinAppletRequest.Type.LOCAL_INTERFACE.name -> host.callMainProcess("getLatestUserKey") {
                    // Gson with FieldSkipFilter serializes finAppInfo without appJson, packages
                    // and info, and that JSON string is the argument sent to the main-process
                    // task.
                    execute(GsonBuilder().apply {
                        setExclusionStrategies(FieldSkipFilter())
                    }.create().toJson(finAppInfo), object : TaskExecutor.Callback {

                        override fun onFailure(statusCode: Int, text: String?) {
                            onApiFailure(statusCode, text)
                        }

                        override fun onCancel() {
                            onApiFailure(-1, "Canceled")
                        }

                        override fun onSuccess(result: String) {
                            // The reply string is parsed as UserCryptoKey JSON, then cached and
                            // reported.
                            storeAndOnSuccess(gSon.fromJson(result, UserCryptoKey::class.java))
                        }
                    })
                }
                else -> finAppInfo.finStoreConfig.run {
                    val userId = host.finAppConfig.userId
                    // When encryptUserId is set, only the SM-encoded userId is sent in the sm
                    // slot, otherwise only the plain userId in the rs slot, and the other slot is
                    // null; the Triple also names the receiver config for use below.
                    val (finStoreConfig, rsUserId, smUserId) = if (encryptUserId) {
                        Triple(this, null, FinClipCryptoUtil.getInstance().encodeContentBySM(userId))
                    } else {
                        Triple(this, userId, null)
                    }
                    ApiClientHolder.getAppStoreApi().getLatestUserCryptoKey(
                        gSon.toJson(finStoreConfig),
                        UserCryptoKeyReq(finAppInfo.appId, rsUserId, smUserId).apply {
                            // The signature is computed from sdkSecret and cryptType after the
                            // request fields are set, and before the request is enqueued.
                            generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                    ).enqueue(UserKeyRequestCallback(onApiFailure, storeAndOnSuccess, onApiFailure))
                }
            }

        }
    }

    /**
     * Transport errors become (-1, null), HTTP errors take ApiError's code and message, a
     * successful body with null data becomes (-1, "UserCryptoKeyResp is null"), and otherwise the
     * data fields are copied into a UserCryptoKey.
     */
    private class UserKeyRequestCallback(
        private val failure: (Int, String?) -> Unit,
        private val success: (UserCryptoKey) -> Unit,
        private val resolveFailure: (Int, String?) -> Unit
    ) : Callback<ApiResponse<UserCryptoKeyResp>> {

        override fun onFailure(call: Call<ApiResponse<UserCryptoKeyResp>>, t: Throwable) {
            FLog.d("RestUtil", "request onFailure:$t")
            resolveFailure(-1, null)
        }

        override fun onResponse(
            call: Call<ApiResponse<UserCryptoKeyResp>>,
            response: Response<ApiResponse<UserCryptoKeyResp>>
        ) {
            if (!response.isSuccessful()) {
                FLog.d("RestUtil", "response is not successful:$response")
                ApiError.convert(response).let {
                    Throwable(it.errorMsg.takeUnless { s -> s.isNullOrBlank() } ?: it.bodyError)
                    resolveFailure(it.errorCode, it.errorMsg)
                }
                return
            }
            val data = (response.body() as ApiResponse<UserCryptoKeyResp>).data

            if (null == data) {
                failure(-1, "UserCryptoKeyResp is null")
                return
            }
            success(UserCryptoKey(data.encryptKey, data.iv, data.version, data.expireTime))

        }

    }

    /**
     * Gson consults this for fields of every class it serializes, so a field named appJson,
     * packages or info in a nested object is skipped too.
     */
    private class FieldSkipFilter : ExclusionStrategy {
        override fun shouldSkipField(f: FieldAttributes): Boolean {
            return when (f.name) {
                FinAppInfo::appJson.name,
                FinAppInfo::packages.name,
                FinAppInfo::info.name -> true
                else -> false
            }
        }

        override fun shouldSkipClass(clazz: Class<*>): Boolean = false
    }

}
