package com.syvonix.lib.applet.main.host

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonObject
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.api.appletmgmt.FavoriteAppletApi
import com.syvonix.lib.applet.api.appletmgmt.ManageAppletApi
import com.syvonix.lib.applet.api.appletmgmt.NavigationApi
import com.syvonix.lib.applet.api.appletmgmt.ReportModuleHandler
import com.syvonix.lib.applet.api.auth.AuthSettingApi
import com.syvonix.lib.applet.api.device.AccelerometerApi
import com.syvonix.lib.applet.api.device.AccessibilityApi
import com.syvonix.lib.applet.api.device.CompassApi
import com.syvonix.lib.applet.api.file.RequestCacheApi
import com.syvonix.lib.applet.api.file.FileSystemApi
import com.syvonix.lib.applet.api.finstoreconfig.FinstoreConfigApi
import com.syvonix.lib.applet.api.globalvariables.GlobalVariablesApi
import com.syvonix.lib.applet.api.game.FontModule
import com.syvonix.lib.applet.api.game.GameConfigModule
import com.syvonix.lib.applet.api.game.GameKeyboardModule
import com.syvonix.lib.applet.api.media.ImageModule
import com.syvonix.lib.applet.api.media.InnerAudioModule
import com.syvonix.lib.applet.api.media.VideoModule
import com.syvonix.lib.applet.api.memory.MemoryWarningModule
import com.syvonix.lib.applet.api.menu.MenuButtonRectApi
import com.syvonix.lib.applet.api.navigation.RemoteDebugApi
import com.syvonix.lib.applet.api.network.BackgroundFetchApi
import com.syvonix.lib.applet.api.network.DownloadFileApi
import com.syvonix.lib.applet.api.network.LocalIpModule
import com.syvonix.lib.applet.api.network.NetworkRequestModule
import com.syvonix.lib.applet.api.network.TaskAbortApi
import com.syvonix.lib.applet.api.network.UploadFileApi
import com.syvonix.lib.applet.api.location.LocationApi
import com.syvonix.lib.applet.api.nfc.NfcApi
import com.syvonix.lib.applet.api.page.KeyboardApi
import com.syvonix.lib.applet.api.page.PageScrollApi
import com.syvonix.lib.applet.api.page.SyncWebViewUrlApi
import com.syvonix.lib.applet.api.page.TabBarApi
import com.syvonix.lib.applet.api.page.WindowSizeApi
import com.syvonix.lib.applet.api.performance.PerformanceApi
import com.syvonix.lib.applet.visualeffect.VisualEffectApi
import com.syvonix.lib.applet.api.restart.RestartAppApi
import com.syvonix.lib.applet.api.sharemenu.ShareMenuApi
import com.syvonix.lib.applet.api.sms.SmsApi
import com.syvonix.lib.applet.api.storage.StorageApi
import com.syvonix.lib.applet.api.supervise.SuperviseApi
import com.syvonix.lib.applet.api.tcpsocket.TcpSocketModule
import com.syvonix.lib.applet.api.udp.UdpApi
import com.syvonix.lib.applet.api.userkey.LatestUserKeyApi
import com.syvonix.lib.applet.api.websocket.WebSocketApi
import com.syvonix.lib.applet.backgroundfetch.BackgroundFetchInitializer
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.framework.FrameworkUtils
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.lifecycle.LifecycleFragment
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.ipc.RunningAppletManager
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.TaskExecutor
import com.syvonix.lib.applet.main.component.AppAnyComponent
import com.syvonix.lib.applet.main.events.EventHandler
import com.syvonix.lib.applet.main.events.FinAppletApiEvent
import com.syvonix.lib.applet.main.holder.StateHolder
import com.syvonix.lib.applet.main.pagestate.AppletLaunchState
import com.syvonix.lib.applet.main.pagestate2.FailureState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import com.syvonix.lib.applet.page.components.keyboard.IDKeyboard
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.pageview.PageView
import com.syvonix.lib.applet.i.performance.PerformanceManagerImpl
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.media.video.PlayerWindowView
import com.syvonix.lib.applet.media.video.live.LivePusherContext
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.store.api.ApiClientHolder
import com.syvonix.lib.applet.sync.FinAppInfoManager
import java.io.File
import com.syvonix.mop.plugins.client.FinPluginClient
import org.json.JSONObject
import java.util.UUID

/**
 * Runs one applet inside an activity: its configs, its API manager, its service (the JS logic
 * layer), its page stack and the launch states from start to success or failure.
 */
open class Host(
    open val activity: FragmentActivity,
    finAppInfo: FinAppInfo,
    private val keepPage: Boolean,
    private val isPreload: Boolean,
    private val registeredApiNameList: List<String>,
    private val registeredWebApiNameList: List<String>,
    private val iFinAppletFilter: List<String>?,
    private val error: Error?
) {

    /** Applies a page's orientation setting to the activity. */
    interface OrientationHandler {
        fun applyPageOrientation(pageOrientation: String?, appPage: com.syvonix.lib.applet.pageview.AppPage)
    }

    /** The root view of a host, found by R.id.hostContainer; it knows its host. */
    class HostContainer(val host: Host) : FrameLayout(host.activity) {
        init {
            id = R.id.hostContainer
        }
    }

    /** The open pages, bottom first. */
    class PageStack {
        val pages = ArrayList<PageView>()

        fun getTopPage(): PageView? = pages.lastOrNull()

        fun getPage(pageId: Int): PageView? = pages.firstOrNull { it.pageCore.pageId == pageId }

        fun findByWebViewId(viewId: Int): PageView? = pages.firstOrNull { it.webViewId == viewId }
    }

    inner class Managers {
        val performanceManager: IAppletPerformanceManager = PerformanceManagerImpl(this@Host)
        val webViewManager get() = finContext.getWebViewManager()
    }

    /** Decides whether the standalone vConsole takes a service publish for itself: the console logs the service forwards. */
    inner class VConsoleHandler {
        fun handlePublish(event: String?, params: String?, viewIds: String?): Boolean = event == "custom_event_consoleForwardLogs" &&
            vConsoleManager.view.vConsoleWebView?.sendToPageJSBridge(event, params, 0, null) != null
    }

    /** Loading of the applet: done once the launch ends in success or failure. */
    class LoadTask {
        private val waiting = ArrayList<() -> Unit>()

        @Volatile
        private var completed = false

        fun isCompleted(): Boolean = completed

        fun doOnCompleted(action: () -> Unit) {
            if (completed) action() else waiting.add(action)
        }

        fun complete() {
            completed = true
            waiting.toList().forEach { it() }
            waiting.clear()
        }
    }

    /** Told when the loading of an applet started from this info ends. */
    fun interface LoadListener {
        fun onLoaded(finAppInfo: FinAppInfo)
    }

    inner class AppletLoader {
        private val loadTask = LoadTask()

        fun getLoadTask(): LoadTask = loadTask

        /** A listener that brings the new info into the host when the running load ends. */
        fun createListener(finAppInfo: FinAppInfo) = LoadListener { updateFinAppInfo(finAppInfo) }

        /**
         * Fetches the applet's store record, names the store's latest framework for it and
         * downloads its package; answers on the main thread.
         */
        fun load(onLoaded: (FinApplet) -> Unit, onError: (Int, String?) -> Unit) {
            val type = finAppInfo.appType ?: FinAppletType.RELEASE.value
            FinAppInfoManager(activity.application, finAppConfig, finStoreConfig).getAppletInfo(
                finAppInfo.from, false, false, appId, finAppInfo.sequence, type, "", null, { applet ->
                    // An offline web applet runs on no framework: its files lie under version "0.0.0".
                    if (applet.isOfflineWeb) applet.frameworkVersion = FrameworkUtils.getFrameworkVersion(applet, activity, finStoreConfig.storeName)
                    if (applet.frameworkVersion == null) {
                        val framework = try {
                            ApiClientHolder.getAppStoreApi().getLatestFrameworkInfo(
                                gSon.toJson(finStoreConfig), "", applet.groupId.orEmpty(), sdkVer = SDK_VERSION
                            ).execute().body()?.data
                        } catch (e: Exception) {
                            null
                        }
                        applet.frameworkVersion = framework?.version
                        applet.frameworkInfo = framework
                    }
                    stateHolder.downloader.downloadApplet(0, applet, applet.frameworkVersion, object : FinCallback<File> {
                        override fun onSuccess(result: File?) {
                            applet.path = result?.absolutePath
                            applet.numberUsed = (stateHolder.getAppletCache().findApplet(appId, null)?.numberUsed ?: 0) + 1
                            StoreManager.init(activity.application).appletStore.touchAndSave(applet)
                            StoreManager.init(activity.application).usedAppletStore.recordUsage(applet, finAppConfig.userId)
                            activity.runOnUiThread { onLoaded(applet) }
                        }

                        override fun onError(code: Int, error: String?) {
                            activity.runOnUiThread { onError(code, error) }
                        }
                    })
                }, { code, message -> activity.runOnUiThread { onError(code, message) } }
            )
        }
    }

    @get:JvmName("finAppInfo")
    var finAppInfo: FinAppInfo = finAppInfo
        private set

    fun getFinAppInfo(): FinAppInfo = finAppInfo

    @get:JvmName("finAppConfig")
    val finAppConfig: FinAppConfig = FinAppEnv.finAppConfig

    fun getFinAppConfig(): FinAppConfig = finAppConfig

    val finStoreConfig: FinStoreConfig get() = finAppInfo.finStoreConfig

    @get:JvmName("appConfig")
    var appConfig: AppConfig = createAppConfig(finAppInfo)
        private set

    fun getAppConfig(): AppConfig = appConfig

    @get:JvmName("appId")
    val appId: String get() = finAppInfo.appId

    fun getAppId(): String = appId

    @get:JvmName("isComponentHost")
    val isComponent: Boolean get() = this is ComponentHost

    fun isComponent(): Boolean = isComponent

    val sessionId: String = UUID.randomUUID().toString()

    val clientId: String = UUID.randomUUID().toString()

    var isHotStart = false
        private set

    private val lifecycleFragment: LifecycleFragment = activity.supportFragmentManager.let { manager ->
        (manager.findFragmentByTag(LIFECYCLE_FRAGMENT_TAG) as? LifecycleFragment) ?: LifecycleFragment().also {
            manager.beginTransaction().add(it, LIFECYCLE_FRAGMENT_TAG).commit()
        }
    }

    @get:JvmName("lifecycleRegistry")
    val lifecycleRegistry: LifecycleRegistry get() = lifecycleFragment.lifecycleRegistry

    fun getLifecycleRegistry(): LifecycleRegistry = lifecycleRegistry

    @get:JvmName("finContext")
    val finContext: FinContext by lazy { FinContext(this) }

    fun getFinContext(): FinContext = finContext

    val coreContext: TaskExecutor by lazy { TaskExecutor(this) }

    val stateHolder: StateHolder by lazy { StateHolder(this) }

    @get:JvmName("appAnyComponentValue")
    private val appAnyComponent: AppAnyComponent by lazy { AppAnyComponent(this) }

    fun getAppAnyComponent(): AppAnyComponent = appAnyComponent

    private val managers by lazy { Managers() }

    fun managers(): Managers = managers

    val vConsoleManager: VConsoleManager by lazy { VConsoleManager(this) }

    @get:JvmName("vConsoleHandlerValue")
    private val vConsoleHandler by lazy { VConsoleHandler() }

    fun getVConsoleHandler(): VConsoleHandler = vConsoleHandler

    private val pageStack = PageStack()

    fun getPageStack(): PageStack? = pageStack

    @get:JvmName("pageView")
    val pageView: PageView? get() = pageStack.getTopPage()

    fun getPageView(): PageView? = pageView

    /** Shown while the applet loads, over the pages; null for hosts that show none. */
    open val loadingPage: IFinAppletLoadingPage? get() = null

    private val hostView: HostContainer by lazy { HostContainer(this) }

    /** The view holding everything the host shows: pages, service, loading page. */
    open fun getHostView(): View = hostView

    /** The view the pages are laid out in. */
    open fun getContainerView(): View = hostView

    private var started = false

    private var appletLoader = AppletLoader()

    private var loadListener: LoadListener? = null

    fun getAppletLoader(): AppletLoader = appletLoader

    fun setListener(listener: LoadListener) {
        loadListener = listener
    }

    fun isLoading(): Boolean = started && !appletLoader.getLoadTask().isCompleted()

    /** Called by the launch states when the launch ends. */
    fun onLoadFinished() {
        appletLoader.getLoadTask().complete()
        loadListener?.onLoaded(finAppInfo)
        loadListener = null
    }

    fun recordAppletLaunch() {
        stateHolder.reportEvent("applet_launch", upload = true)
    }

    private var keepState = keepPage

    init {
        FinAppEnv.register(this)
        lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onResume() {
                getAppAnyComponent().getApiManager().onResume()
                pageView?.onShow()
            }

            override fun onPause() {
                getAppAnyComponent().getApiManager().onPause()
                pageView?.onHide()
            }

            override fun onDestroy() {
                this@Host.onDestroy()
            }
        })
    }

    private fun createAppConfig(info: FinAppInfo): AppConfig =
        AppConfig(info.finStoreConfig?.storeName.orEmpty(), info.frameworkVersion.orEmpty(), info.appId)

    fun getKeepPage(): Boolean = keepPage

    fun isPreload(): Boolean = isPreload

    fun getIFinAppletFilter(): List<String>? = iFinAppletFilter

    fun getError(): Error? = error

    /** The API manager of the pages' web-view calls, with the host's web extension APIs. */
    val webApisManager: ApiManager by lazy {
        ApiManager(this).also { manager ->
            registerApis(manager)
            FinAppClient.extensionWebApiManager.registeredApis
                .filterKeys { it in registeredWebApiNameList }
                .values.distinct()
                .forEach { manager.register(it) }
        }
    }

    /** Registers the API classes with the API manager; subclasses add their own. */
    open fun registerApis(apiManager: ApiManager) {
        val appState = getAppAnyComponent().getAppState()
        val requestModule = NetworkRequestModule(this)
        val downloadFileApi = DownloadFileApi(this)
        val uploadFileApi = UploadFileApi(this)
        listOf(
            SyncWebViewUrlApi(this, appState), PageScrollApi(this), KeyboardApi(this), TabBarApi(this),
            WindowSizeApi(this), RequestCacheApi(this), NavigationApi(this), ManageAppletApi(this),
            ReportModuleHandler(this), FavoriteAppletApi(this), GlobalVariablesApi(this), TcpSocketModule(this),
            AuthSettingApi(this), RemoteDebugApi(this), SuperviseApi(this), SmsApi(this), BackgroundFetchApi(this),
            LocalIpModule(activity), requestModule, downloadFileApi, uploadFileApi,
            TaskAbortApi(activity, requestModule, downloadFileApi, uploadFileApi),
            InnerAudioModule(this), VideoModule(this), ImageModule(this), UdpApi(this), PerformanceApi(this),
            StorageApi(this), ShareMenuApi(this), WebSocketApi(this), LatestUserKeyApi(this),
            AccessibilityApi(activity), AccelerometerApi(this), CompassApi(this), RestartAppApi(this),
            FinstoreConfigApi(this), MemoryWarningModule(this), NfcApi(this), LocationApi(this)
        ).forEach { apiManager.register(it) }
        apiManager.register(FileSystemApi(this))
        (activity as? FinAppHomeActivity)?.let {
            listOf(FontModule(this), GameConfigModule(it), GameKeyboardModule(it)).forEach { module -> apiManager.register(module) }
        }
        apiManager.register(VisualEffectApi(this))
        (this as? AppHost)?.let { apiManager.register(MenuButtonRectApi(it)) }
        FinPluginClient.pluginManager.getPlugins(this).forEach { apiManager.register(it) }
        FinAppClient.extensionApiManager.registeredApis
            .filterKeys { it in registeredApiNameList }
            .values.distinct()
            .forEach { apiManager.register(it) }
    }

    /** Starts the launch: the start error if there is one, else the applet from its record. */
    open fun start() {
        if (started) return
        started = true
        if (error != null) {
            FailureState(this, error, false).onCreate()
            return
        }
        // An applet started from local packages runs from the files its start unpacked.
        val local = if (finAppInfo.isLocalApplet) finAppInfo.toFinApplet() else stateHolder.getAppletCache().findApplet(appId, finAppInfo.appType)
            ?.takeIf { stateHolder.downloader.getDownloadedApplet(appId, it.appletType) != null }
        if (local != null) {
            AppletLaunchState(this, local, getAppAnyComponent().getAppState()).onCreate()
            return
        }
        appletLoader.load({ AppletLaunchState(this, it, getAppAnyComponent().getAppState()).onCreate() }) { code, message ->
            FailureState(this, Error(code, "", message), false).onCreate()
        }
    }

    /** Starts the launch again after a failure. */
    fun retry() {
        started = false
        appletLoader = AppletLoader()
        loadingPage?.let {
            it.failureLayout.visibility = View.GONE
            it.loadingLayout.visibility = View.VISIBLE
        }
        start()
    }

    fun updateFinAppInfo(finAppInfo: FinAppInfo) {
        this.finAppInfo = finAppInfo
        appConfig = createAppConfig(finAppInfo)
        RunningAppletManager.instance.add(finAppInfo)
    }

    /** Clears the pages of an earlier run, before an applet starts in this host. */
    fun reset() {
        pageStack.pages.forEach { removePage(it) }
        pageStack.pages.clear()
    }

    fun notifyServiceReady() {
        FLog.d(TAG, "notifyServiceReady $appId")
        stateHolder.reportEvent("service_ready", upload = false)
        // The applet's pre-fetch (preFetchUrl of its store record) runs once its service can take the data.
        if (!finAppInfo.preFetchUrl.isNullOrEmpty()) BackgroundFetchInitializer().executeGetPreFetchData(this)
    }

    /**
     * Sends an event to the service's JS bridge (ServiceJSBridge.subscribeHandler) with the web view
     * it concerns (0: none).
     */
    @JvmOverloads
    fun sendToServiceJSBridge(event: String?, data: String?, viewId: Int = 0, callback: ValueCallback<String>? = null) {
        val script = "javascript:ServiceJSBridge.subscribeHandler(${JSONObject.quote(event)},${data ?: "{}"},$viewId)"
        activity.runOnUiThread {
            stateHolder.serviceViewOrNull?.executeJavaScript(script) { callback?.onReceiveValue(it) }
        }
    }

    /** Sends an event to the web-view (HTML) bridge of the page with that web view id. */
    fun sendToWebJSBridge(event: String?, data: String?, viewId: Int) {
        activity.runOnUiThread {
            pageStack.findByWebViewId(viewId)?.pageCore?.htmlWebLayout?.getWebView()
                ?.sendToWebJSBridge(event, data, viewId, null)
        }
    }

    /**
     * Puts a route event (appLaunch, navigateTo...) in the event queue; its handler changes the
     * page stack and tells the service of the route.
     */
    fun publishEvent(event: String, data: String, isKeyEvent: Boolean, callback: ((Boolean) -> Unit)?) {
        val handler = object : EventHandler {
            override fun handle(event: FinAppletApiEvent): EventHandler.Result? = handleRoute(event.name, data)
        }
        activity.runOnUiThread {
            stateHolder.eventQueue.enqueue(FinAppletApiEvent(event, event, isKeyEvent, false, handler), callback)
        }
    }

    private fun handleRoute(event: String, data: String, packagesLoaded: Boolean = false): EventHandler.Result {
        val params = try {
            JSONObject(data)
        } catch (e: Exception) {
            JSONObject()
        }
        val url = params.optString("url").removePrefix("/")
        FLog.d(TAG, "route $event $url")
        // A page of a subpackage opens once its packages are fetched and loaded, as the start page's are.
        if (!packagesLoaded && event in PACKAGE_ROUTES && finContext.packageManager.isSubPackageEnabled()) {
            loadPackages(event, formatPagePath(url)) { handleRoute(event, data, true) }
            return EventHandler.Result.WAIT
        }
        when (event) {
            "appLaunch", "reLaunch", "switchTab" -> {
                reset()
                openPage(url, event)
            }
            "navigateTo" -> {
                pageView?.run { onHide(); pageCore.onPush() }
                openPage(url, event)
            }
            "redirectTo" -> pageView?.redirectTo(url)
            "navigateBack" -> navigateBack(params.optInt("delta", 1))
        }
        if (event != "navigateBack") finContext.packageManager.checkPreDownloadSubpackages(url)
        return EventHandler.Result.HANDLE_NEXT_EVENT
    }

    /** Fetches a page's packages and loads them in the service, then runs the route and lets the queue go on. */
    private fun loadPackages(event: String, path: String, route: () -> Unit) = doAsync {
        finContext.packageManager.getPackages(path, object : FinSimpleCallback<List<Package>>() {
            override fun onSuccess(result: List<Package>) = activity.runOnUiThread {
                stateHolder.serviceView.preloadPackages(result) {
                    activity.runOnUiThread { route(); stateHolder.eventQueue.cancelByKey(event) }
                }
            }

            override fun onError(code: Int, error: String?) = activity.runOnUiThread {
                getAppAnyComponent().getAppState().showError(Error(code, "", error), false)
                stateHolder.eventQueue.cancelByKey(event)
            }
        })
    }

    private fun openPage(url: String, openType: String) {
        val page = createPage(url) ?: return
        page.pageCore.onAppRouteEvent = { core -> onAppRoute(core, core.path) }
        pageStack.pages.add(page)
        (getContainerView() as ViewGroup).addView(
            page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        page.loadUrl(url, openType)
        page.onShow()
    }

    /** Tells the service the page is shown (onAppRoute); the first page ends the launch. */
    private fun onAppRoute(pageCore: PageCore, url: String) {
        val query = JSONObject()
        url.substringAfter("?", "").split("&").filter { it.indexOf("=") > 0 }.forEach {
            query.put(it.substringBefore("="), it.substringAfter("="))
        }
        val data = JSONObject()
            .put("path", formatPagePath(url))
            .put("query", query)
            .put("openType", pageCore.openType)
            .put("webviewId", pageCore.pageId)
        sendToServiceJSBridge("onAppRoute", data.toString(), pageCore.pageId)
        if (pageCore.openType == "appLaunch") {
            stateHolder.eventQueue.onLaunchFinished(if (isHotStart) "hot_start" else "cold_start", "", pageCore.pageId)
        }
    }

    /** Creates the view of a page; hosts that show pages override it. */
    protected open fun createPage(url: String): PageView? = null

    private fun removePage(page: PageView) {
        page.onHide()
        page.onDestroyPage()
        (page.parent as? ViewGroup)?.removeView(page)
    }

    /**
     * Closes the top pages (delta of them), then the new top is told its route; closing the last
     * one, or going back with no page (a failed start), closes the applet.
     */
    fun navigateBack(delta: Int = 1) {
        repeat(delta.coerceAtLeast(1)) {
            val top = pageStack.getTopPage() ?: return close()
            if (pageStack.pages.size == 1) {
                close()
                return
            }
            top.pageCore.onPop()
            pageStack.pages.remove(top)
            removePage(top)
        }
        pageView?.onNavigateBack()
        pageView?.onShow()
    }

    /** Runs the block on the page core of the page with that web view id, if there is one. */
    fun runForWebViewId(viewId: Int, block: (PageCore) -> Unit) {
        pageStack.findByWebViewId(viewId)?.let { block(it.pageCore) }
    }

    fun formatPagePath(path: String?): String = path.orEmpty().substringBefore("?").removeSuffix(".html")

    /** The page a launch event reports. */
    class PageEventInfo(val pagePath: String?)

    /** The page the launch reports: the top page. */
    fun getPageEventInfo(): PageEventInfo = PageEventInfo(pageView?.pagePath)

    /** The JS engine of the service. */
    fun getJSEngine(): Any? = stateHolder.serviceViewOrNull?.jsEngine

    fun serviceManager(): StateHolder = stateHolder

    /** Class names of the host app's own live-player / live-pusher components, by tag. */
    fun getComponentClassNames(): Map<String, String>? = finAppConfig.componentClassNames

    /** Class names of the host app's own native views, by type. */
    fun customNativeViewClasses(): Map<String, String>? = finAppConfig.customNativeViewClasses

    /** The window options of the page on top: its pageOrientation, else the app's. */
    class WindowConfig(val orientation: String?)

    fun getWindowConfig(): WindowConfig = WindowConfig(appConfig.getPageOrientation(pageView?.pagePath))

    @get:JvmName("customKeyboardValue")
    private val customKeyboard by lazy { IDKeyboard(activity) }

    fun getCustomKeyboard(): IDKeyboard = customKeyboard

    /** After a live pusher's picture-in-picture, the player window leaves the screen unless it still shows a player. */
    fun hideWindow(livePusherContext: LivePusherContext?) {
        val window = activity.findViewById<PlayerWindowView>(R.id.fin_applet_player_window) ?: return
        if (!window.isVideoInPip() && !window.isLivePlayerInPip() && !window.isLivePusherInPip() &&
            !PlayerWindowManager.isInFullscreenMode) (window.parent as ViewGroup).removeView(window)
    }

    open fun onHotStart(success: Boolean) {
        isHotStart = true
    }

    fun handleLaunchError(isHotStart: Boolean) {
        FLog.e(TAG, "launch error, hot start: $isHotStart")
    }

    fun onPageError(path: String?) {
        FLog.e(TAG, "page error $path")
    }

    fun updateKeepState(keep: Boolean) {
        keepState = keep
    }

    fun refreshKeepState() {
        FLog.d(TAG, "keep $appId: $keepState")
    }

    /** Calls the main process: in-process here, with the same calls. */
    fun invokeIpc(name: String, block: (MainProcess) -> Unit) {
        FLog.d(TAG, "ipc $name")
        block(MainProcess(this, name))
    }

    fun callMainProcess(name: String, block: MainProcess.() -> Unit) = invokeIpc(name, block)

    open fun restartApplet(appId: String, pagePath: String, query: String) {
        FLog.d(TAG, "restartApplet $appId $pagePath")
        val info = createFinAppInfo(gSon.toJson(finAppInfo), pagePath, query) ?: return
        updateFinAppInfo(info)
        reset()
        publishEvent("reLaunch", JSONObject().put("url", "$pagePath${if (query.isEmpty()) "" else "?$query"}").toString(), true, null)
    }

    /** A copy of the info in json with the start page and query set. */
    fun createFinAppInfo(json: String, pagePath: String, query: String): FinAppInfo? = try {
        gSon.fromJson(json, FinAppInfo::class.java).also {
            it.startParams = FinAppInfo.StartParams(pagePath, query, it.startParams?.scene, it.startParams?.referrerInfo)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        getAppAnyComponent().getApiManager().onActivityResult(requestCode, resultCode, data)
        pageView?.onActivityResult(requestCode, resultCode, data)
    }

    /** Closes the applet's screen. */
    open fun close() {
        activity.finish()
    }

    fun closeApplet() = close()

    /** The host is about to go: tells the main process the applet is no longer running. */
    fun onClosing() {
        invokeIpc("finishRunningApplet") { it.finishRunningApplet(appId) }
    }

    fun onComponentDestroy() {
        onDestroy()
    }

    open fun onDestroy() {
        FinAppEnv.unregister(this)
        reset()
        getAppAnyComponent().getApiManager().onDestroy()
        stateHolder.onDestroy()
    }

    companion object {
        private const val TAG = "Host"
        private const val LIFECYCLE_FRAGMENT_TAG = "lifecycle_host_fragment_tag"
        private const val SDK_VERSION = "2.50.1"
        private val PACKAGE_ROUTES = arrayOf("navigateTo", "redirectTo", "reLaunch")
    }
}
