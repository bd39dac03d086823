package com.syvonix.lib.applet.testing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.download.FrameworkLoader
import com.syvonix.lib.applet.ipc.AppletLauncher
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import storeserver.AppletStoreServer
import java.io.File
import java.nio.file.Files

/**
 * Runs an applet of the store stand-in's sample in FinAppHomeActivity, started the way the SDK
 * starts it once the SDK key has passed, and plays the part of the applet's service script on the
 * bridge (the web views run no script under Robolectric).
 */
class AppletRuntime(
    var appId: String = "demo",
    /** Sets up the SDK's config before init; by default the X5 core is off and pages use the platform WebView. */
    private val configure: FinAppConfig.(AppletRuntime) -> Unit = { isDisableTbs = true }
) : ExternalResource() {

    val dataDir: File = Files.createTempDirectory("store").toFile()
    private lateinit var server: AppletStoreServer
    lateinit var apiServer: String
    lateinit var controller: ActivityController<FinAppHomeActivity>
    private var callbackId = 0

    val activity: FinAppHomeActivity get() = controller.get()
    val host: AppHost get() = activity.getAppHost()!!
    val serviceWebView: WebView get() = findWebView(host.stateHolder.serviceViewOrNull!!)!!
    val bridge: JSBridgeInterface
        get() = shadowOf(serviceWebView).getJavascriptInterface(JS_INTERFACE) as JSBridgeInterface

    override fun before() {
        StoreManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        File(SAMPLE).copyRecursively(dataDir)
        RecordingWebView.scripts.clear()
        server = AppletStoreServer(dataDir, 0)
        apiServer = "http://127.0.0.1:${server.start()}"
        val store = FinStoreConfig("host-sdk-key", "host-sdk-secret", apiServer, apiServer, "/api/v1/mop/", "", "MD5")
        FinAppClient.init(RuntimeEnvironment.getApplication(), FinAppConfig().apply {
            sdkKey = store.sdkKey
            sdkSecret = store.sdkSecret
            apiPrefix = store.apiPrefix
            finStoreConfigs = listOf(store)
            configure(this@AppletRuntime)
        })
    }

    override fun after() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.stop()
    }

    /** Starts the applet (or the one requested) past the key check; with ready, its service reports ready and the first page opens. */
    fun launch(ready: Boolean = true, request: RemoteFinAppletRequest = RemoteFinAppletRequest(apiServer, appId)): AppletRuntime {
        val application = RuntimeEnvironment.getApplication()
        FinAppClient.finAppManager.dispatchToRemote(false, application, request)
        return open(ready)
    }

    /**
     * Starts the applet from local packages (the sample's framework and the applet's package, zipped)
     * with its API white list, as FinAppManager's local start does once its package-signature check has passed.
     */
    fun launchLocal(whiteList: List<String>?): AppletRuntime {
        val application = RuntimeEnvironment.getApplication()
        fun zip(dir: File) = File(dataDir, "${dir.name}.local.zip")
            .also { ZipFile(it).addFolder(dir, ZipParameters().apply { isIncludeRootFolder = false }) }.path
        val framework = zip(File(dataDir, "framework/1.0.0"))
        val applet = zip(File(dataDir, "applets/$appId/package"))
        val info = LocalFinAppletRequest(apiServer, appId, "1.0.0", framework, null).toFinAppInfo().apply {
            appType = "release"
            finStoreConfig = FinStoreConfig("host-sdk-key", "host-sdk-secret", "localApplets", "localApplets", "/api/v1/mop/", "", "MD5")
        }
        FinAppClient.extensionApiManager.setLocalAppletApiWhiteList(appId, whiteList)
        var started = false
        FrameworkLoader.loadLocalFramework(application, framework, object : FrameworkLoader.Callback {
            override fun onSuccess() = FrameworkLoader.loadLocalApplet(application, applet, framework, info, appId, null, null, {
                AppletLauncher.instance.startApplet(application, info, null, null, false, false, false, null)
                started = true
            }) { code, _ -> error("local applet: $code") }

            override fun onFailure(errorCode: Int, messageRes: Int) = error("local framework: $errorCode")
        })
        waitUntil { started }
        return open(true)
    }

    private fun open(ready: Boolean): AppletRuntime {
        val application = RuntimeEnvironment.getApplication()
        controller = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(application).nextStartedActivity).setup()
        if (ready) {
            waitUntil { host.stateHolder.serviceViewOrNull?.let { findWebView(it) } != null }
            publish("custom_event_serviceReady", APP_CONFIG)
            waitUntil { host.pageView != null }
            pageLoaded()
        }
        return this
    }

    /** The page's web view has loaded its frame, as the browser would tell. */
    fun pageLoaded() {
        val page = findWebView(host.pageView!!)!!
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        idle()
    }

    fun publish(event: String, params: String = "{}") {
        bridge.publishHandler(event, params, "[]")
        idle()
    }

    /** Calls an API from the service script and answers its result, sync or async. */
    fun invoke(event: String, params: String = "{}", timeoutMillis: Long = 10_000): JSONObject {
        val id = ++callbackId
        val sync = bridge.invokeHandler(event, params, id)
        if (!sync.isNullOrEmpty()) return JSONObject(sync)
        val prefix = "ServiceJSBridge.invokeCallbackHandler($id,"
        var answer: String? = null
        waitUntil(timeoutMillis) {
            answer = RecordingWebView.scripts.firstOrNull { it.contains(prefix) }
            answer != null
        }
        return JSONObject(answer!!.substringAfter(prefix).substringBeforeLast(")"))
    }

    /** Calls an API from the page's script, on the page's own bridge, and answers its callback. */
    fun pageInvoke(event: String, params: String): JSONObject {
        val page = findWebView(host.pageView!!)!!
        val id = ++callbackId
        (shadowOf(page).getJavascriptInterface(JS_INTERFACE) as JSBridgeInterface).invokeHandler(event, params, id)
        val prefix = "PageJSBridge.invokeCallbackHandler($id,"
        var answer: String? = null
        waitUntil { answer = RecordingWebView.scripts.firstOrNull { it.contains(prefix) }; answer != null }
        return JSONObject(answer!!.substringAfter(prefix).substringBeforeLast(")"))
    }

    /** The events sent to the service script (subscribeHandler), by name, with their data. */
    fun serviceEvents(name: String): List<String> = RecordingWebView.scripts
        .filter { it.contains("ServiceJSBridge.subscribeHandler(\"$name\",") }
        .map { it.substringAfter("ServiceJSBridge.subscribeHandler(\"$name\",").substringBeforeLast(",") }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    companion object {
        const val SAMPLE = "stubs/storeserver/sample"
        const val JS_INTERFACE = "FinChatJSCore"
        /** What the sample's app-service.js publishes with serviceReady. */
        const val APP_CONFIG =
            """{"pages":["pages/index/index","pages/detail/detail"],"window":{"navigationBarTitleText":"Demo"}}"""

        fun findWebView(view: View): WebView? {
            if (view is WebView) return view
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) findWebView(view.getChildAt(i))?.let { return it }
            }
            return null
        }
    }
}
