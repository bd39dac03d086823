/*
 * Serves four applet calls, openSetting, getSetting, authorize and requestSubscribeMessage, which
 * invoke routes by event name. Scope permissions are read and requested through
 * AppletScopeManager. The settings page is either a custom page from a configured handler or an
 * internal activity whose answer returns through onActivityResult. A subscribe request is
 * validated, then template info is fetched from the store; the flow then answers at once, reports
 * auto-recorded templates, or shows a dialog and reports the user's choices. Server statuses are
 * merged into one result object. Two flags are shared across these steps: requesting keeps
 * subscribe flows from overlapping, and subscribeUiShowing follows the host lifecycle.
 */
package com.syvonix.lib.applet.api.auth

import android.content.Intent

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.network.http.ApiCallResponse
import com.syvonix.lib.applet.network.http.ApiCallback
import retrofit2.Call
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.createAppletScopeSettingIntent
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletSubscribeDialogCallback
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletSubscribeMessageDialog
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletTemplateAuthReq
import com.syvonix.lib.applet.rest.model.AppletTemplateListResp
import com.syvonix.lib.applet.rest.model.TemplateInfo
import com.syvonix.lib.applet.rest.model.TemplateReportAuthInfo
import com.syvonix.lib.applet.sdk.api.IScopeSettingHandler
import com.syvonix.lib.applet.store.api.ApiClientHolder
import com.syvonix.lib.applet.utils.FinClipCryptoUtil

import org.json.JSONArray
import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.isNotEmpty

/**
 * Bound to one host: BaseApi receives its activity, and the host's config, store config, app info
 * and lifecycle are read again on each call rather than cached here.
 */
internal class AuthSettingApi(
    private val host: Host,
) : BaseApi(host.activity) {

    /**
     * Set true just before the template request is enqueued and reset on the completion paths of
     * the subscribe flow. While it is true, a second requestSubscribeMessage fails with "last call
     * has not ended", so two flows never share callbacks or result objects.
     */
    private var requesting = false

    /**
     * Follows host visibility: true after onStop and false after onStart. It starts false, so
     * calls made before any lifecycle event are allowed. While it is true, requestSubscribeMessage
     * fails with errCode 10005 instead of trying to show the dialog.
     */
    private var subscribeUiShowing = false

    init {
        // Registered at construction so the flag follows the lifecycle from the first event on.
        host.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onStart() {
                subscribeUiShowing = false
            }

            override fun onStop() {
                subscribeUiShowing = true
            }
        })
    }

    /**
     * These names must match the branches in invoke.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "openSetting",
            "getSetting",
            "authorize",
            "requestSubscribeMessage"
        )
    }

    /**
     * An event not matched here falls through silently, and its callback is never called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "openSetting" -> openSettingPage(param, callback)
            "getSetting" -> getAuthSetting(event, param, callback)
            "authorize" -> authorizeScope(event, param, callback)
            "requestSubscribeMessage" -> requestSubscribeMessage(param, callback)
        }
    }

    /**
     * Only REQUEST_CODE is handled, and the result code is ignored. A cancelled settings page
     * therefore still answers success, as long as a callback was passed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        super.onActivityResult(requestCode, resultCode, data, callback)
        if (requestCode == REQUEST_CODE) {
            callback?.let { c ->
                val resultStr = data?.getStringExtra("EXTRA_OPEN_SETTING_RESULT")
                if (!resultStr.isNullOrEmpty()) {
                    try {
                        c.onSuccess(JSONObject(resultStr))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        c.onSuccess(apiOk("openSetting"))
                    }
                } else {
                    c.onSuccess(apiOk("openSetting"))
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: user id, tmplIds type, emptiness, each id, UI state, count,
     * then the in-flight guard. The first failure wins. For example, four ids where one is empty
     * fail with 10004, not 20003. Every validation failure returns before requesting is touched.
     */
    private fun requestSubscribeMessage(param: JSONObject, callback: ICallback) {
        val userId = host.finAppConfig.userId
        if (userId.isNullOrEmpty()) {
            callback.onFail(JSONObject().apply {
                put("errCode", 10000)
                put("errMsg", "UserId not set")
            })
            return
        }

        // opt returns the raw value, so a comma-separated string such as "a,b" is rejected here
        // with 10001 rather than split.
        if (param.opt("tmplIds") !is JSONArray) {
            callback.onFail(JSONObject().apply {
                put("errCode", 10001)
                put("errMsg", "parameter error: parameter.tmplIds should be Array")
            })
            return
        }

        val ids = param.optJSONArray("tmplIds")
        if (ids == null || ids.length() == 0) {
            callback.onFail(JSONObject().apply {
                put("errCode", 10001)
                put("errMsg", "TmplIds can't be empty")
            })
            return
        }

        // LinkedHashSet drops duplicates and keeps first-seen order, so each id is sent once, in
        // the caller's order.
        val templateIds = LinkedHashSet<String>()
        for (i in 0 until ids.length()) {
            // getString turns non-string elements into text. A JSON null arrives as the text
            // "null", which is why the next check compares against it. A number such as 5 becomes
            // "5" and passes.
            val id = ids.getString(i)
            if (id.isNullOrEmpty() || id == "null") {
                callback.onFail(JSONObject().apply {
                    put("errCode", 10004)
                    put("errMsg", "Invalid template id")
                })
                return
            }

            templateIds.add(id)
        }

        // Checked only after the ids are validated, so a malformed request reports its parameter
        // error even while the host is stopped.
        if (subscribeUiShowing) {
            callback.onFail(JSONObject().apply {
                put("errCode", 10005)
                put("errMsg", "Cannot show subscribe message UI")
            })
            return
        }

        // The limit applies after deduplication. For example, ["a","a","a","a"] becomes a set of
        // size 1 and passes.
        if (templateIds.size > 3) {
            callback.onFail(JSONObject().apply {
                put("errCode", 20003)
                put("errMsg", "Templates count out of max bounds")
            })
            return
        }

        // This error carries no errCode, unlike the other failures.
        if (requesting) {
            callback.onFail(JSONObject().apply {
                put("errMsg", "last call has not ended")
            })
            return
        }

        // For example, ids a and b become "a,b" for the store query.
        val tmplIds = templateIds.joinToString(separator = ",")
        val storeConfig = host.finStoreConfig
        val appId = host.finAppInfo.appId

        // A null result from encodeContentBySM is sent as an empty string instead of failing the
        // request.
        val encodeUid = FinClipCryptoUtil.getInstance().encodeContentBySM(userId)
        val encodeAppId = encodeUid ?: ""

        // Set before enqueue, so a call arriving while the network request is pending is refused.
        requesting = true
        ApiClientHolder.getAppStoreApi().getTemplatesInfo(
            gSon.toJson(storeConfig),
            appId,
            encodeAppId,
            tmplIds
        ).enqueue(object : ApiCallback<ApiResponse<AppletTemplateListResp>> {
            // A transport failure has no ApiError, so onError falls through to the generic 10002.
            override fun onFailure(call: Call<ApiResponse<AppletTemplateListResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:$t")
                onError(null)
            }

            override fun onResponse(
                call: Call<ApiResponse<AppletTemplateListResp>>,
                response: ApiCallResponse<ApiResponse<AppletTemplateListResp>>
            ) {
                if (response.isSuccessful()) {
                    // A missing data or list field is a failed fetch (10002). An empty list,
                    // checked next, means the ids matched nothing (20001).
                    val list = (response.body() as ApiResponse<AppletTemplateListResp>).data?.list
                    if (list == null) {
                        callback.onFail(JSONObject().apply {
                            put("errCode", 10002)
                            put("errMsg", "Request list fail")
                        })
                        requesting = false
                        return
                    }

                    if (list.isEmpty()) {
                        callback.onFail(JSONObject().apply {
                            put("errCode", 20001)
                            put("errMsg", "No template data return, verify the template id exist")
                        })
                        requesting = false
                        return
                    }

                    // From here on, handleTemplates and the requests it starts are responsible for
                    // answering and clearing requesting.
                    handleTemplates(list, callback)
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    // ApiError.convert extracts the server error code that onError maps to an
                    // applet errCode.
                    val error = ApiError.convert(response)
                    val errorMsg = error.errorMsg
                    Throwable(if (errorMsg.isBlank()) error.bodyError else errorMsg)
                    onError(error)
                }
            }

            // Maps three server codes: TEMPLATE_NOT_EXIST gives 20001, MINI_APP_IS_TEMP gives
            // 10001, and COMMON_ERR gives 20001 with the server's message when one is present. Any
            // other code, or a null error, gives 10002. Each branch clears requesting before
            // returning.
            private fun onError(error: ApiError?) {
                val jo = JSONObject()
                if (error?.errcode.isNotEmpty() && error?.errcode == "ECODE_MESSAGE_TEMPLATE_NOT_EXIST") {
                    jo.put("errCode", 20001)
                    jo.put("errMsg", "No template data return, verify the template id exist")
                    callback.onFail(jo)
                    requesting = false
                    return
                } else if (error?.errcode.isNotEmpty() && error?.errcode == "ECODE_MESSAGE_TEMPLATE_MINI_APP_IS_TEMP") {
                    jo.put("errCode", 10001)
                    jo.put("errMsg", "Subscription messages are not supported for preview MiniPrograms that are not linked to a real MiniProgramID")
                    callback.onFail(jo)
                    requesting = false
                    return
                } else if (error?.errcode.isNotEmpty() && error?.errcode == "ECODE_MESSAGE_TEMPLATE_COMMON_ERR") {
                    jo.put("errCode", 20001)
                    jo.put("errMsg", error?.errorMsg ?: "No template data return, verify the template id exist")
                    callback.onFail(jo)
                    requesting = false
                    return
                }
                jo.put("errCode", 10002)
                jo.put("errMsg", "Request list fail")
                callback.onFail(jo)
                requesting = false
            }
        })
    }

    /**
     * Decides, from the fetched templates, whether to answer directly, report without UI, or show
     * the dialog. Templates without an id or title are dropped first. All kept templates must
     * share one subscribeType: types 1 and 1 pass, while 1 and 2 fail with 20002.
     */
    private fun handleTemplates(list: List<TemplateInfo>, callback: ICallback) {
        val validList = ArrayList<TemplateInfo>()
        val subType = mutableSetOf<Int>()
        for (info in list) {
            if (info.messageTemplateId.isNotEmpty() && info.title.isNotEmpty()) {
                validList.add(info)
                subType.add(info.subscribeType)
            }
        }

        if (validList.isEmpty()) {
            callback.onFail(JSONObject().apply {
                put("errCode", 20001)
                put("errMsg", "No template data return, verify the template id exist")
            })
            requesting = false
            return
        }

        if (subType.size > 1) {
            callback.onFail(JSONObject().apply {
                put("errCode", 20002)
                put("errMsg", "Templates type must be same")
            })
            requesting = false
            return
        }

        // result is filled as templates are classified. Entries written before a dialog is needed
        // stay in it and are answered together with the dialog's choices.
        val result = JSONObject()
        var submitted = false // 是否已经提交过
        var showDialog = false // 是否需要显示弹框
        // An enableStatus of 2 records the template's current auth result and goes on. The first
        // enabled template whose authorizationType is not 2 means the dialog is needed, and the
        // loop stops there. Otherwise the template is recorded and marked submitted. For example,
        // with [A enableStatus 2, B authorizationType 2], both are recorded and the flow goes to
        // the report path.
        for (info in validList) {
            if (info.enableStatus == 2) {
                info.updateAuthResult()
                result.put(info.messageTemplateId, info.authResult)
                continue
            }

            if (info.authorizationType != 2) {
                showDialog = true
                break
            }

            info.updateAuthResult()
            result.put(info.messageTemplateId, info.authResult)
            submitted = true
        }

        // Every valid template had enableStatus 2, so the locally computed results are answered
        // without any network call.
        if (!showDialog && !submitted) {
            callback.onSuccess(result)
            requesting = false
            return
        }

        // The no-dialog path: all enabled templates had authorizationType 2, and they are reported
        // to the store directly.
        if (!showDialog) {
            reportTemplateAuth(validList,
                {
                    // With no status map from the store, the reply is rebuilt from each valid
                    // template's local authResult.
                    if (it == null) {
                        for (info in validList) {
                            result.put(info.messageTemplateId, info.authResult)
                        }
                        callback.onSuccess(result)
                        requesting = false
                        return@reportTemplateAuth
                    }

                    // Server statuses 1, 2 and 3 become accept, reject and ban, overwriting local
                    // entries. Any other code leaves the local value for that id.
                    for ((id, status) in it) {
                        val authResult = when (status) {
                            1 -> "accept"
                            2 -> "reject"
                            3 -> "ban"
                            else -> null
                        }
                        if (authResult != null) {
                            result.put(id, authResult)
                        }
                    }
                    callback.onSuccess(result)
                    requesting = false
                }, { _, error ->
                    val jo = JSONObject()
                    if (error?.errcode.isNotEmpty() && error?.errcode == "ECODE_MESSAGE_TEMPLATE_COMMON_ERR") {
                        jo.put("errCode", 10003)
                        jo.put("errMsg", error?.errorMsg ?: "Request subscribe fail")
                        callback.onFail(jo)
                        requesting = false
                        return@reportTemplateAuth
                    }
                    jo.put("errCode", 10003)
                    jo.put("errMsg", "Request subscribe fail")
                    callback.onFail(jo)
                    requesting = false
                })
            return
        }

        // No dialog is created on a finishing or destroyed activity.
        if (host.activity.isFinishingOrDestroyed()) {
            return
        }

        // The store's answer may come on a network thread; the dialog needs the main thread.
        host.activity.runOnUiThread {
        // The dialog gets the full valid list, including templates already recorded above. What
        // the user chose comes back through onComplete.
        val dialog = AppletSubscribeMessageDialog(
            host.activity,
            host.finAppInfo,
            validList,
            host.finAppConfig,
            object : AppletSubscribeDialogCallback {
                // The dialog's choices overwrite result entries for the templates it returns.
                // Those are then reported. If the store returns no map, the reply keeps the
                // dialog's values, unlike the no-dialog path, which re-reads every valid template.
                override fun onComplete(finalAuthTemplateList: List<TemplateInfo>) {
                    for (info in finalAuthTemplateList) {
                        result.put(info.messageTemplateId, info.authResult)
                    }

                    reportTemplateAuth(finalAuthTemplateList,
                        {
                            if (it == null) {
                                callback.onSuccess(result)
                                requesting = false
                                return@reportTemplateAuth
                            }

                            for ((id, status) in it) {
                                val authResult = when (status) {
                                    1 -> "accept"
                                    2 -> "reject"
                                    3 -> "ban"
                                    else -> null
                                }
                                if (authResult != null) {
                                    result.put(id, authResult)
                                }
                            }
                            callback.onSuccess(result)
                            requesting = false
                        },
                        { _, error ->
                            val jo = JSONObject()
                            if (error?.errcode.isNotEmpty() && error?.errcode == "ECODE_MESSAGE_TEMPLATE_COMMON_ERR") {
                                jo.put("errCode", 10003)
                                jo.put("errMsg", error?.errorMsg ?: "Request subscribe fail")
                                callback.onFail(jo)
                                requesting = false
                                return@reportTemplateAuth
                            }
                            jo.put("errCode", 10003)
                            jo.put("errMsg", "Request subscribe fail")
                            callback.onFail(jo)
                            requesting = false
                        })
                }
            })

        dialog.show()
        }
    }

    /**
     * Builds one report item per template that has an id and does not have enableStatus 2. An
     * item's status is 1 when any channel has channelStatus 1, and 2 otherwise. For example,
     * channels (sms, 1) and (push, 0) give channels ["sms"] and status 1. The signed request goes
     * to the store. onResult receives the data map, which may be null, and onError receives a
     * throwable plus an ApiError that is null on transport failure.
     */
    private fun reportTemplateAuth(
        authTemplateList: List<TemplateInfo>,
        onResult: (Map<String, Int>?) -> Unit,
        onError: (Throwable, ApiError?) -> Unit
    ) {
        val items = ArrayList<TemplateReportAuthInfo>()
        val listData = authTemplateList
        listData.forEach {
            if (it.messageTemplateId.isEmpty()) {
                return@forEach
            }

            if (it.enableStatus == 2) {
                return@forEach
            }

            val channels = ArrayList<String>()
            it.channels.forEach { channel ->
                if (channel.channelStatus == 1) {
                    channels.add(channel.channelCode)
                }
            }
            val status = if (channels.size > 0) { 1 } else { 2 }
            items.add(TemplateReportAuthInfo(it.messageTemplateId, status, it.authorizationType, channels))
        }

        val userId = host.finAppConfig.userId
        val encodeUid = FinClipCryptoUtil.getInstance().encodeContentBySM(userId)
        val encodeAppId = encodeUid ?: ""
        val appId = host.finAppInfo.appId ?: ""
        val req = AppletTemplateAuthReq(appId, encodeAppId, 1, items)
        // Signing uses the store config's secret and crypt type, after every field of the request
        // is set and before it is enqueued.
        req.generateSign(host.finStoreConfig.sdkSecret, host.finStoreConfig.cryptType)
        ApiClientHolder.getAppStoreApi()
            .subscribeMessages(gSon.toJson(host.finStoreConfig), req)
            .enqueue(object : ApiCallback<ApiResponse<Map<String, Int>>> {
                override fun onResponse(
                    call: Call<ApiResponse<Map<String, Int>>>,
                    response: ApiCallResponse<ApiResponse<Map<String, Int>>>
                ) {
                    if (response.isSuccessful()) {
                        // data may be null. Callers treat a null map as "keep local results".
                        onResult((response.body() as ApiResponse<Map<String, Int>>).data)
                        return
                    }
                    FLog.d("RestUtil", "response is not successful:$response")
                    val error = ApiError.convert(response)
                    val errorMsg = error.errorMsg
                    // The throwable carries the server message, or the raw body error when that
                    // message is blank.
                    onError(Throwable(if (errorMsg.isBlank()) error.bodyError else errorMsg), error)
                }

                override fun onFailure(call: Call<ApiResponse<Map<String, Int>>>, t: Throwable) {
                    FLog.d("RestUtil", "request onFailure:$t")
                    onError(t, null)
                }
            })
    }

    /**
     * Adds subscriptionsSetting to the getSetting body passed in as param, and mutates that
     * object. mainSwitch is always true. itemSettings is added only when the list arrives. Every
     * failure, and a null list, still calls onSuccess with just mainSwitch, so getSetting never
     * fails because of subscriptions.
     */
    private fun getSubscriptionSettings(param: JSONObject, callback: ICallback) {
        val storeConfig = host.finStoreConfig
        val appId = host.finAppInfo.appId
        val userId = host.finAppConfig.userId

        val encodeUid = FinClipCryptoUtil.getInstance().encodeContentBySM(userId)
        val encodeAppId = encodeUid ?: ""

        val subscriptionsSetting = JSONObject()
        subscriptionsSetting.put("mainSwitch", true)

        ApiClientHolder.getAppStoreApi()
            .getUserTemplatesList(gSon.toJson(storeConfig), appId, encodeAppId)
            .enqueue(object : ApiCallback<ApiResponse<AppletTemplateListResp>> {
                override fun onResponse(
                    call: Call<ApiResponse<AppletTemplateListResp>>,
                    response: ApiCallResponse<ApiResponse<AppletTemplateListResp>>
                ) {
                    if (response.isSuccessful()) {
                        val list = (response.body() as ApiResponse<AppletTemplateListResp>).data?.list
                        if (list == null) {
                            param.put("subscriptionsSetting", subscriptionsSetting)
                            callback.onSuccess(param)
                            return
                        }

                        val itemSettings = JSONObject()
                        for (info in list) {
                            // Entries without an id are skipped. updateAuthResult runs before
                            // authResult is read, so the value reflects the fetched fields.
                            if (info.messageTemplateId.isEmpty()) {
                                continue
                            }

                            info.updateAuthResult()
                            itemSettings.put(info.messageTemplateId, info.authResult)
                        }

                        subscriptionsSetting.put("itemSettings", itemSettings)

                        param.put("subscriptionsSetting", subscriptionsSetting)
                        callback.onSuccess(param)
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        val error = ApiError.convert(response)
                        val errorMsg = error.errorMsg
                        Throwable(if (errorMsg.isBlank()) error.bodyError else errorMsg)
                        onError(error)
                    }
                }

                private fun onError(error: ApiError?) {
                    param.put("subscriptionsSetting", subscriptionsSetting)
                    callback.onSuccess(param)
                }

                override fun onFailure(call: Call<ApiResponse<AppletTemplateListResp>>, t: Throwable) {
                    FLog.d("RestUtil", "request onFailure:$t")
                    onError(null)
                }
            })
    }

    /**
     * Builds a scope-to-allowed map from the locally stored scopes. The two location scopes are
     * judged together through their combined status.
     */
    private fun getAuthSetting(api: String, param: JSONObject, callback: ICallback) {
        val context = context
        val scopeManager = AppletScopeManager(context, host.appId)
        val appletScopeList: List<AppletScopeBean> = scopeManager.getAppletScopeList(false)
        // 前端如果带 location backgroundLocation 请求权限，返回的结果中合并 location 和 backgroundLocation 权限结果,添加一个总的定位权限是否开启的结果
        val userLocation = "scope.userLocation"
        val existUserLocation = appletScopeList.any { it.scope == userLocation }
        val authSetting = JSONObject()
        appletScopeList.forEach {
            // For example, if scope.userLocation alone is denied but the combined status is at
            // least allowed-when-using, userLocation is reported true. If only the background
            // scope is stored and the combined status allows, a scope.userLocation entry set to
            // true is added beside it.
            if (it.isLocationScope || it.isLocationBackgroundScope) {
                // Computed from the whole list each time a location scope is visited, so both
                // location entries see the same combined status.
                val locationScopeStatus = AppletScopeBean.getCombineLocationScopeStatus(appletScopeList)
                if (it.isLocationScope) {
                    if (locationScopeStatus.isAtLeastAllowWhenUsing) {
                        authSetting.put(it.scope, true)
                    } else {
                        authSetting.put(it.scope, it.isAllow)
                    }
                } else {
                    if (!existUserLocation && locationScopeStatus.isAtLeastAllowWhenUsing) {
                        authSetting.put(userLocation, true)
                    }
                    authSetting.put(it.scope, it.isAllow)
                }
            } else {
                authSetting.put(it.scope, it.isAllow)
            }
        }
        val jo = apiOk(api)
        jo.put("authSetting", authSetting)
        // Subscription settings cost a network call, so they are fetched only on request. The
        // default is false.
        val withSubscriptions = param.optBoolean("withSubscriptions", false)
        if (!withSubscriptions) {
            callback.onSuccess(jo)
        } else {
            getSubscriptionSettings(jo, callback)
        }
    }

    /**
     * A configured handler that accepts this applet shows its own page. In that branch no activity
     * is started for result, so the onActivityResult reply path is not used. Otherwise the
     * internal settings activity is started with REQUEST_CODE.
     */
    private fun openSettingPage(param: JSONObject, callback: ICallback) {
        val withSubscriptions = param.optBoolean("withSubscriptions", false)
        val appInfo = host.finAppInfo
        val settingHandler =
            IScopeSettingHandler.getInstance(host.finAppConfig.scopeSettingHandlerClass)
        if (settingHandler != null &&
            settingHandler.customizeSettingPageOnAppletInfo(appInfo.toFinApplet())
        ) {
            settingHandler.openCustomizeSettingPage(context, appInfo.toFinApplet())
        } else {
            val intent = createAppletScopeSettingIntent(
                context,
                appInfo.appId,
                appInfo.appTitle,
                withSubscriptions,
                true
            )
            callback.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    /**
     * isScopeValid returns the matching scope bean, or null for an unknown scope, which is
     * answered with invalidScope. One scope is requested. Its result is recorded through
     * authResultCallback before the applet gets apiOk on grant or authDeny on refusal.
     */
    fun authorizeScope(event: String, param: JSONObject, callback: ICallback) {
        val scope = param.optString("scope")
        val context = context

        val scopeManager = AppletScopeManager(context, host.appId)
        val appletScopeBean = scopeManager.isScopeValid(scope)
        if (appletScopeBean == null) {
            invalidScope(callback, event)
            return
        }
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope(appletScopeBean)
        scopeManager.requestScope(host, scopeRequest) { result ->
            scopeManager.authResultCallback(appletScopeBean.scope, result)
            if (result) {
                callback.onSuccess(apiOk(event))
            } else {
                authDeny(callback, event)
            }
        }

    }

    companion object {
        /**
         * Matched in onActivityResult to tell this API's settings result apart from other activity
         * results.
         */
        private const val REQUEST_CODE = 1024
    }

}
