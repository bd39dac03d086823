/*
 * Connects a service-side script engine to its mini-program host. injectPackageJss picks a start
 * page, fetches its packages in the background and passes them to the subclass's loadPackages.
 * loadPackagesWithJss and getPackageJssForStreamLoad read each package's config to list the
 * scripts it still needs, and mark those scripts as injected so later calls skip them. Messages
 * from scripts go to the host component, the API manager or the lifecycle handlers. The ready
 * events use the isServiceReady flag on the AppServiceView, which is set once. Except for host,
 * every accessor reads the host again each time it is used.
 */
package com.syvonix.lib.applet.service

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.jsbridge.AbstractJSBridge
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.subpackage.PackageManager2
import com.syvonix.lib.applet.subpackage.PackageManager2.Companion.getAppServiceAppJSFileName
import com.syvonix.lib.applet.subpackage.PackageManager2.Companion.getSubPackageConfigJsonFileName
import com.syvonix.lib.applet.main.AppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.component.AppAnyComponent
import com.syvonix.lib.applet.main.state.AppState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orElseGet
import com.syvonix.lib.applet.modules.ext.toJsonArray
import com.syvonix.lib.applet.modules.ext.toList
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.vconsole.VConsoleSupport
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.modules.appid.AppIdUtils
import com.syvonix.lib.applet.utils.StorageUtil
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import kotlin.text.Charsets
import com.syvonix.lib.applet.modules.ext.nullToEmpty

/**
 * Subclasses must implement loadPackages and the IJSEngine methods that this class leaves open.
 */
internal abstract class AbsJSEngine(private val service: AppServiceView) : AbstractJSBridge(), IJSEngine {

    /**
     * host is read once when the engine is built, while the getters below read the current
     * component from it on each access.
     */
    val host = service.host

    val activity
        get() = service.host.activity

    val apiManager: ApiManager
        get() = host.getAppAnyComponent().getApiManager()

    val appConfig: AppConfig
        get() = host.getAppConfig()

    val finAppConfig: FinAppConfig
        get() = host.getFinAppConfig()

    val finAppInfo: FinAppInfo
        get() = host.getFinAppInfo()

    val navigationManager: AppState
        get() = host.getAppAnyComponent().getAppState()

    val finContext: FinContext
        get() = host.getFinContext()

    val packageManager2: PackageManager2
        get() = finContext.getPackageManager()

    val webViewManager2: WebViewManager
        get() = finContext.getWebViewManager()

    fun getAppService(): AppServiceView = service

    private fun getHostComponent(): AppAnyComponent = host.getAppAnyComponent()

    /**
     * Sets path to rootPath without its trailing slash, for example "pages/" becomes "pages". A
     * non-blank pageURL in the start params, with its trailing slash removed, overrides that path.
     */
    fun injectPackageJss() {
        if (finAppInfo.isGame) {
            FLog.d(TAG, "injectPackageJss is game return")
            return
        }

        val rootPath = appConfig.rootPath.removeSuffix("/")
        var path: String = rootPath
        val startParams = finAppInfo.getStartParams()
        FLog.d(TAG, "injectPackageJss startParams : $startParams")
        startParams?.pageURL?.let {
            if (it.isNotBlank()) {
                path = it.removeSuffix("/")
            }
        }

        packageManager2.apply {
            // If no package holds the path, the home package is used and path becomes its first
            // non-blank page, or rootPath when there is none. pack is null only when the home
            // package is also missing.
            val pack = findPackageByPagePath(path) ?: getHomePackage().apply {
                path = this?.pages?.firstOrNull { !it.isNullOrBlank() }
                    .orElseGet { rootPath }
            }

            FLog.d(TAG, "injectPackageJss path : $path, pack : $pack")

            // Fetching the packages can involve downloads, so it runs off the calling thread.
            this@AbsJSEngine.doAsync {
                getPackages(path,
                    object : FinSimpleCallback<List<Package>>() {
                        override fun onSuccess(result: List<Package>) {
                            FLog.d(TAG, "injectPackageJss getPackages result : $result")
                            // Once the activity is finishing, the packages are dropped: nothing is
                            // loaded and no ready task is queued.
                            if (activity.isFinishingOrDestroyed()) {
                                return
                            }

                            // The ready task is queued on the UI thread and not run here, while
                            // loadPackages and onPackagesInjected run directly in this callback.
                            activity.runOnUiThread(
                                PackagesReadyTask(this)
                            )

                            loadPackages(result)

                            navigationManager.onPackagesInjected()
                        }

                        override fun onError(code: Int, message: String?) {
                            FLog.e(TAG, "getPageFile onError $code, $message")
                            // The finishing check is repeated on the UI thread because the
                            // activity can close while this runnable waits in the queue.
                            activity.runOnUiThread {
                                if (activity.isFinishingOrDestroyed()) {
                                    return@runOnUiThread
                                }

                                notifyGetPackageFailed(path, pack, code, message)
                            }
                        }
                    }
                )
            }
        }
    }

    private fun notifyGetPackageFailed(path: String, pack: Package?, code: Int, message: String?) {
        FLog.d(TAG, "onGetPackageFailed $path, $pack")
        // A null pack means no package matched the start page, so the error shown is
        // page-not-found. Otherwise the error reports a failed subpackage download. In both cases
        // the message from the callback is preferred.
        if (pack == null) {
            val errorMessage = message.orDefault(
                activity.getString(R.string.fin_applet_page_not_found)
            )
            navigationManager.showError(Error(code, "", errorMessage), false)
            return
        }

        val errorMessage = message.orDefault(
            activity.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed).nullToEmpty()
        )
        navigationManager.showError(Error(code, "", errorMessage), false)
    }

    abstract fun loadPackages(result: List<Package>)

    /**
     * Returns a map from package name to that package's scripts that have not been injected yet.
     * Each package is read from an encrypted file in the source directory, decrypted, then parsed
     * as JSON. If a package fails at any step, it is left out of the map and the rest still run.
     */
    fun getPackageJssForStreamLoad(packages: List<Package>): Map<String, List<String>> {
        val result = hashMapOf<String, List<String>>()
        packageManager2.apply {
            val rootFile = miniAppSourceDir
            val isLazyLoading = finAppInfo.isLazyLoading
            packages.forEach { p ->
                try {
                    val serviceName = PackageManager2.SubpackageCompletionCounter.getDecryptKey()
                    val file = rootFile.absolutePath + File.separator + p.name + StorageUtil.ENCRYPTED_PACKAGE_SUFFIX
                    val decryptFile = AppIdUtils.readFile(file)
                    val pkgBytes = AppIdUtils.decrypt(decryptFile, serviceName)
                    val pkgText = String(pkgBytes)
                    val pkgJsonObj = JSONObject(pkgText)
                    // With lazy loading the list comes from "lazyCodes", otherwise from "links". A
                    // missing array gives an empty list for that package.
                    val code = if (isLazyLoading) "lazyCodes" else "links"
                    val codesObj = pkgJsonObj.optJSONArray(code)
                    // The app service script is tracked per package, all other scripts by their own name
                    val jsCodes = codesObj?.toList<String>()?.filter {
                        // For a package "sub1", "appservice.app.js" is tracked as
                        // "sub1_appservice.app.js". Each package's service script is then injected
                        // once, while a shared script is injected only once across all packages.
                        if (it.endsWith("appservice.app.js")) {
                            !isPackageJsInjected("${p.name}_$it")
                        } else {
                            !isPackageJsInjected(it)
                        }
                    }

                    FLog.d(TAG, "getPackageJssForStreamLoad $code : $jsCodes")

                    // Scripts are marked before the caller evaluates them, so a second call
                    // returns an empty list for them even if the first batch has not run yet.
                    jsCodes?.forEach {
                        if (it.endsWith("appservice.app.js")) {
                            markPackageJsLoaded("${p.name}_$it")
                        } else {
                            markPackageJsLoaded(it)
                        }
                    }

                    // A package without a name is still marked, but it is missing from the result
                    // and from loadedPackageNames.
                    p.name?.let {
                        result[it] = jsCodes.orEmpty()
                        loadedPackageNames.add(it)
                    }
                } catch (t: Exception) {
                    t.printStackTrace()
                }
            }
        }
        return result
    }

    /**
     * callbackId and result are placed into the script as they are, so result must already be a
     * script expression such as JSON text. A null value becomes the literal null.
     */
    override fun sendMessage(callbackId: String?, result: String?) {
        executeJavaScript(
            String.format(
                "javascript:ServiceJSBridge.invokeCallbackHandler(%s,%s)",
                callbackId, result
            ), null
        )
    }

    override fun publish(event: String?, params: String?, callbackId: String?) {
        // When the standalone console is active and its handler accepts the event, the event goes
        // no further.
        if (useStandaloneVConsole && host.getVConsoleHandler().handlePublish(event, params, callbackId)) {
            return
        }

        // Custom lifecycle events are handled here. Any other event goes to the host component
        // with callbackId turned into a JSON array.
        when (event) {
            "custom_event_H5_LOG_MSG" -> FLog.d(TAG, params)
            "custom_event_serviceReady" -> onEventServiceReady(params)
            "custom_event_gameServiceReady" -> onGameServiceReady()
            "custom_event_serviceStart" -> onEventServiceStart(params)
            "custom_event_onLaunchCalled" -> getHostComponent().onLaunchCalled()
            "custom_event_gameConfigUpdate" -> onEventGameConfigUpdate(params)
            else -> getHostComponent().onServicePublish(event, params, callbackId.toJsonArray())
        }
    }

    override fun webPublish(event: String?, params: String?, callbackId: String?) {
        getHostComponent().onWebPublish(event, params, callbackId.toJsonArray())
    }

    override fun invoke(event: String?, params: String?, callbackId: String) {
        // applyUpdate goes straight to the host component and never reaches the API manager.
        if ("applyUpdate" == event) {
            getHostComponent().applyUpdate()
            return
        }
        apiManager.invoke(Event(event, params, callbackId), this)
    }

    /**
     * Blocks the calling thread until the API manager returns a result, and passes on its
     * interruption or JSON errors.
     */
    @Throws(InterruptedException::class, JSONException::class)
    override fun invokeSync(event: String?, params: String?): String? {
        return apiManager.invokeSync(Event(event, params))
    }

    /**
     * Like the stream variant, but it reads each package's plain config JSON. The service script
     * is renamed rather than tracked under a prefixed key. The result is one flat list in package
     * order, and a package that fails adds nothing.
     */
    fun loadPackagesWithJss(result: List<Package>): List<String> {
        val jssList = mutableListOf<List<String>>()
        packageManager2.apply {
            val rootFile = miniAppSourceDir
            val isLazyLoading = finAppInfo.isLazyLoading
            result.forEach { p ->
                try {
                    val pkgFileName = p.getSubPackageConfigJsonFileName()
                    val str = File("$rootFile/$pkgFileName").readText(Charsets.UTF_8)
                    val pkgJsonObj = JSONObject(str)
                    val code = if (isLazyLoading) "lazyCodes" else "links"
                    val codesObj = pkgJsonObj.optJSONArray(code)
                    val jsCodes = codesObj?.toList<String>()

                    val jsCodeList = jsCodes?.let {
                        val list = mutableListOf<String>()
                        list.addAll(it)
                        val appServiceJsFileName = "appservice.app.js"
                        // Only an exact "appservice.app.js" entry is renamed, whereas the stream
                        // variant matches by suffix.
                        list.forEachIndexed { index, s ->
                            if (s == appServiceJsFileName) {
                                list[index] =
                                    p.getAppServiceAppJSFileName()
                            }
                        }
                        list.filter {
                            !isPackageJsInjected(it)
                        }
                    }

                    FLog.d(TAG, "getPackageJSs $code : $jsCodeList")
                    markPackageJsListLoaded(jsCodeList)

                    p.name?.run {
                        loadedPackageNames.add(this)
                    }

                    jssList.add(jsCodeList.orEmpty())
                } catch (t: Exception) {
                    t.printStackTrace()
                    jssList.add(emptyList())
                }
            }
        }
        // For example, [[a.js], [], [b.js, c.js]] becomes [a.js, b.js, c.js].
        return jssList.flatten()
    }

    private fun onEventServiceReady(params: String?) {
        FLog.d(TAG, "onEventServiceReady params=$params")

        // Only the first serviceReady event takes effect, and repeats are ignored. The flag is set
        // before the host and navigation are notified.
        if (!service.isServiceReady) {
            service.isServiceReady = true

            host.notifyServiceReady()

            navigationManager.onServiceReady(getHostComponent(), params)

            // A remote debug session attaches to the engine's component only when this is the
            // WebView engine and the app type is "remoteDebug".
            if (this is ServiceWebViewEngine
                && finAppInfo.appType == "remoteDebug"
            ) {
                RemoteDebugManager.attachWebView((this as ServiceWebViewEngine).getHostComponent())
            }
        } else {
            return
        }
    }

    private fun onEventServiceStart(params: String?) {
        FLog.d(TAG, "onEventServiceStart params=$params")
        navigationManager.onServiceStart(getHostComponent(), params)
    }

    protected fun onGameServiceReady() {
        // Uses the same flag as onEventServiceReady, so whichever ready event comes first sets the
        // flag and any later ready event does nothing.
        if (service.isServiceReady) return

        service.isServiceReady = true
        (activity as FinAppHomeActivity).apply {
            AppContext.get(this).onGameServiceReady()
        }
    }

    private fun onEventGameConfigUpdate(params: String?) {
        // A config update without params is ignored.
        params ?: return
        AppContext.get(activity as FinAppHomeActivity).updateGameConfig(params)
    }

    /**
     * Evaluated once, on the first publish, so later changes to the host's console setup have no
     * effect here.
     */
    private val useStandaloneVConsole by lazy {
        VConsoleSupport.isStandalone(activity, host)
    }

    companion object {
        private const val TAG = "AbsJSEngine"
    }

}
