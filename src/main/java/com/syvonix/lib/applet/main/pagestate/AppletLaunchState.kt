/*
 * Starts an applet from a locally stored FinApplet record. On creation, the record's fields are
 * copied into the shared finAppInfo. The applet is then started right away if it is an offline web
 * app or its framework version is already on disk. Otherwise the framework is downloaded first,
 * and either the applet is started or a launch error is shown. loadApplet is called on every path
 * once that choice has been dispatched.
 */
package com.syvonix.lib.applet.main.pagestate

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.callback.FinAppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.applet.BaseState
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.utils.StorageUtil

internal class AppletLaunchState(
    host: Host,
    private val local: FinApplet,
    finAppletEventCallback: FinAppletEventCallback
) : BaseState(host, finAppletEventCallback) {

    /**
     * Copies the stored entity into the shared finAppInfo field by field. Later steps read only
     * finAppInfo, so a field added to FinApplet is not seen by the launch until it is copied here.
     */
    private fun copyAppInfo() {
        finAppInfo.appId = local.id
        finAppInfo.codeId = local.codeId
        finAppInfo.appType = local.appletType
        finAppInfo.userId = local.developer
        finAppInfo.developerStatus = local.developerStatus
        finAppInfo.appPath = local.path
        finAppInfo.appAvatar = local.icon
        finAppInfo.appDescription = local.description
        finAppInfo.coreDescription = local.coreDescription
        finAppInfo.appTitle = local.name
        finAppInfo.appThumbnail = local.thumbnail
        finAppInfo.appVersion = local.version
        finAppInfo.appVersionDescription = local.versionDescription
        finAppInfo.sequence = local.sequence
        finAppInfo.grayVersion = local.inGrayRelease
        finAppInfo.groupId = local.groupId
        finAppInfo.groupName = local.groupName
        finAppInfo.info = local.info
        finAppInfo.frameworkVersion = local.frameworkVersion
        finAppInfo.frameworkInfo = local.frameworkInfo
        finAppInfo.createdBy = local.createdBy
        finAppInfo.createdTime = local.createdTime
        finAppInfo.md5 = local.fileMd5
        finAppInfo.packages = local.packages
        finAppInfo.wechatLoginInfo = local.wechatLoginInfo
        finAppInfo.appTag = local.appTag
        finAppInfo.privacySettingType = local.privacySettingType
        finAppInfo.projectType = local.projectType
        finAppInfo.packageConfig = local.packageConfig
        finAppInfo.ftpkgSha256 = local.ftpkgSha256
        finAppInfo.ftpkgUrl = local.ftpkgUrl
        finAppInfo.preFetchUrl = local.preFetchUrl
        finAppInfo.backgroundFetchUrl = local.backgroundFetchUrl
        finAppInfo.isOfflineWeb = local.isOfflineWeb
    }

    /**
     * Starting always ends by marking the applet as started with both flags false and hiding the
     * loading indicator.
     */
    private fun launchOffline(finAppInfo: FinAppInfo) {
        startApplet(finAppInfo) {
            stateHolder.onAppletStarted(false, false)
            stateHolder.showLoading(false)
        }
    }

    private fun startLaunch() {
        // The copy goes one way except for requestType, which flows back from finAppInfo into the
        // stored record.
        copyAppInfo()
        local.requestType = finAppInfo.requestType
        // The two offline branches are checked in order: the offline-web flag first, then whether
        // the framework for local.frameworkVersion exists in the store's directory. A null
        // frameworkVersion is checked as an empty string.
        if (finAppInfo.isOfflineWeb) {
            launchOffline(finAppInfo)
        } else if (StorageUtil.isFrameworkExists(activity, finStoreConfig.storeName, local.frameworkVersion.orEmpty())) {
            launchOffline(finAppInfo)
        } else {
            // The framework is not available locally, fetch it before launching
            frameworkDownloader.download(finAppInfo.from, local, finStoreConfig, false, finAppInfo.extraData, {
                // The downloaded framework info replaces the value copied from the record before
                // the applet starts.
                finAppInfo.frameworkInfo = it
                launchOffline(finAppInfo)
            }, { failureInfo, code ->
                ApiError.withError(failureInfo, code).let {
                    showLaunchError(
                        it.getErrorLocalCode(activity),
                        it.getErrorTitle(activity),
                        it.getErrorMsg(activity)
                    )
                }
            })
        }
        loadApplet(local)
    }

    override fun onCreate() {
        super.onCreate()
        startLaunch()
    }

    companion object

}
