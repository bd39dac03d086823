package com.syvonix.lib.applet.main.bridge

import android.content.res.Configuration
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.modules.appid.AppIdUtils
import com.syvonix.lib.applet.jsbridge.AbstractJSBridge
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.service.buildHostInfo
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.Size
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import org.json.JSONException

internal class GameWebViewContainer(
    activity: FinAppHomeActivity,
    private val appHost: AppHost,
    private val apisManager: ApisManager
) : BaseHomeBridge(activity) {

    /**
     * Created on first access through the app context's WebView manager, so any member that
     * touches it creates it, including isWebViewAttached.
     */
    val webView: FinPageWebView by lazy {
        appHost.appContext.webViewManager.createWebView(appHost.finAppInfo)
    }

    /**
     * The WebView is added to this container only as the last step of loadGameFrame.
     */
    override val container: ViewGroup = FrameLayout(activity)

    /**
     * Async calls pass this bridge to ApisManager, so their results come back through sendMessage.
     */
    private val jsBridge = object : AbstractJSBridge() {
        override fun getBridgeTag(): String {
            return "WebViewContainer"
        }

        @Throws(InterruptedException::class, JSONException::class)
        override fun invokeSync(api: String?, params: String?): String? {
            return apisManager.invokeSync(Event(api, params))
        }

        override fun invoke(api: String?, params: String?, callbackId: String) {
            apisManager.invoke(Event(api, params, callbackId), this)
        }

        override fun sendMessage(webViewId: String?, msg: String?) {
            // webViewId and msg are pasted into the script as-is, so msg must already be a valid
            // JavaScript expression, such as a JSON string.
            webView.executeJavaScript("javascript:ServiceJSBridge.invokeCallbackHandler($webViewId,$msg)")
        }

        override fun publish(event: String?, params: String?, viewIds: String?) {
            // Only the service-ready event has an effect. The config-update event and any other
            // name are ignored, and viewIds is not read.
            when (event) {
                "custom_event_gameConfigUpdate" -> {
                }

                "custom_event_gameServiceReady" -> {
                    controller.onServiceReady()
                }
            }
        }
    }

    /**
     * Registered in loadGameFrame, so the WebView follows the host lifecycle only after the frame
     * has started loading.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {

        override fun onResume() {
            webView.onResume()
        }

        override fun onPause() {
            webView.onPause()
        }

        override fun onDestroy() {
            webView.destroy()
            super.onDestroy()
        }
    }

    override fun isWebViewAttached(): Boolean {
        // loadGameFrame uses this check to return early on a second call. It is true only after
        // the view has been added.
        return container.indexOfChild(webView) >= 0
    }

    private fun setupWebView() {
        webView.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            setScrollBarEnabled(false, false)
            settings.setAllowFileAccessFromFileURLs(true)
            settings.setAllowUniversalAccessFromFileURLs(true)
            settings.javaScriptEnabled = true
            setJSBridge(appHost, jsBridge)
            webViewClient = object : WebViewClient() {

                override fun onPageFinished(webView: IWebView, url: String?) {
                    super.onPageFinished(webView, url)
                    // Each finished page load tells the controller that the frame is ready.
                    controller.onGameFrameReady(null, false)
                }

                // Returns null when the path is missing, is not a regular file, or cannot be
                // opened. The response owns the opened stream, and the no-store header makes each
                // load read the file again.
                private fun getResource(file: File): WebResourceResponse? {
                    if (file.exists() && file.isFile) {
                        try {
                            val mimeType = FileUtils2.getMimeType(file.absolutePath)
                            val response = WebResourceResponse(mimeType, "UTF-8", FileInputStream(file))
                            val headers = hashMapOf<String, String>()
                            headers["Access-Control-Allow-Origin"] = "*"
                            headers["Access-Control-Allow-Headers"] = "Content-Type"
                            headers["Cache-Control"] = "no-store, no-cache"
                            response.responseHeaders = headers
                            return response
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }
                    } else {
                        FLog.e("WebViewContainer", "file is not exists:${file.absolutePath}")
                    }
                    return null
                }

                override fun shouldInterceptRequest(webView: IWebView, url: String?): WebResourceResponse? {
                    FinFileResourceUtil.getFinFileResource(appHost, url)?.let {
                        return it
                    }
                    val appConfig = appHost.appConfig
                    if (url != null && url.startsWith("finfile://")) {
                        val file = appConfig.getLocalFileAbsolutePath(activity, url)
                        return getResource(File(file))
                    }
                    if (url != null) {
                        val absoluteFrameworkDir = appConfig.getFrameworkDir(activity).absolutePath
                        val absoluteAppRootDir = appConfig.getMiniAppSourcePath(activity)
                        val isStreamLoadEnabled = FileUtils.isStreamLoadEnabled(appHost.finAppInfo, activity)
                        // A match here is a plain prefix test on the absolute path, for example
                        // framework/script/x.js under the framework directory. Once it matches,
                        // the request never reaches the app-root check below.
                        if (url.startsWith(absoluteFrameworkDir) && isStreamLoadEnabled) {
                            val streamFile = appConfig.getStreamLoadFrameworkFile(activity)
                            // An empty or missing stream-load file falls back to default handling
                            // rather than serving nothing.
                            return if (streamFile.exists() && streamFile.length() > 0) {
                                FileUtils.getStreamLoadFrameworkResource(activity, url, appConfig)
                            } else {
                                super.shouldInterceptRequest(webView, url)
                            }
                        }
                        // Only game apps have their source files loaded through FileUtils. Other
                        // apps fall through to default handling.
                        if (url.startsWith(absoluteAppRootDir) && AppIdUtils.isGameApp(appHost.getAppId())) {
                            return FileUtils.loadMiniAppResource(appHost, url, appConfig)
                        }
                        super.shouldInterceptRequest(webView, url)
                    }
                    return super.shouldInterceptRequest(webView, url)
                }
            }
        }
    }

    /**
     * Game apps first have game.js copied into the game directory. The script tag points at the
     * file's absolute path, and the controller is told only when that file exists.
     */
    private fun injectGameJs() {
        if (AppIdUtils.isGameApp(appHost.getAppId())) {
            FileUtils.copyToGameDir(appHost, "game.js")
        }
        val gameJsFile = appHost.appConfig.getGameJsFile(activity)
        if (gameJsFile.exists()) {
            val script =
                "javascript:window.injectHtml(document.body,{content:'<script charset=\"utf-8\" src=\"${gameJsFile.absolutePath}\"></script>'})"
            webView.executeJavaScript(script)
            controller.onGameJsInjected()
        } else {
            FLog.d("WebViewContainer", "injectGameJsWithHtml onSuccess gameJsFile not found")
        }
    }

    /**
     * Returns false when game.json is missing, fails to parse, or is rejected by the controller.
     * startGame then injects game.js without waiting for layout.
     */
    private fun loadGameConfig(): Boolean {
        if (AppIdUtils.isGameApp(appHost.getAppId())) {
            FileUtils.copyToGameDir(appHost, "game.json")
        }
        val gameJsonFile = appHost.appConfig.getGameJsonFile(activity)
        if (gameJsonFile.exists()) {
            val gameJson = gameJsonFile.readText()
            val gameConfig = try {
                // Catching Throwable also covers malformed JSON and a null result failing the
                // cast.
                gSon.fromJson(gameJson, GameConfig::class.java) as GameConfig
            } catch (e: Throwable) {
                e.printStackTrace()
                return false
            }
            return controller.startWithGameConfig(gameConfig)
        }
        return false
    }

    override fun loadGameFrame() {
        if (isWebViewAttached()) {
            return
        }
        setupWebView()
        appHost.lifecycleRegistry.addObserver(lifecycleObserver)
        val appConfig = appHost.appConfig
        val baseUrl = appConfig.getMiniAppSourcePath(activity)
        // The framework's game-frame.html is preferred. The copy in the framework directory is
        // read only when no bytes come back.
        val gameHtmlBytes = FileUtils.readFrameworkFile(activity, appHost.finAppInfo, "script/game-frame.html")
        val gameHtml: String =
            gameHtmlBytes?.let { String(it) } ?: appConfig.getFrameworkGameFrameHtml(activity).readText()
        // The trailing separator makes relative URLs in the HTML resolve inside the source
        // directory instead of beside it.
        val miniAppSourceDirPath = FileUtils2.getAbsoluteDir(baseUrl) + File.separator
        val hostInfo = buildHostInfo(appHost)
        // extraData is parsed and written back out as JSON, so text that is not a JSON object
        // throws here before anything is loaded.
        val extraData = appHost.finAppInfo.extraData?.let { org.json.JSONObject(it).toString() }
        val html = webView.injectScripts(gameHtml, extraData, hostInfo, null)
        webView.loadDataWithBaseURL(miniAppSourceDirPath, html, "text/html", "UTF-8", null)
        // Added after loading starts, so isWebViewAttached stays false if any earlier step throws,
        // and a later call will retry.
        container.addView(webView)
    }

    override fun startGame() {
        if (loadGameConfig()) {
            // The size in dp is captured now so that ScreenSizeListener can detect a rotation or
            // resize later.
            val screenSize = activity.resources.configuration.run {
                Size(screenWidthDp, screenHeightDp)
            }
            // game.js is injected once the layout has settled or the screen size changed
            val listener = ScreenSizeListener(this, screenSize)
            container.addOnLayoutChangeListener(listener)
            // This 200 ms fallback injects game.js even if no layout change ever arrives.
            MainThreadHandler.getHandler().postDelayed(listener.resizeTask, 200L)
        } else {
            injectGameJs()
        }
    }

    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
        webView.executeJavaScript(script, callback)
    }

    /**
     * onGet is called with null when the app has no avatar URL or the image fails to load.
     */
    override fun loadAvatar(saveToFile: Boolean, onGet: (Bitmap?) -> Unit) {
        val avatarUrl = appHost.finAppInfo.appAvatar
        if (!avatarUrl.isNullOrEmpty()) {
            ImageLoader.get(activity).load(avatarUrl, AvatarBitmapCallback(onGet))
        } else {
            onGet(null)
        }
    }

    /**
     * On each layout change, the current size is compared with the captured size. A change injects
     * at once; the same size restarts a 100 ms timer. For example, layouts at 0, 50 and 120 ms
     * with no size change inject at 220 ms.
     */
    private class ScreenSizeListener(val owner: GameWebViewContainer, private val size: Size) :
        View.OnLayoutChangeListener {

        val resizeTask = ResizeRunnable(this)

        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            val newScreenSize = owner.activity.resources.configuration.run {
                Size(screenWidthDp, screenHeightDp)
            }
            if (newScreenSize != size) {
                // Removing both the listener and the pending task ensures that this path injects
                // game.js only once.
                owner.container.removeOnLayoutChangeListener(this)
                MainThreadHandler.getHandler().removeCallbacks(resizeTask)
                owner.injectGameJs()
            } else {
                MainThreadHandler.getHandler().removeCallbacks(resizeTask)
                MainThreadHandler.getHandler().postDelayed(resizeTask, 100)
            }
        }

        /**
         * Fires when layouts have been quiet long enough. It removes the listener so that later
         * layouts do not reschedule injection.
         */
        class ResizeRunnable(private val listener: ScreenSizeListener) : Runnable {
            override fun run() {
                listener.owner.injectGameJs()
                listener.owner.container.removeOnLayoutChangeListener(listener)
            }
        }
    }

    /**
     * Turns the loader's success and failure callbacks into a single call with a Bitmap or null.
     */
    class AvatarBitmapCallback(private val onGet: (Bitmap?) -> Unit) : BitmapCallback {
        override fun onLoadSuccess(result: Bitmap) {
            onGet(result)
        }

        override fun onLoadFailure() {
            onGet(null)
        }

    }

    companion object DefaultHolder
}
