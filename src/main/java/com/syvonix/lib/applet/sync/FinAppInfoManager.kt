/*
 * Fetches one applet's record from a store and turns it into a local FinApplet. getAppletInfo
 * sends the gray-release query for release starts and the plain info query otherwise. Either query
 * goes through the shared AppStoreApi, with this store's config serialized into the routing
 * header. The answer reaches onSuccess as a mapped FinApplet, or onError as an error code and
 * message.
 */
package com.syvonix.lib.applet.sync

import android.app.Application
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.gray.GrayVersionManager
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.store.api.ApiClientHolder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The applet infos of one store: fetches an applet's record from the store server. */
class FinAppInfoManager(
    val application: Application,
    val finAppConfig: FinAppConfig,
    val finStoreConfig: FinStoreConfig
) {

    /**
     * Fetches the applet of [codeId] in the version [type] and [sequence], and answers on the
     * network thread with the applet record, or with an error code and message.
     */
    fun getAppletInfo(
        from: Int,
        forceUpdate: Boolean,
        componentAllowLoadApplet: Boolean,
        codeId: String,
        sequence: Int?,
        type: String,
        mopQrCodeSign: String,
        userExt: List<AppletInfoReqExt>?,
        onSuccess: (FinApplet) -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        val storeApi = ApiClientHolder.getAppStoreApi()
        // The device id is passed to whichever query is sent, next to the store config JSON.
        val deviceId = DeviceManager(application).getDeviceId()
        // A release start asks the store's gray release for the version this device and host get,
        // with the device's and the host's gray entries (GrayVersionManager) as its userExt.
        val call = if (type == FinAppletType.RELEASE.value) {
            val grayExt = GrayVersionManager.getVersionConfigs(codeId).map { AppletInfoReqExt(it.key, it.value.toString()) }
            // The host's userExt comes first and the gray entries follow, each value turned into a
            // string; a null userExt sends only the gray entries. Example: userExt [("uid","7")]
            // with a gray config ("level", 3) sends [("uid","7"), ("level","3")].
            storeApi.getGrayAppletVersionPlain(gSon.toJson(finStoreConfig), deviceId, "", GrayAppletVersionReq(codeId, userExt.orEmpty() + grayExt))
        } else {
            // codeId fills both the appId and the codeId of the request; sequence and userExt may
            // stay null.
            storeApi.getAppInfoPlain(gSon.toJson(finStoreConfig), deviceId, "", mopQrCodeSign, AppletInfoReq(codeId, codeId, type, sequence, userExt))
        }
        call.enqueue(object : Callback<ApiResponse<FinStoreApp>> {
            override fun onResponse(call: Call<ApiResponse<FinStoreApp>>, response: Response<ApiResponse<FinStoreApp>>) {
                // app is null when the HTTP status fails, the body is missing, errcode is neither
                // empty nor "OK", or data is null; each of these cases goes to onError through
                // ApiError.
                val app = response.body()?.takeIf { response.isSuccessful && it.isOk() }?.data
                if (app != null) {
                    onSuccess(toFinApplet(app, type))
                } else {
                    val error = ApiError.convert(response)
                    onError(error.getErrorLocalCode(application), error.getErrorMsg(application))
                }
            }

            override fun onFailure(call: Call<ApiResponse<FinStoreApp>>, t: Throwable) {
                // A transport failure with no server answer always reports code 12000 with the
                // network error text, whatever the throwable.
                onError(12000, application.getString(R.string.fin_applet_error_code_net_work_error))
            }
        })
    }

    /** The store record of an applet as kept locally; the whole record stays in info. */
    private fun toFinApplet(app: FinStoreApp, type: String): FinApplet {
        // Only the first source file is used; with no customData or no source files, url, fileMd5,
        // packages, packageConfig and the ftpkg fields stay null.
        val sourceFile = app.customData?.sourceFile?.firstOrNull()
        return FinApplet().apply {
            id = app.appId
            codeId = app.codeId
            // The requested type is kept, not a type taken from the answer.
            appletType = type
            developer = app.developer
            developerStatus = app.developerStatus
            icon = app.logo
            description = app.customData?.detailDescription
            coreDescription = app.coreDescription
            name = app.name
            thumbnail = app.thumbnail
            version = app.version
            versionDescription = app.customData?.versionDescription
            sequence = app.sequence
            inGrayRelease = app.inGrayRelease
            groupId = app.groupId
            groupName = app.groupName
            // The full store answer is kept as JSON under "finStoreApp", so fields not mapped here
            // can still be read from it.
            info = mapOf("finStoreApp" to gSon.toJson(app))
            url = sourceFile?.url
            fileMd5 = sourceFile?.fileMd5
            packages = sourceFile?.packages
            packageConfig = sourceFile?.packageConfig
            ftpkgUrl = sourceFile?.ftpkgUrl
            ftpkgSha256 = sourceFile?.ftpkgSha256
            createdBy = app.createdBy
            createdTime = app.createdTime
            wechatLoginInfo = app.wechatLoginInfo
            appTag = app.appTag
            privacySettingType = app.privacySettingType
            projectType = app.projectType
            preFetchUrl = app.preFetchUrl
            backgroundFetchUrl = app.backgroundFetchUrl
            // A null isOfflineWeb counts as false.
            isOfflineWeb = app.isOfflineWeb == true
            // apiUrl and finStoreName come from this manager's store config, tying the record to
            // the store it was fetched from.
            apiUrl = finStoreConfig.apiServer
            finStoreName = finStoreConfig.storeName
        }
    }
}
