/*
 * Keeps an in-memory cache of per-user applet favorite states and calls the app store API to
 * query, add, remove and list favorites. Every network method follows the same shape: read the
 * user id from the host config, optionally swap it for an encoded form, enqueue a primary request,
 * and retry once against a matching Ext endpoint with the same arguments. The retry runs after
 * either a transport failure or an unsuccessful HTTP response. Successful query, add and remove
 * responses replace the cached entry for the user and applet, which isFavorite then reads without
 * any network call. Listing favorites hands the response data straight to the caller and leaves
 * the cache untouched.
 */
package com.syvonix.lib.applet.favorite

import com.syvonix.lib.applet.favorite2.AppletFavoriteBean
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.network.http.ApiCallResponse
import com.syvonix.lib.applet.network.http.ApiCallback
import com.syvonix.lib.applet.network.http.Call
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.store.api.ApiClientHolder
import com.syvonix.lib.applet.utils.FinClipCryptoUtil
import java.util.Vector

/**
 * Process-wide singleton: the constructor is private, so every caller shares the one favorites
 * cache reached through instance.
 */
internal class AppletFavoriteManager private constructor() {

    companion object {
        /**
         * Kotlin's lazy defaults to synchronized initialisation, so concurrent first accesses
         * still see a single manager.
         */
        val instance: AppletFavoriteManager by lazy { AppletFavoriteManager() }
    }

    /**
     * Cache of favorite states, at most one entry per userId and appId pair, because each writer
     * removes the old match before adding. Vector synchronizes each call on its own, but the find,
     * remove and add steps below run as separate calls.
     */
    private val favorites = Vector<AppletFavoriteBean>()

    /**
     * Linear scan that returns the first entry whose userId and appId both equal the arguments. A
     * null for either id short-circuits to null, so nothing is ever cached or found under a null
     * key.
     */
    private fun find(userId: String?, appId: String?): AppletFavoriteBean? {
        if (userId == null || appId == null) return null
        var result: AppletFavoriteBean? = null
        for (i in favorites) {
            if (i.userId == userId && i.appId == appId) {
                result = i
                break
            }
        }
        return result
    }

    /**
     * 从缓存中查询小程序收藏状态
     */
    fun isFavorite(userId: String?, appId: String?): Boolean? {
        // A cached false and a missing entry give different results: false means the server
        // reported not favorited, and null means no entry is stored for this pair or an id was
        // null.
        return find(userId, appId)?.state
    }

    /**
     * 查询小程序收藏状态
     */
    fun queryFavoriteState(host: Host) {
        // Fire-and-forget refresh of the cache for the current user and the host's applet. No
        // result is reported to the caller, so callers learn the outcome only by reading
        // isFavorite afterwards.
        val appInfo = host.finAppInfo
        val storeConfig = appInfo.finStoreConfig
        // Offline stores and any app type other than "release" return at once, leaving the cache
        // as it was.
        if (storeConfig.isOffline || appInfo.appType != "release") {
            return
        }
        val config = host.finAppConfig
        // When the favorite menu is configured hidden, no state is fetched at all.
        if (config.uiConfig.isHideFavoriteMenu) {
            return
        }
        // A null userId becomes an empty string, which the next check rejects. An empty appId is
        // also rejected, so find never sees an empty key from this path.
        val userId = config.userId ?: ""
        val appId = host.appId
        if (userId.isEmpty()) return
        if (appId.isEmpty()) return
        var userIdSM = ""
        var userId2 = userId
        // With encryptUserId on, the encoded id travels in userIdSM and the plain field is sent
        // empty. For example, userId "u1" with encryption off sends userId2 "u1" and userIdSM "".
        // With it on, the request sends userId2 "" and userIdSM set to the encoded "u1". The cache
        // still uses the plain userId.
        if (storeConfig.encryptUserId) {
            userIdSM = FinClipCryptoUtil.getInstance().encodeContentBySM(userId)
            userId2 = ""
        }
        // The store config is serialized to JSON by gSon and sent as the first argument of both
        // the primary and the Ext request.
        ApiClientHolder.getAppStoreApi().newAppletFavoriteState(
            gSon.toJson(storeConfig),
            appId,
            userId2,
            userIdSM
        ).enqueue(
            object : ApiCallback<ApiResponse<AppletFavoriteStateResp>> {
                // A transport-level failure of the primary request triggers a single retry against
                // getFavoriteStateExt with identical arguments.
                override fun onFailure(
                    call: Call<ApiResponse<AppletFavoriteStateResp>>,
                    t: Throwable
                ) {
                    FLog.d(
                        "RestUtil",
                        "request onFailure:${t.message}"
                    )
                    ApiClientHolder.getAppStoreApi().getFavoriteStateExt(
                        gSon.toJson(storeConfig),
                        appId,
                        userId2,
                        userIdSM
                    ).enqueue(
                        object : ApiCallback<ApiResponse<AppletFavoriteStateResp>> {
                            // If the retry also fails, the error is only logged. The cache keeps
                            // whatever it held before.
                            override fun onFailure(
                                call: Call<ApiResponse<AppletFavoriteStateResp>>,
                                t: Throwable
                            ) {
                                FLog.d("RestUtil", "request onFailure:${t.message}")
                                t.localizedMessage
                            }

                            override fun onResponse(
                                call: Call<ApiResponse<AppletFavoriteStateResp>>,
                                stateResponse: ApiCallResponse<ApiResponse<AppletFavoriteStateResp>>
                            ) {
                                // Only a successful response can change the cache. isSuccessful is
                                // checked before body is read, which the unchecked cast relies on.
                                if (stateResponse.isSuccessful()) {
                                    val body = stateResponse.body() as ApiResponse<AppletFavoriteStateResp>
                                    // Nothing is written when data or isFavorite is null, so an
                                    // empty payload leaves a previous cached value in place.
                                    body.data?.isFavorite?.let {
                                        // Replace rather than append: removing the old match keeps
                                        // one entry per user and applet pair, so find stays
                                        // unambiguous.
                                        val favorite = find(userId, appId)
                                        if (favorite != null) {
                                            favorites.remove(favorite)
                                        }
                                        favorites.add(
                                            AppletFavoriteBean(
                                                userId,
                                                appId,
                                                it
                                            )
                                        )
                                    }
                                } else {
                                    // An unsuccessful retry response is logged. ApiError builds a
                                    // message from errorMsg, or from bodyError when errorMsg is
                                    // blank, but the cache is not touched.
                                    FLog.d(
                                        "RestUtil",
                                        "response is not successful:$stateResponse"
                                    )
                                    val error = ApiError.convert(stateResponse)
                                    val msg = if (error.errorMsg.isBlank()) {
                                        error.bodyError
                                    } else error.errorMsg
                                    Throwable(msg).localizedMessage
                                }
                            }
                        }
                    )
                }

                // Primary response handler, with the same success handling as the retry paths.
                override fun onResponse(
                    call: Call<ApiResponse<AppletFavoriteStateResp>>,
                    stateResponse: ApiCallResponse<ApiResponse<AppletFavoriteStateResp>>
                ) {
                    if (stateResponse.isSuccessful()) {
                        val body = stateResponse.body() as ApiResponse<AppletFavoriteStateResp>
                        // The cached state is keyed by the plain userId, not the encoded one, so
                        // isFavorite lookups made with the config's user id match.
                        body.data?.isFavorite?.let {
                            val favorite = find(userId, appId)
                            if (favorite != null) {
                                favorites.remove(favorite)
                            }
                            favorites.add(
                                AppletFavoriteBean(
                                    userId,
                                    appId,
                                    it
                                )
                            )
                        }
                    } else {
                        // Unlike the retry handlers, the primary path does not stop at a
                        // non-success HTTP status. It falls through to the Ext endpoint below.
                        FLog.d(
                            "RestUtil",
                            "response is not successful:$stateResponse"
                        )
                        val error = ApiError.convert(stateResponse)
                        val msg = if (error.errorMsg.isBlank()) {
                            error.bodyError
                        } else error.errorMsg
                        Throwable(msg)
                        // Second fallback trigger: an HTTP error from the primary endpoint also
                        // leads to one getFavoriteStateExt call, so at most two requests are made
                        // per query.
                        ApiClientHolder.getAppStoreApi().getFavoriteStateExt(
                            gSon.toJson(storeConfig),
                            appId,
                            userId2,
                            userIdSM
                        ).enqueue(
                            object : ApiCallback<ApiResponse<AppletFavoriteStateResp>> {
                                // A failed retry after an HTTP error is logged only, as in the
                                // other fallback.
                                override fun onFailure(
                                    call: Call<ApiResponse<AppletFavoriteStateResp>>,
                                    t: Throwable
                                ) {
                                    FLog.d(
                                        "RestUtil",
                                        "request onFailure:${t.message}"
                                    )
                                    t.localizedMessage
                                }

                                override fun onResponse(
                                    call: Call<ApiResponse<AppletFavoriteStateResp>>,
                                    stateResponse: ApiCallResponse<ApiResponse<AppletFavoriteStateResp>>
                                ) {
                                    // A successful retry writes the reported state into the cache
                                    // exactly as the primary success path does.
                                    if (stateResponse.isSuccessful()) {
                                        val body = stateResponse.body() as ApiResponse<AppletFavoriteStateResp>
                                        body.data?.isFavorite?.let {
                                            val favorite = find(userId, appId)
                                            if (favorite != null) {
                                                favorites.remove(favorite)
                                            }
                                            favorites.add(
                                                AppletFavoriteBean(
                                                    userId,
                                                    appId,
                                                    it
                                                )
                                            )
                                        }
                                    } else {
                                        // A failed retry after a primary HTTP error ends the query
                                        // with only a log line.
                                        FLog.d(
                                            "RestUtil",
                                            "response is not successful:$stateResponse"
                                        )
                                        val error = ApiError.convert(stateResponse)
                                        val msg = if (error.errorMsg.isBlank()) {
                                            error.bodyError
                                        } else error.errorMsg
                                        Throwable(msg).localizedMessage
                                    }
                                }
                            }
                        )
                    }
                }
            }
        )
    }

    /**
     * Marks the host's applet as a favorite for the configured user. After the guards pass, the
     * callback is invoked exactly once on every path, either onError or onSuccess(null). Unlike
     * queryFavoriteState, this method does not consult the hide-menu setting or check appId for
     * emptiness.
     */
    fun addFavorite(host: Host, callback: FinCallback<Any>) {
        val appInfo = host.finAppInfo
        if (appInfo.finStoreConfig.isOffline
            || appInfo.appType != "release") {
            // Offline stores and non-"release" apps are rejected with code -1 before any request
            // is built.
            callback.onError(-1, "Applet not release type!")
            return
        }
        val config = host.finAppConfig
        val userId = config.userId ?: ""
        var userIdSM = ""
        var userId2 = userId
        // A missing or empty user id is rejected with code -2.
        if (userId.isEmpty()) {
            callback.onError(-2, "User id must not be empty!")
            return
        }
        // Same id substitution as in queryFavoriteState: the encoded form goes in userIdSM and the
        // plain field is sent empty.
        if (appInfo.finStoreConfig.encryptUserId) {
            userIdSM = FinClipCryptoUtil.getInstance().encodeContentBySM(userId)
            userId2 = ""
        }
        val appId = host.appId
        // The request object is built and signed once and reused by the fallback call, so both
        // endpoints receive the same signed payload.
        val req = AppletFavoriteStateChangeReq(appId, userId2, userIdSM)
        val storeConfig = appInfo.finStoreConfig
        // The signature must be generated after the ids are set in the request and before it is
        // enqueued. It uses the store's sdkSecret and cryptType.
        req.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
        ApiClientHolder.getAppStoreApi().addFavorite(
            gSon.toJson(storeConfig),
            req
        ).enqueue(
            object : ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>> {
                // A transport failure retries once via addFavoriteExt with the same signed
                // request.
                override fun onFailure(
                    call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                    t: Throwable
                ) {
                    FLog.d("RestUtil", "request onFailure:${t.message}")
                    ApiClientHolder.getAppStoreApi().addFavoriteExt(
                        gSon.toJson(storeConfig),
                        req
                    ).enqueue(
                        object : ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>> {
                            override fun onFailure(
                                call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                                t: Throwable
                            ) {
                                FLog.d("RestUtil", "request onFailure:${t.message}")
                                // When the retry also fails in transport, the caller gets code -3
                                // with the throwable's localized message.
                                callback.onError(-3, t.localizedMessage)
                            }

                            override fun onResponse(
                                call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                                stateResponse: ApiCallResponse<ApiResponse<AppletFavoriteStateChangeResp>>
                            ) {
                                // Success is decided by the HTTP status alone. The body is cast
                                // but its fields are not read, and the cache is set to true for
                                // this user and applet.
                                if (stateResponse.isSuccessful()) {
                                    stateResponse.body() as ApiResponse<AppletFavoriteStateChangeResp>
                                    val favorite = find(userId, appId)
                                    if (favorite != null) {
                                        favorites.remove(favorite)
                                    }
                                    favorites.add(
                                        AppletFavoriteBean(
                                            userId,
                                            appId,
                                            true
                                        )
                                    )
                                    callback.onSuccess(null)
                                } else {
                                    FLog.d(
                                        "RestUtil",
                                        "response is not successful:$stateResponse"
                                    )
                                    val error = ApiError.convert(stateResponse)
                                    val msg = if (error.errorMsg.isBlank()) {
                                        error.bodyError
                                    } else error.errorMsg
                                    Throwable(msg)
                                    // For an HTTP error on the retry, the error code and message
                                    // come from ApiError, resolved against the host's activity.
                                    callback.onError(
                                        error.getErrorLocalCode(host.activity),
                                        error.getErrorMsg(host.activity)
                                    )
                                }
                            }
                        }
                    )
                }

                // Primary response handler. Success finishes here, and an HTTP error falls back to
                // the Ext endpoint.
                override fun onResponse(
                    call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                    stateResponse: ApiCallResponse<ApiResponse<AppletFavoriteStateChangeResp>>
                ) {
                    // Writes true into the cache before calling onSuccess, so a caller reading
                    // isFavorite inside the callback sees the new state.
                    if (stateResponse.isSuccessful()) {
                        stateResponse.body() as ApiResponse<AppletFavoriteStateChangeResp>
                        val favorite = find(userId, appId)
                        if (favorite != null) {
                            favorites.remove(favorite)
                        }
                        favorites.add(
                            AppletFavoriteBean(
                                userId,
                                appId,
                                true
                            )
                        )
                        callback.onSuccess(null)
                    } else {
                        FLog.d(
                            "RestUtil",
                            "response is not successful:$stateResponse"
                        )
                        val error = ApiError.convert(stateResponse)
                        val msg = if (error.errorMsg.isBlank()) {
                            error.bodyError
                        } else error.errorMsg
                        Throwable(msg)
                        // An unsuccessful primary HTTP status triggers one addFavoriteExt retry
                        // instead of reporting the error directly.
                        ApiClientHolder.getAppStoreApi().addFavoriteExt(
                            gSon.toJson(storeConfig),
                            req
                        ).enqueue(
                            object : ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>> {
                                override fun onFailure(
                                    call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                                    t: Throwable
                                ) {
                                    FLog.d("RestUtil", "request onFailure:${t.message}")
                                    // Transport failure of the retry is reported as -3, the same
                                    // code as in the other fallback.
                                    callback.onError(-3, t.localizedMessage)
                                }

                                override fun onResponse(
                                    call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                                    stateResponse: ApiCallResponse<ApiResponse<AppletFavoriteStateChangeResp>>
                                ) {
                                    // A successful retry caches true and reports success,
                                    // identical to the primary success path.
                                    if (stateResponse.isSuccessful()) {
                                        stateResponse.body() as ApiResponse<AppletFavoriteStateChangeResp>
                                        val favorite = find(userId, appId)
                                        if (favorite != null) {
                                            favorites.remove(favorite)
                                        }
                                        favorites.add(
                                            AppletFavoriteBean(
                                                userId,
                                                appId,
                                                true
                                            )
                                        )
                                        callback.onSuccess(null)
                                    } else {
                                        FLog.d(
                                            "RestUtil",
                                            "response is not successful:$stateResponse"
                                        )
                                        val error = ApiError.convert(stateResponse)
                                        val msg = if (error.errorMsg.isBlank()) {
                                            error.bodyError
                                        } else error.errorMsg
                                        Throwable(msg)
                                        // The retry's HTTP error is the only error a caller sees
                                        // after a primary HTTP error. The primary error is logged
                                        // but not reported.
                                        callback.onError(
                                            error.getErrorLocalCode(host.activity),
                                            error.getErrorMsg(host.activity)
                                        )
                                    }
                                }
                            }
                        )
                    }
                }
            }
        )
    }

    /**
     * Convenience overload that removes the host's own applet by passing host.appId through.
     */
    fun removeFavorite(host: Host, callback: FinCallback<Any>) {
        removeFavorite(host.appId, host, callback)
    }

    /**
     * 取消收藏指定 appId 的小程序
     */
    fun removeFavorite(appId: String, host: Host, callback: FinCallback<Any>) {
        // Same guards and error codes as addFavorite: -1 for offline or non-release apps and -2
        // for an empty user id. The callback is again invoked exactly once once the guards pass.
        val appInfo = host.finAppInfo
        if (appInfo.finStoreConfig.isOffline
            || appInfo.appType != "release") {
            callback.onError(-1, "Applet not release type!")
            return
        }
        val config = host.finAppConfig
        val userId = config.userId ?: ""
        var userIdSM = ""
        var userId2 = userId
        if (userId.isEmpty()) {
            callback.onError(-2, "User id must not be empty!")
            return
        }
        if (appInfo.finStoreConfig.encryptUserId) {
            userIdSM = FinClipCryptoUtil.getInstance().encodeContentBySM(userId)
            userId2 = ""
        }
        // appId comes from the parameter, not the host, so this can remove an applet other than
        // the one running. The release check above still looks at the host's app info.
        val req = AppletFavoriteStateChangeReq(appId, userId2, userIdSM)
        val storeConfig = appInfo.finStoreConfig
        // Signed once and shared by deleteFavorite and deleteFavoriteExt, in the same order as
        // addFavorite: ids set first, then the signature, then the request is enqueued.
        req.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
        ApiClientHolder.getAppStoreApi().deleteFavorite(
            gSon.toJson(storeConfig),
            req
        ).enqueue(
            object : ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>> {
                // A transport failure of the delete call retries once through deleteFavoriteExt.
                override fun onFailure(
                    call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                    t: Throwable
                ) {
                    FLog.d("RestUtil", "request onFailure:${t.message}")
                    ApiClientHolder.getAppStoreApi().deleteFavoriteExt(
                        gSon.toJson(storeConfig),
                        req
                    ).enqueue(
                        object : ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>> {
                            override fun onFailure(
                                call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                                t: Throwable
                            ) {
                                FLog.d("RestUtil", "request onFailure:${t.message}")
                                // A transport failure of the retry is reported as -3 with the
                                // localized message.
                                callback.onError(-3, t.localizedMessage)
                            }

                            override fun onResponse(
                                call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                                stateResponse: ApiCallResponse<ApiResponse<AppletFavoriteStateChangeResp>>
                            ) {
                                // On success the entry is stored as false rather than deleted, so
                                // isFavorite afterwards returns false instead of null for this
                                // pair.
                                if (stateResponse.isSuccessful()) {
                                    stateResponse.body() as ApiResponse<AppletFavoriteStateChangeResp>
                                    val favorite = find(userId, appId)
                                    if (favorite != null) {
                                        favorites.remove(favorite)
                                    }
                                    favorites.add(
                                        AppletFavoriteBean(
                                            userId,
                                            appId,
                                            false
                                        )
                                    )
                                    callback.onSuccess(null)
                                } else {
                                    FLog.d(
                                        "RestUtil",
                                        "response is not successful:$stateResponse"
                                    )
                                    val error = ApiError.convert(stateResponse)
                                    val msg = if (error.errorMsg.isBlank()) {
                                        error.bodyError
                                    } else error.errorMsg
                                    Throwable(msg)

                                    // For an HTTP error on the retry, the localized code and
                                    // message come from ApiError against the host's activity.
                                    callback.onError(
                                        error.getErrorLocalCode(host.activity),
                                        error.getErrorMsg(host.activity)
                                    )
                                }
                            }
                        }
                    )
                }

                // Primary delete response. Success caches false, and an HTTP error falls back to
                // deleteFavoriteExt.
                override fun onResponse(
                    call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                    stateResponse: ApiCallResponse<ApiResponse<AppletFavoriteStateChangeResp>>
                ) {
                    // The response body is cast but not inspected. A successful HTTP status alone
                    // counts as removal.
                    if (stateResponse.isSuccessful()) {
                        stateResponse.body() as ApiResponse<AppletFavoriteStateChangeResp>
                        val favorite = find(userId, appId)
                        if (favorite != null) {
                            favorites.remove(favorite)
                        }
                        favorites.add(
                            AppletFavoriteBean(
                                userId,
                                appId,
                                false
                            )
                        )
                        callback.onSuccess(null)
                    } else {
                        FLog.d(
                            "RestUtil",
                            "response is not successful:$stateResponse"
                        )
                        val error = ApiError.convert(stateResponse)
                        val msg = if (error.errorMsg.isBlank()) {
                            error.bodyError
                        } else error.errorMsg
                        Throwable(msg)
                        // An HTTP error from the primary delete leads to one retry. Only the
                        // retry's outcome reaches the caller.
                        ApiClientHolder.getAppStoreApi().deleteFavoriteExt(
                            gSon.toJson(storeConfig),
                            req
                        ).enqueue(
                            object : ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>> {
                                override fun onFailure(
                                    call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                                    t: Throwable
                                ) {
                                    FLog.d("RestUtil", "request onFailure:${t.message}")
                                    // A transport failure of the retry after a primary HTTP error
                                    // is also reported as -3.
                                    callback.onError(-3, t.localizedMessage)
                                }

                                override fun onResponse(
                                    call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                                    stateResponse: ApiCallResponse<ApiResponse<AppletFavoriteStateChangeResp>>
                                ) {
                                    // A successful retry replaces any cached entry with false
                                    // before notifying success.
                                    if (stateResponse.isSuccessful()) {
                                        stateResponse.body() as ApiResponse<AppletFavoriteStateChangeResp>
                                        val favorite = find(userId, appId)
                                        if (favorite != null) {
                                            favorites.remove(favorite)
                                        }
                                        favorites.add(
                                            AppletFavoriteBean(
                                                userId,
                                                appId,
                                                false
                                            )
                                        )
                                        callback.onSuccess(null)
                                    } else {
                                        FLog.d(
                                            "RestUtil",
                                            "response is not successful:$stateResponse"
                                        )
                                        val error = ApiError.convert(stateResponse)
                                        val msg = if (error.errorMsg.isBlank()) {
                                            error.bodyError
                                        } else error.errorMsg
                                        Throwable(msg)

                                        // The final HTTP error is converted to a localized code
                                        // and message for the caller.
                                        callback.onError(
                                            error.getErrorLocalCode(host.activity),
                                            error.getErrorMsg(host.activity)
                                        )
                                    }
                                }
                            }
                        )
                    }
                }
            }
        )
    }

    /**
     * Fetches one page of the user's favorite applets and passes the raw data to onSuccess. The
     * cache is not read or written here. There is no offline or release-type guard, only the user
     * id check, and onError carries no code or message.
     */
    fun getFavoriteApplets(
        host: Host,
        page: Int?,
        size: Int?,
        onSuccess: (FavoriteAppletListResp?) -> Unit,
        onError: () -> Unit
    ) {
        val config = host.finAppConfig
        val userId = config.userId ?: ""
        var userIdSM = ""
        var userId2 = userId
        if (userId.isEmpty()) {
            // An empty or missing user id fails immediately through onError, without a request.
            onError()
            return
        }
        // Same id substitution as the other calls: the encoded id is sent in userIdSM and the
        // plain field is left empty.
        if (host.finAppInfo.finStoreConfig.encryptUserId) {
            userIdSM = FinClipCryptoUtil.getInstance().encodeContentBySM(userId)
            userId2 = ""
        }
        // Null paging values fall back to page 1 and size 10 for the primary request. For example,
        // page null and size 20 are sent as 1 and 20.
        val pageTmp = page ?: 1
        val sizeTmp = size ?: 10
        val storeConfig = host.finAppInfo.finStoreConfig
        // Primary list request, carrying the JSON store config, both id fields and the defaulted
        // paging values.
        ApiClientHolder.getAppStoreApi().newFavoriteAppletList(
            gSon.toJson(storeConfig),
            userId2,
            userIdSM,
            pageTmp,
            sizeTmp
        ).enqueue(
            object : ApiCallback<ApiResponse<FavoriteAppletListResp>> {
                // A transport failure retries once through getFavoriteAppletListExt.
                override fun onFailure(
                    call: Call<ApiResponse<FavoriteAppletListResp>>,
                    t: Throwable
                ) {
                    FLog.d("RestUtil", "request onFailure:${t.message}")
                    // The retry passes the caller's original page and size, which may still be
                    // null, rather than the defaulted pageTmp and sizeTmp.
                    ApiClientHolder.getAppStoreApi().getFavoriteAppletListExt(
                        gSon.toJson(storeConfig),
                        userId2,
                        userIdSM,
                        page,
                        size
                    ).enqueue(
                        object : ApiCallback<ApiResponse<FavoriteAppletListResp>> {
                            override fun onFailure(
                                call: Call<ApiResponse<FavoriteAppletListResp>>,
                                t: Throwable
                            ) {
                                FLog.d("RestUtil", "request onFailure:${t.message}")
                                t.localizedMessage
                                // Both failure kinds on the retry end in the argument-less
                                // onError. The message is only logged.
                                onError()
                            }

                            override fun onResponse(
                                call: Call<ApiResponse<FavoriteAppletListResp>>,
                                stateResponse: ApiCallResponse<ApiResponse<FavoriteAppletListResp>>
                            ) {
                                // On success, body.data is handed over as is and may be null,
                                // which the nullable onSuccess parameter allows.
                                if (stateResponse.isSuccessful()) {
                                    val body = stateResponse.body() as ApiResponse<FavoriteAppletListResp>
                                    onSuccess(body.data)
                                } else {
                                    FLog.d(
                                        "RestUtil",
                                        "response is not successful:$stateResponse"
                                    )
                                    val error = ApiError.convert(stateResponse)
                                    val msg = if (error.errorMsg.isBlank()) {
                                        error.bodyError
                                    } else error.errorMsg
                                    Throwable(msg).localizedMessage
                                    onError()
                                }
                            }
                        }
                    )
                }

                // Primary list response. Success returns data directly, and an HTTP error falls
                // back to the Ext endpoint.
                override fun onResponse(
                    call: Call<ApiResponse<FavoriteAppletListResp>>,
                    stateResponse: ApiCallResponse<ApiResponse<FavoriteAppletListResp>>
                ) {
                    if (stateResponse.isSuccessful()) {
                        val body = stateResponse.body() as ApiResponse<FavoriteAppletListResp>
                        // Exactly one of onSuccess or onError is invoked per call on every path
                        // through these handlers.
                        onSuccess(body.data)
                    } else {
                        FLog.d(
                            "RestUtil",
                            "response is not successful:$stateResponse"
                        )
                        val error = ApiError.convert(stateResponse)
                        val msg = if (error.errorMsg.isBlank()) {
                            error.bodyError
                        } else error.errorMsg
                        Throwable(msg)
                        // An HTTP error from the primary list call leads to one retry with the
                        // original nullable page and size.
                        ApiClientHolder.getAppStoreApi().getFavoriteAppletListExt(
                            gSon.toJson(storeConfig),
                            userId2,
                            userIdSM,
                            page,
                            size
                        ).enqueue(
                            object : ApiCallback<ApiResponse<FavoriteAppletListResp>> {
                                override fun onFailure(
                                    call: Call<ApiResponse<FavoriteAppletListResp>>,
                                    t: Throwable
                                ) {
                                    FLog.d("RestUtil", "request onFailure:${t.message}")
                                    t.localizedMessage
                                    // A transport failure of the retry after a primary HTTP error
                                    // reports only through onError.
                                    onError()
                                }

                                override fun onResponse(
                                    call: Call<ApiResponse<FavoriteAppletListResp>>,
                                    stateResponse: ApiCallResponse<ApiResponse<FavoriteAppletListResp>>
                                ) {
                                    // A successful retry delivers its data the same way as the
                                    // primary success path.
                                    if (stateResponse.isSuccessful()) {
                                        val body = stateResponse.body() as ApiResponse<FavoriteAppletListResp>
                                        onSuccess(body.data)
                                    } else {
                                        FLog.d(
                                            "RestUtil",
                                            "response is not successful:$stateResponse"
                                        )
                                        val error = ApiError.convert(stateResponse)
                                        val msg = if (error.errorMsg.isBlank()) {
                                            error.bodyError
                                        } else error.errorMsg
                                        Throwable(msg).localizedMessage
                                        // An unsuccessful retry status ends the listing with
                                        // onError. The ApiError message is computed but not passed
                                        // on.
                                        onError()
                                    }
                                }
                            }
                        )
                    }
                }
            }
        )
    }
}
