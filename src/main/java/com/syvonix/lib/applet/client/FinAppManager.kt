/*
 * Routes applet start requests of several kinds (remote, local package, local interface, QR code,
 * decrypted payload and trial) to AppletLauncher, and also offers storage cleanup, download,
 * license, path and store-server queries for applets. Every start path resolves a FinStore for the
 * request's api server and verifies it. It then applies a two-second start guard per applet,
 * records the caller's callback in appletCallbacks and calls the launcher. Failures before launch
 * go through doOnAppletStartFail, which reports the error to the callback and still hands the
 * launcher an Error. The callback map is later drained by updateAppletId, onAppletSuccess and
 * onAppletLoadFail, so whether a callback is keyed by app id or code id depends on the start path.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.text.TextUtils
import cn.jiguang.bv.x_2
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet
import com.syvonix.lib.applet.cache.StoreManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletLauncher
import com.syvonix.lib.applet.ipc.LicenseCheckCallback
import com.syvonix.lib.applet.ipc.RunningAppletManager
import com.syvonix.lib.applet.download.FrameworkLoader
import com.syvonix.lib.applet.main.FinAppletInfoDecryptor
import com.syvonix.lib.applet.main.startFinAppletTypeInfoActivity
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.model.CheckLicenseResult
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.toStringFormatStrArg
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.modules.store.FinStores
import com.syvonix.lib.applet.store.api.ApiClientHolder
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sdk.api.FinFilePathType
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.i.report.PrivateReporter
import com.syvonix.lib.applet.framework.FrameworkUtils
import com.syvonix.lib.applet.sdkkey.SDKKeyVerifier
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.FinClipSDKCoreUtil
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.PreferenceHelper
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import com.syvonix.lib.applet.modules.ext.fileExtension
import com.syvonix.lib.applet.modules.ext.fileName
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.nullToEmpty

/**
 * Holds per-instance start state: the set of keys still inside their start window and the pending
 * callbacks keyed by app id or code id.
 */
class FinAppManager constructor(
    private val application: Application,
    private val finAppConfig: FinAppConfig
) {
    companion object {
        private const val TAG = "FinAppManager"
    }

    /**
     * Created on first use from the same application and config. Every store lookup by api server,
     * every default-store lookup and every store-list iteration in this class goes through this
     * one instance.
     */
    private val finStores by lazy { FinStores(application, finAppConfig) }

    /**
     * Keys (code id or app id) that started within the last two seconds. checkStartAppInterval
     * adds a key and posts its removal on the main thread, and a copy-on-write set lets that
     * posted removal and a new start touch it without a lock.
     */
    private var loadingApplets = CopyOnWriteArraySet<String>()

    /**
     * Evaluated on every access, so each use calls StoreManager.init again with the application
     * and false rather than keeping the result.
     */
    private val storeManager
        get() = StoreManager.init(application, false)

    /**
     * Unlike the store getters further down, this store is fetched once and kept for the lifetime
     * of this manager.
     */
    private val usedAppletStore by lazy { storeManager.usedAppletStore }

    /**
     * Pending start callbacks. An entry is written just before launch and removed by
     * onAppletSuccess or onAppletLoadFail, which fire it once. Trial starts store theirs under the
     * code id, and updateAppletId later moves it to the real app id.
     */
    private val appletCallbacks: MutableMap<String, FinCallback<*>?> = mutableMapOf()

    private fun checkStartAppInterval(
        context: Context,
        appletId: String?,
        appId: String?,
        callback: FinCallback<*>?
    ): Boolean {
        // The guard key prefers the applet (code) id. With both ids null the !! throws, so callers
        // must pass one of them.
        val key = appletId ?: appId!!
        // First start in the window: mark the key, schedule its removal 2000 ms later and allow
        // the start. Example: two taps 500 ms apart on app "a1" mean the first passes and the
        // second lands in the else branch.
        if (!loadingApplets.contains(key)) {
            loadingApplets.add(key)
            MainThreadHandler.getHandler().postDelayed({
                loadingApplets.remove(key)
                FLog.d(TAG, "loadingApplets : ${loadingApplets.toString()}")
            }, 2000)
        } else {
            // A repeat inside the window is still let through when an applet with this id is
            // already running, so the launcher can act on the live instance. The lookup uses the
            // same id kind as the key.
            val runningApplet = if (appletId != null) {
                RunningAppletManager.instance.getByCodeId(appletId)
            } else {
                RunningAppletManager.instance.getByAppId(appId!!)
            }
            // Inside the window and not running means the earlier start is still in progress, so
            // the caller gets 11009 and nothing launches. This rejected attempt does not reset the
            // key's removal timer.
            if (runningApplet == null) {
                callback?.onError(
                    11009,
                    context.getLocalResString(R.string.fin_applet_error_code_applet_starting)
                        .nullToEmpty()
                )
                return false
            }
        }

        return true
    }

    private fun checkFinStore(
        needCheckSdkKey: Boolean,
        context: Context,
        finStore: FinStore?,
        apiServer: String,
        info: FinAppInfo,
        singleTask: Boolean,
        singleProcess: Boolean,
        enableMultiSameApplet: Boolean,
        enableMultiComponent: Boolean,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback? = null
    ): Boolean {
        // Passes only with a resolved store and, when needCheckSdkKey is true, a package name that
        // SDKKeyVerifier accepts for that store's config. The local paths pass false here and
        // check the package signature afterwards instead.
        if (finStore != null && (!needCheckSdkKey || SDKKeyVerifier.verifyPackageName(
                context,
                finStore.finStoreConfig,
                finAppConfig.initConfigVerifyHandler,
                finAppConfig.finkey
            ))
        ) {
            return true
        }
        // Every other case, whether no store for the api server or a failed package check, is
        // reported as 11002 with the server-mismatch message, and the caller must stop on the
        // false result.
        doOnAppletStartFail(
            context,
            finStore?.finStoreConfig,
            info,
            singleTask,
            singleProcess,
            enableMultiSameApplet,
            enableMultiComponent,
            apiServer,
            11002,
            R.string.fin_applet_applet_api_server_mismatched_message,
            callback,
            componentCallback
        )
        return false
    }

    private fun checkFinStore(
        needCheckSdkKey: Boolean,
        context: Context,
        request: IFinAppletRequest,
        finStore: FinStore?,
        apiServer: String,
        info: FinAppInfo,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback? = null
    ): Boolean {
        // Overload that takes the task, process and multi-instance flags from the request and
        // forwards them.
        return checkFinStore(
            needCheckSdkKey,
            context,
            finStore,
            apiServer,
            info,
            request.isSingleTask,
            request.isSingleProcess,
            request.enableMultiSameApplet,
            request.enableMultiComponent,
            callback,
            componentCallback
        )
    }

    private fun doOnAppletStartFail(
        context: Context,
        config: FinStoreConfig?,
        info: FinAppInfo,
        singleTask: Boolean,
        singleProcess: Boolean,
        enableMultiSameApplet: Boolean,
        enableMultiComponent: Boolean,
        apiServer: String,
        errorCode: Int,
        messageRes: Int,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback?
    ) {
        // The resource text is formatted with finAppConfig.appletText before it reaches both the
        // callback and the launcher's Error.
        val originMessage = context.getLocalResString(messageRes)
        val message = originMessage.toStringFormatStrArg(finAppConfig.appletText)
        callback?.onError(errorCode, message)
        // The launcher is given a store config in all cases. When info has none, the given store's
        // config is used, or else a placeholder built from the api server alone, with blank key
        // fields and false as the last flag.
        if (info.finStoreConfig == null) {
            info.finStoreConfig = config
                ?: FinStoreConfig("", "", apiServer, apiServer, "", "", "", false)
        }
        // Even on failure the launcher is called, with null as the third argument and an Error
        // holding the code and message, after the callback has already received onError.
        AppletLauncher.instance.startApplet(
            context,
            info,
            null,
            Error(errorCode, "", message),
            singleTask,
            singleProcess,
            enableMultiSameApplet,
            callback,
            componentCallback,
            enableMultiComponent
        )

    }

    /**
     * Trial failures skip the launcher and go to the applet type info screen. They carry a title from
     * titleRes alongside the message, and both strings are formatted with appletText.
     */
    private fun doOnTrailAppletStartFail(
        context: Context,
        appletId: String,
        errorCode: Int,
        titleRes: Int,
        messageRes: Int,
        callback: FinCallback<*>?
    ) {
        // Unlike doOnAppletStartFail this reads both texts with context.getString rather than
        // getLocalResString. The title becomes the Error's second field, and only the message goes
        // to the callback.
        val originMessage = context.getString(titleRes)
            .toStringFormatStrArg(finAppConfig.appletText)
        val finalMessage = context.getString(messageRes)
            .toStringFormatStrArg(finAppConfig.appletText)

        callback?.onError(errorCode, finalMessage)
        context.startFinAppletTypeInfoActivity(
            appletId,
            Error(errorCode, originMessage, finalMessage)
        )
    }

    internal fun doOnAppletStartFail(
        context: Context,
        request: IFinAppletRequest,
        config: FinStoreConfig?,
        info: FinAppInfo,
        apiServer: String,
        errorCode: Int,
        messageRes: Int,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback?
    ) {
        // Request-based overload: unpacks the request's task, process and multi-instance flags and
        // forwards them.
        this.doOnAppletStartFail(
            context,
            config,
            info,
            request.isSingleTask,
            request.isSingleProcess,
            request.enableMultiSameApplet,
            request.enableMultiComponent,
            apiServer,
            errorCode,
            messageRes,
            callback,
            componentCallback
        )
    }

    /**
     * Used only by getUsedApplets to order the used-applet list.
     */
    private val finAppletComparator by lazy { FinAppletComparator() }

    /**
     * These store getters go through storeManager, so they are read again on every access.
     */
    internal val appletStore
        get() = storeManager.appletStore

    private val appletExtInfoStore
        get() = storeManager.appletExtInfoStore

    private val privacySettingStore
        get() = storeManager.privacySettingStore

    fun clearApplets() {
        // Runs before any store is cleared; what b_2 and a do is not part of this class.
        com.syvonix.lib.applet.rest.cookiejar.persistence.b_2(application).a()
        // Ids are collected before appletStore.clearAll below because deleteAppletSharedPrefs
        // needs them to find preference files. Records without an id are dropped, and an id stored
        // under several applet types collapses to one.
        val appletIds = appletStore.getAll()?.mapNotNull {
            it.id
        }.orEmpty().distinct()

        deleteAppletSharedPrefs(appletIds)
        // Order: the applet root directory, then the applet, privacy, used-applet and extension
        // stores, then the cache directory.
        FileUtils2.delete(StorageUtil.getMiniAppRootPath(application))
        appletStore.clearAll()
        privacySettingStore.clearAll()
        usedAppletStore.clearAll()
        appletExtInfoStore.clearAll()
        FileUtils2.delete(StorageUtil.getMiniAppCachePath(application))
    }

    fun startApplet(
        context: Context,
        request: IFinAppletRequest,
        callback: FinCallback<String>? = null,
        componentCallback: ComponentCallback? = null
    ) {
        // Every request type needs the SDK initialized. Otherwise the caller gets 11012 and
        // nothing else happens.
        if (!FinAppClient.initSuccess) {
            FLog.e(TAG, "please initialize SDK before startApplet!")
            callback?.onError(
                11012,
                context.getLocalResString(R.string.fin_applet_error_code_sdk_not_init)
            )
            return
        }
        // Type checks run in this order and each branch returns. A request of none of these types
        // falls through with no callback at all.
        if (request is RemoteFinAppletRequest) {
            // A remote request with both an offline library path and an offline applet path
            // preloads both before the normal remote dispatch. With either one missing it goes
            // straight to dispatchToRemote with the store check on.
            if (request.offlineLibraryPath.isNotEmpty()
                && request.offlineAppletPath.isNotEmpty()
            ) {
                dispatchToRemoteWithPreload(context, request, callback, componentCallback)
                return
            }
            dispatchToRemote(true, context, request, callback, componentCallback)
            return
        }
        if (request is LocalInterfaceFinAppletRequest) {
            dispatchToLocalInterface(context, request, callback)
            return
        }
        if (request is LocalFinAppletRequest) {
            dispatchToLocal(context, request, callback)
            return
        }
        if (request is QrCodeFinAppletRequest) {
            dispatchToQrCode(context, request, callback, componentCallback)
            return
        }
        if (request is DecryptFinAppletRequest) {
            dispatchToDecrypt(context, request, callback, componentCallback)
        }
    }

    fun startAppletInAssets(
        context: Context,
        appInfo: FinAppInfo,
        singleTask: Boolean = false,
        singleProcess: Boolean = false,
        callback: FinCallback<*>?
    ) {

        // Allowed only for one fixed host package name. Any other caller gets
        // UnsupportedOperationException, thrown before the init check and never reported through
        // the callback.
        if (context.packageName != "com.syvonix.finosprite") {
            throw UnsupportedOperationException("The current application is not allowed to call startAppletInAssets")
        }

        if (!FinAppClient.initSuccess) {
            FLog.e(TAG, "please initialize SDK before startApplet!")
            if (callback != null) {
                callback.onError(
                    11012,
                    context.getLocalResString(R.string.fin_applet_error_code_sdk_not_init)
                )
            }
            return
        }


        // Forces the asset applet into a fixed shape: temporary type, empty path, and app and
        // framework version 0.0.0. The literal "localAssetsApplets" is used as the md5 and as both
        // server fields of the store config.
        appInfo.apply {
            appType = "temporary"
            appPath = ""
            appVersion = "0.0.0"
        }
        appInfo.frameworkInfo = FrameworkInfo(version = "0.0.0")

        appInfo.md5 = "localAssetsApplets"
        appInfo.finStoreConfig = FinStoreConfig(
            finAppConfig.sdkKey,
            finAppConfig.sdkSecret,
            "localAssetsApplets",
            "localAssetsApplets",
            finAppConfig.apiPrefix,
            finAppConfig.sdkFingerprint,
            "MD5"
        )

        // Registered under the app id. No start-interval guard is applied on this path.
        appletCallbacks[appInfo.appId] = callback
        AppletLauncher.instance.startApplet(
            context,
            appInfo,
            null,
            null,
            singleTask,
            singleProcess,
            false,
            callback
        )
    }

    fun startTrialAppDirectly(
        context: Context,
        finAppInfo: FinAppInfo,
        singleTask: Boolean,
        singleProcess: Boolean,
        enableMultiSameApplet: Boolean,
        callback: FinCallback<*>? = null
    ) {
        // The api server comes from the store config already on the app info, and the store check
        // here includes SDK key package-name verification.
        val apiServer = finAppInfo.finStoreConfig.apiServer
        val finStore = finStores.getFinStore(apiServer)
        if (!checkFinStore(
                true,
                context,
                finStore,
                apiServer,
                finAppInfo,
                singleTask,
                singleProcess,
                enableMultiSameApplet,
                false,
                callback,
                null
            )
        ) {
            return
        }
        val codeId = finAppInfo.codeId
        // A non-blank code id launches directly. This path neither registers the callback in
        // appletCallbacks nor applies the start-interval guard.
        if (codeId != null && !codeId.isBlank()) {
            AppletLauncher.instance.startApplet(
                context,
                finAppInfo,
                null,
                null,
                singleTask,
                singleProcess,
                enableMultiSameApplet,
                callback
            )
            return
        }
        // A missing or blank code id is reported as 11008.
        doOnAppletStartFail(
            context,
            finStore?.finStoreConfig,
            finAppInfo,
            singleTask,
            singleProcess,
            enableMultiSameApplet,
            false,
            apiServer,
            11008,
            R.string.fin_applet_code_id_is_invalid,
            callback,
            null
        )
    }

    private fun dispatchToLocalInterface(
        context: Context,
        request: LocalInterfaceFinAppletRequest,
        callback: FinCallback<*>? = null
    ) {
        // An explicit api server picks its store, otherwise the default store is used. When a
        // store is found, its own apiServer replaces the request value, so error reports and the
        // launcher see the store's value.
        var apiServer = request.apiServer
        val finStore = if (apiServer.isNotEmpty()) {
            finStores.getFinStore(apiServer)
        } else {
            finStores.getDefaultFinStore()
        }
        if (finStore != null) {
            apiServer = finStore.finStoreConfig.apiServer
        }
        val info = request.toFinAppInfo()
        // false skips the package-name check because the package signature check follows. A false
        // return means the failure was already reported.
        if (!checkFinStore(false, context, request, finStore, apiServer, info, callback, null)) {
            return
        }
        // Non-null here because checkFinStore returns true only with a store.
        finStore!!

        val finStoreConfig = finStore.finStoreConfig
        // A signature mismatch is reported as 11001 with the offline key message.
        if (!SDKKeyVerifier.verifyPackageSignature(
                context,
                finStoreConfig,
                finAppConfig.initConfigVerifyHandler,
                finAppConfig.finkey
            )
        ) {
            doOnAppletStartFail(
                context,
                request,
                finStore.finStoreConfig,
                info,
                apiServer,
                11001,
                R.string.fin_applet_error_code_offline_app_key_invalid,
                callback,
                null
            )
            return
        }

        val appId = request.appId

        if (!checkStartAppInterval(context, null, appId, callback)) {
            return
        }
        // The callback is registered under appId only after the interval guard passes, so a
        // rejected repeat does not replace the pending callback of the start in progress.
        appletCallbacks[appId] = callback
        AppletLauncher.instance.startApplet(
            context,
            info.also { it.finStoreConfig = finStore.finStoreConfig },
            null,
            null,
            request.isSingleTask,
            request.isSingleProcess,
            request.enableMultiSameApplet,
            callback,
            null, request.enableMultiComponent
        )
    }

    private fun dispatchToLocal(
        context: Context,
        request: LocalFinAppletRequest,
        callback: FinCallback<*>?
    ) {
        // This instance is launched and later receives the local store config. info1 below is
        // built again from the same request and is used only by the store check and the failure
        // handler. A missing type defaults to "release".
        val info = request.toFinAppInfo()
        val appId = info.appId
        if (info.appType.isNullOrEmpty()) {
            info.appType = "release"
        }
        val singleTask = request.isSingleTask
        val singleProcess = request.isSingleProcess
        val appApiWhiteList = request.appApiWhiteList
        val appletUseCache = request.applet?.appletUseCache
        val frameworkUseCache = request.frameworkUseCache
        val appletPath = request.applet?.appletPath
        val frameworkPath = request.frameworkPath
        val appletPassword = request.applet?.appletPassword
        // The request's API white list is installed in both the native and web extension managers
        // before any check, so it stays set even if the start fails later.
        FinAppClient.extensionApiManager.setLocalAppletApiWhiteList(appId, appApiWhiteList)
        FinAppClient.extensionWebApiManager.setLocalAppletApiWhiteList(appId, appApiWhiteList)
        var apiServer: String? = request.apiServer
        val finStore = if (apiServer.isNotEmpty()) {
            finStores.getFinStore(apiServer!!)
        } else {
            finStores.getDefaultFinStore()
        }
        if (finStore != null) {
            apiServer = finStore.finStoreConfig.apiServer
        }
        val info1 = request.toFinAppInfo()
        if (!checkFinStore(false, context, request, finStore, apiServer.nullToEmpty(), info1, callback, null)) {
            return
        }
        // Shared failure reporter for the signature check and for framework or applet loading
        // failures. It reports against info1 and the resolved server.
        val startFailHandler = { errorCode: Int, messageRes: Int ->
            doOnAppletStartFail(
                context,
                request,
                finStore?.finStoreConfig,
                info1,
                apiServer.nullToEmpty(),
                errorCode,
                messageRes,
                callback,
                null
            )
        }
        finStore!!
        if (!SDKKeyVerifier.verifyPackageSignature(
                context,
                finStore.finStoreConfig,
                finAppConfig.initConfigVerifyHandler,
                finAppConfig.finkey
            )
        ) {
            startFailHandler.invoke(
                11001,
                R.string.fin_applet_error_code_offline_app_key_invalid
            )
            return
        }
        if (!checkStartAppInterval(context, null, appId, callback)) {
            return
        }
        // Local applets get a store config built from the found store's app config, with
        // "localApplets" as both server fields and "MD5" as the last value, replacing whatever
        // info carried.
        info.finStoreConfig = FinStoreConfig(
            finStore.finAppConfig.sdkKey,
            finStore.finAppConfig.sdkSecret,
            "localApplets",
            "localApplets",
            finStore.finAppConfig.apiPrefix,
            finStore.finAppConfig.sdkFingerprint,
            "MD5"
        )
        // Final step for both loading routes: register the callback under appId and launch with
        // info.
        val startHandler = {
            appletCallbacks[appId] = callback
            AppletLauncher.instance.startApplet(
                context,
                info,
                null,
                null,
                singleTask,
                singleProcess,
                request.enableMultiSameApplet,
                callback,
                null,
                request.enableMultiComponent
            )
        }
        // Unpacks the local applet package and starts it once it is in place.
        val unzipHandler = {
            FrameworkLoader.loadLocalApplet(
                context,
                appletPath,
                frameworkPath,
                info,
                appId,
                appletPassword,
                appletUseCache,
                startHandler,
                startFailHandler
            )
        }

        // Runs only when no instance of this app id is running. If an unzipped copy exists for
        // this store, framework version and app id but its recorded appVersion differs, its source
        // directory is deleted. Example: unzipped 1.0.0 and requested 1.1.0 removes the directory,
        // while equal versions keep it.
        if (RunningAppletManager.instance.getByAppId(info.appId) == null) {
            val unzippedInfo = StorageUtil.getUnzippedInfo(
                context,
                info.finStoreConfig.storeName,
                info.frameworkVersion,
                info.appId
            )
            if (null != unzippedInfo) {
                val appletSourceDir = StorageUtil.getMiniAppSourceDir(
                    context,
                    info.finStoreConfig.storeName,
                    info.frameworkVersion,
                    info.appId
                )

                if (appletSourceDir.exists() && !TextUtils.equals(info.appVersion, unzippedInfo.appVersion)) {
                    FileUtils2.delete(appletSourceDir.path)
                }
            }
        }

        // With frameworkUseCache and a framework already present under the local store name at
        // version 0.0.0, framework loading is skipped. A null appletPath means nothing is unpacked
        // and the launcher starts from what is already on disk.
        if (frameworkUseCache && StorageUtil.isFrameworkExists(
                context,
                FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5,
                "0.0.0"
            )
        ) {
            if (appletPath == null) {
                startHandler.invoke()
                return
            }
            unzipHandler.invoke()
            return
        }
        // Otherwise the framework is loaded from frameworkPath first, and its success callback
        // makes the same applet-path choice. A load failure goes through startFailHandler with the
        // loader's code and message resource.
        FrameworkLoader.loadLocalFramework(
            context,
            frameworkPath,
            object : FrameworkLoader.Callback {
                override fun onSuccess() {
                    if (appletPath == null) {
                        startHandler.invoke()
                    } else {
                        unzipHandler.invoke()
                    }
                }

                override fun onFailure(errorCode: Int, messageRes: Int) {
                    startFailHandler.invoke(errorCode, messageRes)
                }
            }
        )
    }

    private fun dispatchToQrCode(
        context: Context,
        request: QrCodeFinAppletRequest,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback? = null
    ) {
        // The QR text is decrypted against all configured store configs. Only on success is a
        // decrypt request built and passed on. Decryption errors go straight to the callback
        // without involving the launcher.
        val qrCode = request.qrCode
        val storeConfigs = FinAppClient.finAppConfig?.finStoreConfigs
        finAppletInfoDecryptor.decrypt(
            context,
            qrCode,
            storeConfigs,
            object : FinSimpleCallback<StartAppletDecryptRequest>() {
                override fun onSuccess(result: StartAppletDecryptRequest) {
                    // The new request carries the decrypted info plus the QR code, and copies the
                    // display, mode and routing options from the original request. The decrypt
                    // path therefore sees the caller's settings.
                    this@FinAppManager.dispatchToDecrypt(
                        context, DecryptFinAppletRequest(result.info, qrCode).apply decryptRequest@{
                            processMode = request.processMode
                            taskMode = request.taskMode
                            forceUpdate = request.forceUpdate
                            schemes = request.schemes
                            replaceUrlMap = request.replaceUrlMap
                            hideMiniProgramCloseButton = request.hideMiniProgramCloseButton
                            hideMiniProgramMoreButton = request.hideMiniProgramMoreButton
                            from = request.from
                            appTitle = request.appTitle
                            appAvatar = request.appAvatar
                            reLaunchMode = request.reLaunchMode
                            disableTbs = request.disableTbs
                            enableHoleRender = request.enableHoleRender
                            enableMultiComponent = request.enableMultiComponent
                            // enableMultiSameApplet is written by reflection into the first
                            // declared field of that name in DecryptFinAppletRequest's direct
                            // superclass. Only a true value is copied, and any reflection error is
                            // printed and ignored, leaving the default.
                            if (request.enableMultiSameApplet) {
                                try {
                                    DecryptFinAppletRequest::class.java.superclass?.declaredFields?.firstOrNull {
                                        "enableMultiSameApplet" == it.name
                                    }?.apply {
                                        isAccessible = true
                                        set(this@decryptRequest, true)
                                    }
                                } catch (ex: Throwable) {
                                    ex.printStackTrace()
                                }
                            }
                            // Both values are converted with toInt. A null source value leaves the
                            // new request's own value untouched.
                            request.themeStyle?.let { this.themeStyle = it.toInt() }
                            request.backgroundColorContent?.let {
                                this.backgroundColorContent = it.toInt()
                            }
                            _componentAllowLoadApplet = request._componentAllowLoadApplet
                        }, callback, componentCallback
                    )
                }

                override fun onError(code: Int, message: String?) {
                    callback?.onError(code, message)
                }
            })
    }

    internal fun dispatchToRemote(
        needCheckFinStore: Boolean,
        context: Context,
        request: RemoteFinAppletRequest,
        callback: FinCallback<*>? = null,
        componentCallback: ComponentCallback? = null
    ) {
        // Same store resolution as the local paths: the explicit server or the default store, then
        // the store's own apiServer.
        var apiServer = request.apiServer
        val finStore = if (apiServer.isNotEmpty()) {
            finStores.getFinStore(apiServer)
        } else {
            finStores.getDefaultFinStore()
        }
        if (finStore != null) {
            apiServer = finStore.finStoreConfig.apiServer
        }
        val info = request.toFinAppInfo()
        // needCheckFinStore is false only when dispatchToRemoteWithPreload calls here after
        // running the same check. The store is resolved again but not verified a second time.
        if (needCheckFinStore && !checkFinStore(
                true,
                context,
                request,
                finStore,
                apiServer,
                info,
                callback,
                componentCallback
            )
        ) {
            return
        }
        val appId = request.appId
        // A blank app id gives 11000. The !! relies on the store check having found a store.
        if (appId.isBlank()) {
            doOnAppletStartFail(
                context,
                request,
                finStore!!.finStoreConfig,
                info,
                apiServer,
                11000,
                R.string.fin_applet_app_id_is_invalid,
                callback,
                componentCallback
            )
            return
        }
        // Interval guard and callback registration are both keyed by appId.
        if (!checkStartAppInterval(context, null, appId, callback)) {
            return
        }
        appletCallbacks[appId] = callback
        // Precondition: a store exists. With needCheckFinStore false, the caller must already have
        // verified it.
        finStore!!
        AppletLauncher.instance.startApplet(
            context,
            info.also { it.finStoreConfig = finStore.finStoreConfig },
            null,
            null,
            request.isSingleTask,
            request.isSingleProcess,
            request.enableMultiSameApplet,
            callback,
            componentCallback, request.enableMultiComponent
        )
    }

    private fun dispatchToRemoteWithPreload(
        context: Context,
        request: RemoteFinAppletRequest,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback?
    ) {
        var apiServer = request.apiServer
        val finStore = if (apiServer.isNotEmpty()) {
            finStores.getFinStore(apiServer)
        } else {
            finStores.getDefaultFinStore()
        }
        if (finStore != null) {
            apiServer = finStore.finStoreConfig.apiServer
        }
        val info = request.toFinAppInfo()
        // Verified once here with the SDK key, so dispatchToRemote later skips its own check.
        if (!checkFinStore(true, context, request, finStore, apiServer, info, callback, componentCallback)) {
            return
        }
        val appId = request.appId
        if (appId.isBlank()) {
            doOnAppletStartFail(
                context,
                request,
                finStore!!.finStoreConfig,
                info,
                apiServer,
                11000,
                R.string.fin_applet_app_id_is_invalid,
                callback,
                componentCallback
            )
            return
        }

        // startApplet checked both paths as non-empty before routing here.
        val libPath = request.offlineLibraryPath
        val appletPath = request.offlineAppletPath

        finStore!!

        // The framework loads first, then the applet. The normal remote dispatch, with its
        // blank-id and interval checks, starts only when the applet preload's completion runs. No
        // start-interval guard covers the preload itself.
        finStore.preloadOfflineFramework(
            context,
            apiServer,
            libPath!!
        ) {
            finStore.preloadOfflineApplet(context, appId, appletPath) {
                dispatchToRemote(false, context, request, callback, componentCallback)
            }
        }
    }

    private fun dispatchToDecrypt(
        context: Context,
        request: DecryptFinAppletRequest,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback?
    ) {
        // Decryption runs synchronously on the request. A failed result with no code or message
        // falls back to 9000 and the unknown-error text. The store config is null and the server
        // empty because nothing was decoded.
        val result = request.decryptWith(finAppletInfoDecryptor)
        val info = request.toFinAppInfo()
        if (!result.isSuccess) {
            doOnAppletStartFail(
                context,
                request,
                null,
                info,
                "",
                result.errorCode ?: 9000,
                result.errorMsgRes ?: R.string.fin_applet_error_code_unknown,
                callback,
                componentCallback
            )
            return
        }
        // Relies on a successful result always carrying decryptInfo.
        val startRequest = result.decryptInfo!!

        // A missing or blank type gives 11006. A type outside the six known values gives 11007 in
        // the bottom else branch.
        val type = startRequest.type
        if (type == null || type.isBlank()) {
            doOnAppletStartFail(
                context,
                request,
                null,
                info,
                "",
                11006,
                R.string.fin_applet_app_type_is_missing,
                callback,
                componentCallback
            )
            return
        }

        when (type) {
            "trial", "temporary", "release", "development", "review", "remoteDebug" -> {
                // For known types the store is looked up only by the decrypted api server, with no
                // default-store fallback, and the SDK key check applies.
                val apiServer = startRequest.apiServer.nullToEmpty()
                val finStore = finStores.getFinStore(apiServer)
                if (!checkFinStore(
                        true,
                        context,
                        request,
                        finStore,
                        apiServer,
                        info,
                        callback,
                        componentCallback
                    )
                ) {
                    return
                }

                when (type) {
                    "trial" -> {
                        // Trial requests are keyed by code id. A blank code id opens the type info
                        // screen with 11008 instead of calling the launcher.
                        val appId = startRequest.appId.nullToEmpty()
                        val codeId = startRequest.codeId.nullToEmpty()

                        if (codeId.isBlank()) {
                            doOnTrailAppletStartFail(
                                context,
                                appId,
                                11008,
                                R.string.fin_applet_loading_failed_tip_without_message,
                                R.string.fin_applet_code_id_is_invalid,
                                callback
                            )
                            return
                        }

                        if (!checkStartAppInterval(context, codeId, null, callback)) {
                            return
                        }
                        appletCallbacks[codeId] = callback

                        // Requests marked as coming from the manager launch immediately. Others
                        // first fetch the applet's details in dispatchToTrial.
                        if (startRequest.isFromManager) {
                            AppletLauncher.instance.startApplet(
                                context,
                                info.also { it.finStoreConfig = finStore!!.finStoreConfig },
                                null,
                                null,
                                request.isSingleTask,
                                request.isSingleProcess,
                                request.enableMultiSameApplet,
                                callback,
                                componentCallback,
                                request.enableMultiComponent
                            )
                        } else {
                            dispatchToTrial(
                                context,
                                request,
                                info,
                                startRequest,
                                finStore!!,
                                callback,
                                componentCallback
                            )
                        }
                    }

                    "release", "review" -> {
                        // Release and review requests are keyed by app id. A blank app id gives
                        // 11000; otherwise the app id drives the interval guard and the callback
                        // registration.
                        val appId = startRequest.appId.nullToEmpty()
                        if (appId.isBlank()) {
                            doOnAppletStartFail(
                                context,
                                request,
                                finStore!!.finStoreConfig,
                                info,
                                apiServer,
                                11000,
                                R.string.fin_applet_app_id_is_invalid,
                                callback,
                                componentCallback
                            )
                        } else {
                            if (!checkStartAppInterval(context, null, appId, callback)) {
                                return
                            }
                            appletCallbacks[appId] = callback
                            AppletLauncher.instance.startApplet(
                                context,
                                info.also {
                                    it.finStoreConfig =
                                        finStore!!.finStoreConfig
                                },
                                null,
                                null,
                                request.isSingleTask,
                                request.isSingleProcess,
                                request.enableMultiSameApplet,
                                callback,
                                componentCallback, request.enableMultiComponent
                            )
                        }
                    }

                    else -> {
                        // development, temporary and remoteDebug requests are keyed by code id,
                        // and a blank one gives 11008.
                        val codeId = startRequest.codeId.nullToEmpty()
                        if (codeId.isBlank()) {
                            doOnAppletStartFail(
                                context,
                                request,
                                finStore!!.finStoreConfig,
                                info,
                                apiServer,
                                11008,
                                R.string.fin_applet_code_id_is_invalid,
                                callback,
                                componentCallback
                            )
                        } else {
                            if (!checkStartAppInterval(context, codeId, null, callback)) {
                                return
                            }
                            appletCallbacks[codeId] = callback
                            AppletLauncher.instance.startApplet(
                                context,
                                info.also { it.finStoreConfig = finStore!!.finStoreConfig },
                                null,
                                null,
                                request.isSingleTask,
                                request.isSingleProcess,
                                request.enableMultiSameApplet,
                                callback, componentCallback, request.enableMultiComponent
                            )
                        }
                    }
                }
            }
            else -> {
                doOnAppletStartFail(
                    context,
                    request,
                    null,
                    info,
                    "",
                    11007,
                    R.string.fin_applet_app_type_is_invalid,
                    callback,
                    componentCallback
                )
            }
        }
    }


    /**
     * 获取体验码指定小程序的基本信息
     */
    private fun dispatchToTrial(
        context: Context, request: DecryptFinAppletRequest,
        info: FinAppInfo, startRequest: StartAppletDecryptInfo, finStore: FinStore,
        callback: FinCallback<*>? = null, componentCallback: ComponentCallback? = null
    ) {
        // The store config is attached first so every later failure report or launch below carries
        // it.
        info.finStoreConfig = finStore.finStoreConfig

        val codeId = startRequest.codeId.nullToEmpty()
        // A blank code id here is reported as 11008 through the launcher failure path rather than
        // the type info screen.
        if (codeId.isBlank()) {
            doOnAppletStartFail(
                context,
                request,
                finStore.finStoreConfig,
                info,
                finStore.finStoreConfig.apiServer,
                11008,
                R.string.fin_applet_code_id_is_invalid,
                callback,
                componentCallback
            )
            return
        }

        // With a component callback the details fetch and the type info screen are skipped and the
        // launcher is called directly.
        if (componentCallback != null) {
            AppletLauncher.instance.startApplet(
                context,
                info,
                null,
                null,
                request.isSingleTask,
                request.isSingleProcess,
                request.enableMultiSameApplet,
                callback,
                componentCallback, request.enableMultiComponent
            )
            return
        }

        // The info screen needs an id, so the code id stands in when the decrypted info has no app
        // id.
        var appletId = startRequest.appId.nullToEmpty()
        if (appletId.isBlank()) {
            appletId = codeId
        }
        // Trial failure: fires and removes the callback registered under the code id, then opens
        // the type info screen with the error. The Boolean argument is ignored.
        val dispatchToTrialFail = { errorCode: Int, title: String, message: String, _: Boolean ->
            onAppletLoadFail(codeId, errorCode, message)
            context.startFinAppletTypeInfoActivity(appletId, Error(errorCode, title, message))
        }

        // Without a connection the failure is 10001 with an empty title, and nothing is fetched.
        if (!NetworkUtils.isConnected(context)) {
            dispatchToTrialFail(
                10001,
                "",
                context.getLocalResString(R.string.fin_applet_network_cannot_connect),
                true
            )
            return
        }

        // Fetches the trial applet by code id and sequence, passing the QR signature (empty when
        // absent) and null for the argument after it. On success the listed fields of info are
        // overwritten from the returned applet, and a missing code id in the result keeps the
        // requested one.
        finStore.appletInfoManager.getAppletInfo(
            info.from,
            false,
            request._componentAllowLoadApplet,
            codeId,
            startRequest.sequence,
            "trial",
            startRequest.mopQrCodeSign.nullToEmpty(),
            null,
            { finApplet: FinApplet ->
                info.appId = finApplet.id
                info.codeId = finApplet.codeId.orDefault(codeId)
                info.userId = finApplet.developer
                info.developerStatus = finApplet.developerStatus
                info.appAvatar = finApplet.icon
                info.appDescription = finApplet.description
                info.coreDescription = finApplet.coreDescription
                info.appTitle = finApplet.name
                info.appThumbnail = finApplet.thumbnail
                info.appVersion = finApplet.version
                info.appVersionDescription = finApplet.versionDescription
                info.sequence = finApplet.sequence
                info.grayVersion = finApplet.inGrayRelease
                info.groupId = finApplet.groupId
                info.groupName = finApplet.groupName
                info.info = finApplet.info
                info.frameworkInfo = finApplet.frameworkInfo
                info.url = finApplet.url
                info.createdBy = finApplet.createdBy
                info.createdTime = finApplet.createdTime
                info.md5 = finApplet.fileMd5
                info.packages = finApplet.packages
                info.wechatLoginInfo = finApplet.wechatLoginInfo
                info.appTag = finApplet.appTag
                info.privacySettingType = finApplet.privacySettingType
                info.projectType = finApplet.projectType
                info.packageConfig = finApplet.packageConfig
                info.ftpkgUrl = finApplet.ftpkgUrl
                info.ftpkgSha256 = finApplet.ftpkgSha256
                info.preFetchUrl = finApplet.preFetchUrl
                info.backgroundFetchUrl = finApplet.backgroundFetchUrl

                // The callback was stored under the code id, so it is moved to the real app id for
                // onAppletSuccess and onAppletLoadFail to find it. The type info screen then opens
                // with the filled info instead of the launcher being called.
                updateAppletId(codeId, info.appId)

                context.startFinAppletTypeInfoActivity(
                    info.appId,
                    info,
                    request.isSingleTask,
                    request.isSingleProcess,
                    request.enableMultiSameApplet
                )
            },
            { errorCode: Int, message: String? ->
                dispatchToTrialFail(errorCode, "", message.nullToEmpty(), true)
            }
        )
    }

    fun updateAppletId(codeId: String, appletId: String) {
        // No-op when both ids match. Otherwise the entry moves, and if nothing was stored under
        // codeId, appletId now maps to null.
        if (codeId != appletId) {
            val cb = appletCallbacks[codeId]
            appletCallbacks[appletId] = cb
            appletCallbacks.remove(codeId)
        }
    }

    fun onAppletLoadFail(appId: String, errCode: Int, errMsg: String) {
        // Removal and invocation happen in one step, so a callback fires at most once, and an
        // unknown id does nothing.
        appletCallbacks.remove(appId)?.onError(errCode, errMsg)
    }

    fun onAppletSuccess(appId: String) {
        appletCallbacks.remove(appId)?.onSuccess(null)
    }

    /**
     * Built once from the config and shared by the QR path and dispatchToDecrypt.
     */
    private val finAppletInfoDecryptor by lazy { FinAppletInfoDecryptor(finAppConfig) }

    fun removeUsedApplet(appId: String) {
        // Every stored record with this id is handled, each with its own store name and framework
        // version when building directory paths.
        appletStore.getAll()?.filter { applet -> applet.id == appId }?.forEach { applet ->
            val finStoreName = applet.finStoreName.nullToEmpty()
            FileUtils2.delete(
                StorageUtil.getAppletDirWithoutFramework(
                    application,
                    finStoreName,
                    appId
                ).absolutePath
            )
            FileUtils2.delete(StorageUtil.getAppletArchiveDir(application, finStoreName, appId).absolutePath)
            FileUtils2.delete(
                StorageUtil.getMiniAppSourceDir(
                    application,
                    finStoreName,
                    applet.frameworkVersion.nullToEmpty(),
                    appId
                ).absolutePath
            )
            // prepareStoreDirectory is called for the backgroundfetch and requestcache areas under
            // this applet's api url.
            StoreManager.prepareStoreDirectory(
                application,
                "backgroundfetch",
                applet.apiUrl,
                appId
            )
            StoreManager.prepareStoreDirectory(application, "requestcache", applet.apiUrl, appId)
        }
        // After the files: the per-applet call on b_2, then shared preferences, then every store
        // record for the id.
        com.syvonix.lib.applet.rest.cookiejar.persistence.b_2(application).a(appId)
        deleteAppletSharedPrefs(listOf(appId))
        appletStore.deleteById(appId)
        privacySettingStore.deleteById(appId)
        usedAppletStore.removeIf { it.id == appId }
        appletExtInfoStore.deleteById(appId)
    }

    private fun deleteAppletSharedPrefs(appletIds: List<String>?) {
        // A null or empty list returns before the directory is listed.
        if (appletIds.isNullOrEmpty()) return
        // Preference files are matched by name prefix, so id "abc" matches "abc.xml" and
        // "abc_scope.xml". The ".xml" suffix is removed case-insensitively to get the preference
        // name.
        File(application.dataDir, "shared_prefs")
            .listFiles()
            ?.filter { file ->
                appletIds.any { appletId ->
                    file.name.startsWith(appletId)
                }
            }
            ?.forEach { file ->
                val prefsName = file.name.replace(".xml", "", true)
                // Contents are cleared through the preferences API before the file is deleted, so
                // a copy already loaded in this process is emptied too.
                application.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS)
                    .edit()
                    .clear()
                    .apply()
                // 连文件一块删除
                application.deleteSharedPreferences(prefsName)
            }
    }

    fun downloadApplets(
        context: Context,
        apiServer: String,
        appIds: List<String>,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        // Defaults needCheckNetwork to true.
        downloadApplets(context, apiServer, appIds, true, callback)
    }

    fun downloadApplets(
        context: Context,
        apiServer: String,
        appIds: List<String>,
        needCheckNetwork: Boolean,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        // An unknown api server gives 11002 with the mismatch message, not formatted with
        // appletText.
        val finStore = finStores.getFinStore(apiServer)
        if (finStore == null) {
            callback.onError(
                11002,
                context.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .nullToEmpty()
            )
            return
        }

        val frameworkInfo = FrameworkUtils.loadFrameworkInfo(context, finStore.finStoreConfig.storeName)
        // When framework info for the store can be loaded, the download starts on the calling
        // thread. Otherwise it starts on a background thread through doAsync.
        if (frameworkInfo != null) {
            finStore.downloadApplets(context, appIds, needCheckNetwork, callback)
        } else {
            doAsync {
                finStore.downloadApplets(context, appIds, needCheckNetwork, callback)
            }
        }
    }

    internal fun checkLicenseConfig(apiServer: String, callback: LicenseCheckCallback) {
        val finStore = finStores.getFinStore(apiServer)
        // With no store for the server no listener is registered and the callback is never
        // invoked.
        if (finStore != null) {
            val licenseConfigManager = finStore.licenseConfigManager
            licenseConfigManager.check(object : LicenseConfigManager.OnCheckFinishedListener {
                override fun onFinished(isHttpsRequired: Boolean, isRequestFailed: Boolean) {
                    val checkResult = CheckLicenseResult()
                    // A failed request that did not require HTTPS yields a result with only
                    // licenseRequestSuccess set to false, skipping every other check.
                    if (isRequestFailed && !isHttpsRequired) {
                        checkResult.licenseRequestSuccess = false
                        callback.onSuccess(gSon.toJson(checkResult))
                        return
                    }

                    checkResult.apiUrlValid = licenseConfigManager.isApiUrlValid()

                    // Device flags are only ever set to false here, and only when a license is
                    // configured. Otherwise they keep CheckLicenseResult's own values.
                    if (licenseConfigManager.isLicenseConfigured()) {
                        if (!licenseConfigManager.isAndroidDeviceEnabled()) {
                            checkResult.androidDeviceEnable = false
                        }

                        if (!licenseConfigManager.isDeviceAllowed()) {
                            checkResult.deviceAllowed = false
                        }
                    }

                    // The store-count check covers all stores, not only this one, and the result
                    // reaches the callback as JSON.
                    checkResult.appStoreNumValid = finStores.isAppStoreNumValid()
                    callback.onSuccess(gSon.toJson(checkResult))
                }
            })
        }
    }

    fun checkLicenseConfigWhenInit() {
        // Starts a license check on every store, with no listener.
        finStores.getFinStoreList().forEach { finStore ->
            val licenseConfigManager = finStore.licenseConfigManager
            licenseConfigManager.check()
        }
    }

    fun checkPrivateApmReportWhenInit() {
        finStores.getFinStoreList().forEach {
            // One reporter per store, with its listener registered before checkReport runs.
            PrivateReporter(application, finAppConfig, it).apply { registerListener() }.checkReport()
        }
    }

    fun getAppletTempPath(context: Context, appId: String): String? {
        return getAppletTempPath(context, appId, FinAppletType.RELEASE)
    }

    /**
     * Needs a stored record of this type or a running instance, else null. Stored values win and
     * running-instance values fill gaps, each falling back to empty. The returned directory path
     * ends with the separator.
     */
    fun getAppletTempPath(context: Context, appId: String, finAppletType: FinAppletType): String? {
        val applet = appletStore.getApplet(appId, finAppletType)
        val runningApplet = RunningAppletManager.instance.getByAppId(appId)
        if (applet == null && runningApplet == null) {
            return null
        }

        val finStoreName = (applet?.finStoreName ?: runningApplet?.finStoreName).nullToEmpty()
        val frameworkVersion = (applet?.frameworkVersion ?: runningApplet?.frameworkVersion).nullToEmpty()
        return AppletTempDirProvider(
            context,
            finStoreName,
            frameworkVersion,
            appId
        ).dirForWrite.absolutePath + File.separator
    }

    /**
     * Same lookup as getAppletTempPath, but for the user-data directory.
     */
    fun getAppletUserDataPath(context: Context, appId: String): String? {
        return getAppletUserDataPath(context, appId, FinAppletType.RELEASE)
    }

    fun getAppletUserDataPath(
        context: Context,
        appId: String,
        appletType: FinAppletType
    ): String? {
        val applet = appletStore.getApplet(appId, appletType)
        val runningApplet = RunningAppletManager.instance.getByAppId(appId)
        if (applet == null && runningApplet == null) {
            return null
        }

        val finStoreName = (applet?.finStoreName ?: runningApplet?.finStoreName).nullToEmpty()
        val frameworkVersion = (applet?.frameworkVersion ?: runningApplet?.frameworkVersion).nullToEmpty()
        return AppletUsrDirProvider(
            context,
            finStoreName,
            frameworkVersion,
            appId
        ).dirForWrite.absolutePath + File.separator
    }

    fun getAppletSourcePath(context: Context, appId: String): String? {
        // Always uses the release record. Returns the unpacked source directory with a trailing
        // separator.
        val applet = appletStore.getApplet(appId, FinAppletType.RELEASE)
        val runningApplet = RunningAppletManager.instance.getByAppId(appId)
        if (applet == null && runningApplet == null) {
            return null
        }

        val finStoreName = (applet?.finStoreName ?: runningApplet?.finStoreName).nullToEmpty()
        val frameworkVersion = (applet?.frameworkVersion ?: runningApplet?.frameworkVersion).nullToEmpty()

        return StorageUtil.getMiniAppSourceDir(
            context,
            finStoreName,
            frameworkVersion,
            appId
        ).absolutePath + File.separator
    }

    fun clearUserCache(userId: String?, completion: () -> Unit) {
        // A null or empty userId means the configured user id, or empty when there is none.
        val uid = if (userId.isNullOrEmpty()) {
            FinAppClient.finAppConfig?.userId.nullToEmpty()
        } else {
            userId
        }

        val appletIds = appletStore.getAll()?.mapNotNull {
            it.id
        }.orEmpty().distinct()

        // For each stored applet id four preference files are deleted: the local and MD5
        // preference names for this user, and the scope name derived from each.
        appletIds.forEach { appletId ->
            val oldPreferenceName =
                AppletScopeManager.getLocalPreferenceName(appletId, uid)
            val oldScopePreferenceName =
                AppletScopeManager.getScopePreferenceName(oldPreferenceName)
            val oldMd5Name =
                AppletScopeManager.getLocalMD5PreferenceName(appletId, uid)
            val oldMd5ScopeName =
                AppletScopeManager.getScopePreferenceName(oldMd5Name)
            PreferenceHelper.delete(application, oldPreferenceName)
            PreferenceHelper.delete(application, oldScopePreferenceName)
            PreferenceHelper.delete(application, oldMd5Name)
            PreferenceHelper.delete(application, oldMd5ScopeName)
        }

        // Afterwards the user's used-applet records are removed, and completion runs synchronously
        // at the end.
        usedAppletStore.removeIf {
            it.userId == uid
        }
        completion.invoke()
    }

    fun getUsedApplet(appId: String): FinApplet? {
        // A release record counts as used only when numberUsed is above zero, and getApplet loads
        // it with code.
        return getApplet(appId, FinAppletType.RELEASE)?.takeIf {
            it.numberUsed > 0
        }
    }

    fun getApplet(appId: String, appType: FinAppletType): FinApplet? {
        return appletStore.loadApplet(appId, appType, true)
    }

    /**
     * The attached store config is the configured one whose apiServer equals the record's apiUrl,
     * or null when none matches.
     */
    fun getAppInfo(appId: String, appType: FinAppletType, withCode: Boolean): FinAppInfo? {
        val appletInfo = appletStore.loadApplet(appId, appType, withCode)
        return appletInfo?.toFinAppInfo()
            ?.also { info ->
                info.finStoreConfig =
                    finAppConfig.finStoreConfigs.firstOrNull { it.apiServer == appletInfo.apiUrl }
            }
    }

    fun isUsedApplet(appId: String): Boolean {
        return (appletStore.getApplet(appId, FinAppletType.RELEASE)?.numberUsed ?: 0) > 0
    }

    fun getUsedApplets(): List<FinApplet> {
        // The current user's records with a positive use count map to their release applets.
        // Missing applets are dropped and the rest are sorted with finAppletComparator. A null
        // load gives an empty list.
        val getAppletFromCache = { usedApplet: UsedApplet ->
            appletStore.getApplet(usedApplet.id, FinAppletType.RELEASE)
        }

        return usedAppletStore.load()
            ?.filter { it.userId == finAppConfig.userId }
            ?.filter { it.numberUsed > 0 }
            ?.mapNotNull(getAppletFromCache)
            ?.sortedWith(finAppletComparator)
            ?: emptyList()
    }

    fun parseAppletInfoFromWXQrCode(
        qrCode: String,
        apiServer: String,
        callback: FinSimpleCallback<ParsedAppletInfo>
    ) {
        // Same shape as the three queries below: resolve the store (11002 when unknown) and send
        // its config as JSON. A transport failure becomes 12000, and the other branch converts the
        // response with ApiError.
        val store = finStores.getFinStore(apiServer)
        if (store == null) {
            callback.onError(
                11002,
                application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .toStringFormatStrArg(finAppConfig.appletText)
            )
            return
        }
        val api = ApiClientHolder.getAppStoreApi()
        api.parseAppletInfoFromWXQrCode(gSon.toJson(store.finStoreConfig), qrCode)
            .enqueue(object : Callback<ApiResponse<ParsedAppletInfo>> {
                override fun onFailure(call: Call<ApiResponse<ParsedAppletInfo>>, t: Throwable) {
                    callback.onError(
                        12000,
                        application.getLocalResString(
                            R.string.fin_applet_error_code_net_work_error
                        )
                    )
                }

                override fun onResponse(
                    call: Call<ApiResponse<ParsedAppletInfo>>,
                    response: Response<ApiResponse<ParsedAppletInfo>>
                ) {
                    if (x_2.v(call, "call", response, "response")) {
                        // Success may deliver null when the body or its data is missing.
                        callback.onSuccess(response.body()?.data)
                    } else {
                        val error = ApiError.convert(response)
                        callback.onError(
                            error.getErrorLocalCode(application),
                            error.getErrorMsg(application)
                        )
                    }
                }

            })
    }

    fun searchApplets(
        searchAppletRequest: SearchAppletRequest,
        callback: FinCallback<SearchAppletResponse>
    ) {
        val store = finStores.getFinStore(searchAppletRequest.apiServer)
        if (store == null) {
            callback.onError(
                11002,
                application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .toStringFormatStrArg(finAppConfig.appletText)
            )
            return
        }
        val api = ApiClientHolder.getAppStoreApi()
        api.searchApplets(gSon.toJson(store.finStoreConfig), searchAppletRequest.text)
            .enqueue(object : Callback<ApiResponse<SearchAppletResponse>> {
                override fun onFailure(call: Call<ApiResponse<SearchAppletResponse>>, t: Throwable) {
                    callback.onError(
                        12000,
                        application.getLocalResString(
                            R.string.fin_applet_error_code_net_work_error
                        )
                    )
                }

                override fun onResponse(
                    call: Call<ApiResponse<SearchAppletResponse>>,
                    response: Response<ApiResponse<SearchAppletResponse>>
                ) {
                    if (x_2.v(call, "call", response, "response")) {
                        // Unlike the other queries, this one requires a non-null body and throws
                        // without it.
                        val data = response.body()!!.data
                        callback.onSuccess(data)
                    } else {
                        val error = ApiError.convert(response)
                        callback.onError(
                            error.getErrorLocalCode(application),
                            error.getErrorMsg(application)
                        )
                    }
                }

            })
    }

    fun getBindApplets(
        fetchBindAppletRequest: FetchBindAppletRequest,
        callback: FinCallback<FetchBindAppletResponse>
    ) {
        val store = finStores.getFinStore(fetchBindAppletRequest.apiServer)
        if (store == null) {
            callback.onError(
                11002,
                application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .toStringFormatStrArg(finAppConfig.appletText)
            )
            return
        }
        val api = ApiClientHolder.getAppStoreApi()
        // appStatus is sent by its enum ordinal, so reordering that enum changes the value sent.
        api.getBindApplets(
            gSon.toJson(store.finStoreConfig),
            fetchBindAppletRequest.appClass,
            fetchBindAppletRequest.appStatus.ordinal,
            fetchBindAppletRequest.containForbidden,
            fetchBindAppletRequest.pageNo,
            fetchBindAppletRequest.pageSize
        ).enqueue(object : Callback<ApiResponse<FetchBindAppletResponse>> {
            override fun onResponse(
                call: Call<ApiResponse<FetchBindAppletResponse>>,
                response: Response<ApiResponse<FetchBindAppletResponse>>
            ) {
                if (x_2.v(call, "call", response, "response")) {
                    val data = response.body()?.data
                    data?.items?.forEach {
                        // Each returned item is stamped with the requesting api server before the
                        // callback runs.
                        it.apiServer = fetchBindAppletRequest.apiServer
                    }
                    callback.onSuccess(data)
                } else {
                    val error = ApiError.convert(response)
                    callback.onError(
                        error.getErrorLocalCode(application),
                        error.getErrorMsg(application)
                    )
                }
            }

            override fun onFailure(call: Call<ApiResponse<FetchBindAppletResponse>>, t: Throwable) {
                callback.onError(
                    12000,
                    application.getLocalResString(
                        R.string.fin_applet_error_code_net_work_error
                    )
                )
            }

        })
    }

    fun getFavoriteApplets(
        favoriteAppletListRequest: FavoriteAppletListRequest,
        callback: FinCallback<FavoriteAppletListResp>
    ) {
        val store = finStores.getFinStore(favoriteAppletListRequest.apiServer)
        if (store == null) {
            callback.onError(
                11002,
                application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .toStringFormatStrArg(finAppConfig.appletText)
            )
            return
        }

        // A user id is required, and an empty one gives 9002 before any request.
        var userId: String = finAppConfig.userId ?: ""
        if (userId.isEmpty()) {
            callback.onError(
                9002,
                application.getLocalResString(R.string.fin_applet_error_code_invalid_param, "userId")
            )
            return
        }

        val storeConfig = store.finStoreConfig
        // With encryptUserId on, the id is sent only as the output of encodeContentBySM and the
        // plain field is blanked. Otherwise the plain id is sent and the encoded field is empty.
        val encryptUserId = if (storeConfig.encryptUserId) {
            val encryptedUserId: String =
                FinClipSDKCoreUtil.getFinClipSDKCore().encodeContentBySM(userId)
            userId = ""
            encryptedUserId
        } else ""
        val api = ApiClientHolder.getAppStoreApi()
        api.newFavoriteAppletList(
            gSon.toJson(storeConfig),
            userId,
            encryptUserId,
            favoriteAppletListRequest.pageNo,
            favoriteAppletListRequest.pageSize
        ).enqueue(object : Callback<ApiResponse<FavoriteAppletListResp>> {
            override fun onResponse(
                call: Call<ApiResponse<FavoriteAppletListResp>>,
                response: Response<ApiResponse<FavoriteAppletListResp>>
            ) {
                if (x_2.v(call, "call", response, "response")) {
                    callback.onSuccess(response.body()?.data)
                } else {
                    val error = ApiError.convert(response)
                    callback.onError(
                        error.getErrorLocalCode(application),
                        error.getErrorMsg(application)
                    )
                }
            }

            override fun onFailure(call: Call<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
                callback.onError(
                    12000,
                    application.getLocalResString(
                        R.string.fin_applet_error_code_net_work_error
                    )
                )
            }
        })
    }

    fun getFinFileAbsolutePath(
        context: Context,
        appId: String,
        finFilePath: String
    ): String? {
        return getFinFileAbsolutePath(context, appId, finFilePath, FinAppletType.RELEASE)
    }

    fun getFinFileAbsolutePath(
        context: Context,
        appId: String,
        finFilePath: String,
        finAppletType: FinAppletType
    ): String? {
        FLog.d(TAG, "getFinFileAbsolutePath finFilePath:${finFilePath}")
        val applet = appletStore.getApplet(appId, finAppletType)
        val runningApplet = RunningAppletManager.instance.getByAppId(appId)
        if (applet == null && runningApplet == null) {
            return null
        }
        if (!finFilePath.startsWith("finfile://usr/") && !finFilePath.startsWith("finfile://tmp_") && !finFilePath.startsWith(
                "finfile://store_"
            )
        ) {
            FLog.d(TAG, "getFinFileAbsolutePath finFilePath invalid")
            return null
        }
        val subName = if (finFilePath.startsWith("finfile://usr/")) {
            finFilePath.substring(14)
        } else {
            finFilePath.substring(10)
        }

        FLog.d(TAG, "getFinFileAbsolutePath subName:${subName}")
        if (TextUtils.isEmpty(subName)) {
            return null
        }

        val finStoreName = (applet?.finStoreName ?: runningApplet?.finStoreName).nullToEmpty()
        val frameworkVersion = (applet?.frameworkVersion ?: runningApplet?.frameworkVersion).nullToEmpty()
        // The prefix picks the directory provider, and getFileCompat resolves the sub name inside
        // its directory.
        val dirProvider: AbsAppletDirProvider =
            if (finFilePath.startsWith("finfile://usr/")) {
                AppletUsrDirProvider(
                    context,
                    finStoreName,
                    frameworkVersion,
                    appId
                )
            } else if (finFilePath.startsWith("finfile://tmp_")) {
                AppletTempDirProvider(
                    context,
                    finStoreName,
                    frameworkVersion,
                    appId
                )
            } else {
                AppletStoreDirProvider(
                    context,
                    finStoreName,
                    frameworkVersion,
                    appId
                )
            }

        // An empty resolved path gives null.
        val filePath = dirProvider.getFileCompat(subName).absolutePath
        if (TextUtils.isEmpty(filePath)) {
            FLog.d(TAG, "getFinFileAbsolutePath filePath is empty")
            return null
        }

        return filePath
    }

    fun getFinFileAbsolutePathCanNoExist(
        context: Context,
        appId: String,
        finFilePath: String
    ): String? {
        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist finFilePath:${finFilePath}")

        // Always looks up the release record, unlike the typed overload of getFinFileAbsolutePath.
        val applet = appletStore.getApplet(appId, FinAppletType.RELEASE)
        val runningApplet = RunningAppletManager.instance.getByAppId(appId)
        if (applet == null && runningApplet == null) {
            return null
        }

        if (!finFilePath.startsWith("finfile://usr/") && !finFilePath.startsWith("finfile://tmp_") && !finFilePath.startsWith(
                "finfile://store_"
            )
        ) {
            FLog.d(TAG, "getFinFileAbsolutePathCanNoExist finFilePath invalid")
            return null
        }

        val subName = if (finFilePath.startsWith("finfile://usr/")) {
            finFilePath.substring(14)
        } else {
            finFilePath.substring(10)
        }

        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist subName:${subName}")

        if (TextUtils.isEmpty(subName)) {
            return null
        }

        // The returned path is the provider's resolved parent directory plus this file name taken
        // from finFilePath itself. A path with no file name gives null.
        val fileName = finFilePath.fileName()
        if (fileName.isNullOrEmpty()) {
            FLog.d(TAG, "getFinFileAbsolutePathCanNoExist fileName is empty")
            return null
        }

        val finStoreName = (applet?.finStoreName ?: runningApplet?.finStoreName).nullToEmpty()
        val frameworkVersion = (applet?.frameworkVersion ?: runningApplet?.frameworkVersion).nullToEmpty()

        // Only the usr branch creates the parent directory when it is missing. A failed mkdirs is
        // only logged, and the path is still returned. The tmp and store branches create nothing.
        val resDir = if (finFilePath.startsWith("finfile://usr/")) {
            val dirProvider: AbsAppletDirProvider =
                AppletUsrDirProvider(context, finStoreName, frameworkVersion, appId)
            val filePath = dirProvider.getFileCompat(subName).parent!!
            val resDir = filePath + File.separator
            val resDirFile = File(resDir)
            if (!resDirFile.exists()) {
                if (resDirFile.mkdirs()) {
                    FLog.d(TAG, "getFinFileAbsolutePathCanNoExist create dir success")
                } else {
                    FLog.d(TAG, "getFinFileAbsolutePathCanNoExist create dir fail")
                }
            }
            resDir
        } else if (finFilePath.startsWith("finfile://tmp_")) {
            val dirProvider: AbsAppletDirProvider =
                AppletTempDirProvider(context, finStoreName, frameworkVersion, appId)
            val filePath = dirProvider.getFileCompat(subName).parent!!
            filePath + File.separator
        } else if (finFilePath.startsWith("finfile://store_")) {
            val dirProvider: AbsAppletDirProvider =
                AppletStoreDirProvider(context, finStoreName, frameworkVersion, appId)
            val filePath = dirProvider.getFileCompat(subName).parent!!
            filePath + File.separator
        } else {
            null
        }

        if (TextUtils.isEmpty(resDir)) {
            FLog.d(TAG, "getFinFileAbsolutePathCanNoExist resDir is empty")
            return null
        }

        val filePath = resDir + fileName

        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist return $filePath")
        return filePath
    }

    fun generateFinFilePath(filePath: String, pathType: FinFilePathType): String? {
        // An empty path gives null.
        if (TextUtils.isEmpty(filePath)) {
            return null
        }
        val md5 = MD5Utils.md5(filePath)
        val suffix = filePath.fileExtension()
        return when (pathType) {
            FinFilePathType.USR -> "finfile://usr/$filePath"
            FinFilePathType.TMP -> {
                val path = "finfile://tmp_$md5"
                if (suffix.isNotEmpty()) {
                    "$path.$suffix"
                } else {
                    path
                }
            }
            FinFilePathType.STORE -> {
                val path = "finfile://store_$md5"
                if (suffix.isNotEmpty()) {
                    "$path.$suffix"
                } else {
                    path
                }
            }
            else -> filePath
        }
    }
}
