/*
 * Builds one applet page's FrameLayout: the page web view inside a pull-down-refresh layout, the
 * error view and toast, and, created on first use, each native layer the page's script asks for.
 * openPage loads page-frame.html once, and when the load finishes without a recorded error it
 * dispatches the pending route through onAppRouteEvent. Script calls come in through pageBridge.
 * invokeEvent handles the HTML web view and camera events itself, tells the listener of the
 * page-layer events, tries the native components, and otherwise hands the call to the API manager.
 * Answers return through invokeCallback and events through sendEvent, and neither sends anything
 * after onDestroy.
 */
package com.syvonix.lib.applet.pageview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.cover.AutoHideFrameLayout
import com.syvonix.lib.applet.cover.CoversManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.nativeview.NativeViewManager
import com.syvonix.lib.applet.page.components.canvas.CanvasLayout
import com.syvonix.lib.applet.page.components.canvas.CanvasManager
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.picker.PickerHelper
import android.util.Base64
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import org.json.JSONArray
import com.syvonix.lib.applet.camera.container.CameraCommander
import com.syvonix.lib.applet.camera.container.CameraContainer
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.embedded.EmbeddedWidgetManager
import com.syvonix.lib.applet.input.editor.TextEditorLayout
import com.syvonix.lib.applet.input.editor.TextEditorManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.AbstractJSBridge
import com.syvonix.lib.applet.keyboard.KeyboardAccessoryHandler
import com.syvonix.lib.applet.keyboard.KeyboardAccessoryLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.livecontainer.LivePlayerContainer
import com.syvonix.lib.applet.media.video.livecontainer.LivePusherContainer
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.listener.sendVideoEvents
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.mapview.NativeMapView
import com.syvonix.lib.applet.webrtc.WebRTCContainerView
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.embed.xcomponent.HandlerRegistry
import com.syvonix.lib.applet.page.view.refreshlayout.DefaultRefreshHeader
import com.syvonix.lib.applet.page.view.refreshlayout.FinRefreshLayout
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebLayout
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.utils.keyboard.ListenerRegistry
import com.syvonix.lib.applet.utils.keyboard.RulerOrientationProvider
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient
import com.syvonix.lib.applet.widget.ToastView
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * The core of one applet page: the page's web view (in a pull-down-refresh layout), the HTML
 * layer of a <web-view> page, the error view, the toast and the native component layers. It loads
 * the page frame, carries the page's bridge calls to the API manager and sends callbacks and
 * events back to the page's JS.
 */
@SuppressLint("ViewConstructor")
class PageCore(
    val host: Host,
    val page: PageView,
    private val webApisManager: WebApisManager
) : FrameLayout(host.activity) {

    /**
     * Told of the page's own events (insertHTMLWebView, enablePullDownRefresh...).
     */
    interface Listener {
        /**
         * Gets the HTML web view events and the pull-down refresh toggles, with the calling web
         * view's id as the instance id. The HTML events have already been handled here when it is
         * called.
         */
        fun onPageEvent(pageCore: PageCore, event: String?, paramsString: String?, pageWebViewInstanceId: String?)

        /**
         * Gets every event the page publishes, before it goes to the service, with this page's id.
         */
        fun onPageEventNotify(pageCore: PageCore, event: String?, paramsString: String?, pageWebViewInstanceId: String?)
    }

    val activity: Activity get() = host.activity

    private val appConfig: AppConfig get() = host.appConfig

    /**
     * Numbers start at 1 and are unique among the PageCores of the process. The number keys the
     * page's video players and player contexts.
     */
    val pageCoreId: Int = ID_GENERATOR.incrementAndGet()

    val pageWebView: PageWebView = PageWebView(host)

    /**
     * The page web view's view id, which addresses this page in the events sent to the page and to
     * the service.
     */
    val pageId: Int get() = pageWebView.viewId

    val path: String get() = page.pagePath

    /**
     * A pull gesture tells the page's script onPullDownRefresh. The layout starts disabled in
     * init, and openPage enables it per page from the app config.
     */
    val finRefreshLayout: FinRefreshLayout = FinRefreshLayout(context).apply {
        header = DefaultRefreshHeader(context)
        setContentView(pageWebView)
        onRefreshListener = { sendEvent("onPullDownRefresh", "{}") }
    }

    /**
     * Created on the first HTML web view call or read, and added on top of the children that exist
     * at that moment. It stays hidden until showHtmlWebView.
     */
    val htmlWebLayout: FinHTMLWebLayout by lazy {
        FinHTMLWebLayout(host, webApisManager, this, null, null).also {
            it.visibility = View.GONE
            addView(it, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
    }

    val errorView: PageErrorView = PageErrorView(context).apply { visibility = View.GONE }

    val toastView: ToastView = ToastView(context, host.appConfig)

    /**
     * The editor layout is added at the top of the child stack when the manager is first used,
     * which may be from onDestroy or currentInputId.
     */
    val textEditorManager: TextEditorManager by lazy {
        val layout = TextEditorLayout(this)
        addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        TextEditorManager(activity, this, layout)
    }

    val embeddedManager: EmbeddedWidgetManager by lazy { EmbeddedWidgetManager(this) }

    /** The page's canvases, covers and native views, over the page web view. */
    val canvasLayout: CanvasLayout by lazy { CanvasLayout(context).also { it.initWith(this); addLayer(it) } }

    /**
     * Creating the manager inserts two auto-hide layers below the toast and then the keyboard
     * accessory layer, which covers may use as a parent.
     */
    internal val coversManager: CoversManager by lazy {
        CoversManager(host, this, AutoHideFrameLayout(context).also { addLayer(it) }, AutoHideFrameLayout(context).also { addLayer(it) }, listOf(keyboardAccessoryLayout))
    }

    /** The page's keyboard accessories (insert/update/removeKeyboardAccessory); covers find them as parents. */
    val keyboardAccessoryLayout: KeyboardAccessoryLayout by lazy { KeyboardAccessoryLayout(context).also { it.visibility = View.GONE; addLayer(it) } }

    val keyboardAccessoryHandler: KeyboardAccessoryHandler by lazy { KeyboardAccessoryHandler(this, keyboardAccessoryLayout) }

    val nativeViewManager: NativeViewManager by lazy { NativeViewManager(context, this, FrameLayout(context).also { addLayer(it) }) }

    /** The page's videos (insertVideoPlayer); hidden, as they show on their same-layer widgets' surfaces. */
    internal val videoPlayerContainer: VideoPlayerContainer by lazy {
        // Creating this inserts the container below the toast and keeps it hidden.
        VideoPlayerContainer(context, pageCoreId).also { it.visibility = View.GONE; addLayer(it) }
    }

    /** The page's native maps, drawn by the host's map handler. */
    internal val nativeMapView: NativeMapView by lazy { NativeMapView(activity as FragmentActivity, this).also { addLayer(it) } }

    /** The page's WebRTC video surfaces. */
    val webRTCContainerView: WebRTCContainerView by lazy { WebRTCContainerView(activity as FragmentActivity, this).also { addLayer(it) } }

    /**
     * Each layer goes directly below the toast, so a later layer covers earlier ones while the
     * toast stays topmost. The order depends on which property is read first.
     */
    private fun addLayer(view: View) = addView(view, indexOfChild(toastView), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    internal val livePlayerContainer: LivePlayerContainer by lazy {
        LivePlayerContainer(host).also {
            // Unlike addLayer, this adds the container at the top of the stack, above the toast.
            // onShow and onHide read it, which creates it.
            addView(it, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            it.attachPageCore(this, appConfig)
        }
    }

    internal val livePusherContainer: LivePusherContainer by lazy {
        LivePusherContainer(host).also {
            addView(it, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            it.bindPageCore(this, appConfig)
        }
    }

    /** Answers the page's camera calls and runs its camera context commands. */
    val cameraCommander: CameraCommander by lazy { CameraCommander(this) }

    /** The cameras the page inserts (insertCamera, updateCamera, removeCamera). */
    internal val cameraContainer: CameraContainer by lazy {
        CameraContainer(context).also {
            addView(it, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            it.attach(this, appConfig)
        }
    }

    /**
     * Only when the host app names an x-component handler class.
     */
    val appletXComponentManager: HandlerRegistry? =
        if (host.finAppConfig.appletXComponentHandlerClass.isNullOrEmpty()) null else HandlerRegistry()

    /**
     * Null when the host names no handler class. Otherwise the layout is placed inside the web
     * view's inner view rather than among this core's layers.
     */
    val xComponentContainer: ViewGroup? by lazy {
        appletXComponentManager?.let {
            FrameLayout(context).also { layout ->
                pageWebView.addToInnerView(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            }
        }
    }

    /**
     * Created by the first onShow, onHide or getKeyboardHeightProvider call.
     */
    private val keyboardHeightProvider by lazy { RulerOrientationProvider(activity) }

    /**
     * The set keeps registration order, and registering the same listener twice gives one call.
     */
    private val displayListeners = LinkedHashSet<PageDisplayListener>()

    var listener: Listener? = null

    /**
     * Told to send the route event for this page; it reads openType, path and pageId.
     */
    var onAppRouteEvent: ((PageCore) -> Unit)? = null

    /**
     * Stays "appLaunch" until openPage sets it. It is passed to display listeners and read by the
     * route event.
     */
    var openType: String = "appLaunch"

    var showForwardMenuByAppletApi: Boolean = false

    /**
     * Read by AppPage to hide the bars and go full screen while an embedded video fills the
     * screen.
     */
    var videoEmbeddedFullScreen: Boolean = false

    /**
     * The message of the last failure to load the page frame; null when it loaded.
     */
    var error: String? = null
        /**
         * Cleared when a load starts and set by the web view client's error callback.
         * onPageFrameLoaded treats a non-null value as a failed load.
         */
        private set

    /**
     * An empty string means no HTML web view. isWebViewPage and isHtmlActive test it.
     */
    var htmlWebViewUrl: String = ""
        private set

    /**
     * Reading this creates the text editor manager if it does not exist yet.
     */
    val currentInputId: Long get() = textEditorManager.getFocusedInputId()

    /**
     * loading means a frame load is under way, and loaded means one finished without error. ready
     * means the page published DOMContentLoaded, and shown holds between onShow and onHide.
     * routePending means openPage came before the frame had loaded.
     */
    private var loading = false
    private var loaded = false
    private var ready = false
    private var shown = false
    private var destroyed = false
    private var routePending = false

    /**
     * pageBridge is the script's entry point: invokeSync goes straight to the API manager, invoke
     * goes through invokeEvent, and publish goes through onPagePublish.
     */
    private val pageBridge = object : AbstractJSBridge() {
        override fun getBridgeTag(): String = "PageCore@$pageCoreId"

        override fun invokeSync(event: String?, params: String?): String? {
            return webApisManager.invokeSync(Event(event, params))
        }

        override fun invoke(event: String?, params: String?, callbackId: String) {
            invokeEvent(pageWebView, event, params, callbackId)
        }

        // The event argument is passed on as the callback id.
        override fun sendMessage(event: String?, params: String?) {
            invokeCallback(event, params)
        }

        override fun publish(event: String?, params: String?, viewIds: String?) {
            onPagePublish(event, params)
        }
    }

    init {
        // The toast is added last so it is drawn above the others. addLayer later inserts the
        // native layers just below it.
        addView(finRefreshLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(errorView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(toastView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        pageWebView.setJSBridge(host, pageBridge)
        // onPageFinished runs after a failed load too, so onReceivedError records the error first
        // and onPageFrameLoaded checks it.
        pageWebView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(webView: IWebView, url: String?) {
                onPageFrameLoaded()
            }

            override fun onReceivedError(webView: IWebView, errorCode: Int, description: String?, failingUrl: String?) {
                error = description ?: "error $errorCode"
                FLog.e(TAG, "page@$pageId load error $errorCode $description $failingUrl")
            }
        })
        // Disabled until openPage reads the page's pull-down setting.
        finRefreshLayout.isEnabled = false
    }

    /**
     * Loads the page frame on the first open, then tells the service the page's route.
     */
    fun openPage(openType: String) {
        this.openType = openType
        // The setting is re-read on every openPage, including a second open of a loaded page.
        finRefreshLayout.isEnabled = appConfig.isEnablePullDownRefresh(path)
        // A loaded frame only needs the route sent again.
        if (loaded) {
            dispatchRoute()
            return
        }
        routePending = true
        // Another openPage while a load is running starts nothing. The route is sent once when the
        // load ends, because routePending is a flag and not a count.
        if (!loading) {
            loadPageFrame()
        }
    }

    private fun loadPageFrame() {
        loading = true
        // Cleared so that a retry after a failed load can succeed.
        error = null
        val sourceDir = appConfig.getMiniAppSourcePath(context)
        val pageFrame = File(sourceDir, PAGE_FRAME_HTML)
        // The applet's own page-frame.html wins, and the framework directory's copy is used only
        // when the applet has none.
        val frame = if (pageFrame.exists()) pageFrame else File(appConfig.getFrameworkDir(context), PAGE_FRAME_HTML)
        FLog.d(TAG, "page@$pageId load ${frame.absolutePath} for $path")
        pageWebView.loadUrl("file://" + frame.absolutePath)
    }

    private fun onPageFrameLoaded() {
        // Cleared even on failure, so the next openPage starts a new load while routePending stays
        // set.
        loading = false
        if (error != null) {
            return
        }
        loaded = true
        // The same-layer widgets register with the web view now, and the frame learns which it has.
        embeddedManager
        // The script global is set only when the embedded manager reports a value.
        EmbeddedWidgetManager.getHoleRenderOrTongcengValue(pageWebView)?.let {
            pageWebView.executeJavaScript("window.isSupportFinclipTongceng = $it;")
        }
        if (routePending) {
            dispatchRoute()
        }
    }

    private fun dispatchRoute() {
        // Cleared before the handler runs, so a later frame load does not send the same route
        // again.
        routePending = false
        onAppRouteEvent?.invoke(this)
    }

    private fun onPagePublish(event: String?, params: String?) {
        if (event == EVENT_DOM_READY) {
            ready = true
        }
        // The listener hears the event first, then the service gets it with this page's id.
        listener?.onPageEventNotify(this, event, params, pageId.toString())
        host.sendToServiceJSBridge(event, params, pageId)
    }

    /**
     * A page API call, from the page's script or from a native component on its behalf. The
     * page-layer events are handled here; the others go to the API manager.
     */
    fun invokeEvent(webView: IWebView, event: String?, params: String?, callbackId: String?) {
        // The HTML web view events are handled here and then also go to the listener below. The
        // camera events return early, so neither the listener nor the API manager sees them.
        when (event) {
            EVENT_INSERT_HTML_WEB_VIEW, EVENT_UPDATE_HTML_WEB_VIEW -> showHtmlWebView(params)
            EVENT_REMOVE_HTML_WEB_VIEW -> removeHtmlWebView()
            EVENT_INSERT_CAMERA -> return cameraContainer.openCamera(params, callbackId)
            EVENT_UPDATE_CAMERA -> return cameraContainer.updateCamera(params, callbackId)
            // With no params or no webviewId, id 0 is removed. The answer is "removeCamera:ok" or
            // "removeCamera:fail".
            EVENT_REMOVE_CAMERA -> return cameraCommander.sendResult(callbackId, if (cameraContainer.removeCamera(
                JSONObject(params ?: "{}").optInt("webviewId"))) "removeCamera:ok" else "removeCamera:fail")
        }
        // The pull-down refresh toggles are not handled here and reach only the listener. Anything
        // unknown to the components falls through to the API manager with pageBridge as the bridge
        // that answers.
        when (event) {
            EVENT_INSERT_HTML_WEB_VIEW, EVENT_UPDATE_HTML_WEB_VIEW, EVENT_REMOVE_HTML_WEB_VIEW,
            EVENT_ENABLE_PULL_DOWN_REFRESH, EVENT_DISABLE_PULL_DOWN_REFRESH ->
                listener?.onPageEvent(this, event, params, webView.viewId.toString())

            else -> if (!invokeComponent(event, params, callbackId)) webApisManager.invoke(Event(event, params, callbackId), pageBridge)
        }
    }

    /** The page's calls to its native components; false for the others. */
    private fun invokeComponent(event: String?, params: String?, id: String?): Boolean {
        // Null or unparsable params give an empty object, so the opt reads below return their
        // defaults.
        val json = runCatching { JSONObject(params ?: "{}") }.getOrDefault(JSONObject())
        when (event) {
            "insertCanvas" -> canvasLayout.insertCanvas(params, id)
            "updateCanvas" -> canvasLayout.updateCanvas(params, id)
            "removeCanvas" -> canvasLayout.removeCanvas(params, id)
            "drawCanvas", "canvasGetImageData", "canvasPutImageData", "canvasToTempFilePath", "measureText" ->
                try {
                    canvasCall(event, json, id)
                } catch (e: Exception) {
                    // Any exception from the canvas call, such as a missing canvas or field, is
                    // answered as a fail. The canvas id is named when the exception has no
                    // message.
                    invokeCallback(id, apiFailString(event, e.message ?: "canvas ${json.optString("canvasId")} not found"))
                }
            "insertTextView" -> coversManager.insertTextView(params, id)
            "updateTextView" -> coversManager.updateTextView(params, id)
            "removeTextView" -> coversManager.removeTextView(params, id)
            "insertImageView" -> coversManager.insertImageView(params, id)
            "updateImageView" -> coversManager.updateImageView(params, id)
            "removeImageView" -> coversManager.removeImageView(params, id)
            "insertScrollView" -> coversManager.insertScrollView(params, id)
            "updateScrollView" -> coversManager.updateScrollView(params, id)
            "removeScrollView" -> coversManager.removeScrollView(params, id)
            "animateCoverView" -> coversManager.animateCoverView(params, id)
            // Shown at once when inserted for the focused input; otherwise only registered.
            "insertKeyboardAccessory" -> keyboardAccessoryHandler.insertKeyboardAccessory(
                if (json.optLong("inputId") == currentInputId) 1 else 0, params, id)
            "updateKeyboardAccessory" -> keyboardAccessoryHandler.updateKeyboardAccessory(params, id)
            "removeKeyboardAccessory" -> keyboardAccessoryHandler.removeKeyboardAccessory(params, id)
            "showNativeView" -> nativeViewManager.showNativeView(params.orEmpty(), id.orEmpty())
            "updateNativeView" -> nativeViewManager.updateNativeView(params.orEmpty(), id.orEmpty())
            "hideNativeView" -> nativeViewManager.hideNativeView(params.orEmpty(), id.orEmpty())
            // A same-layer live view's task goes to its container; any other view's to the native views.
            "invokeNativeViewTask" -> when (json.optString("nativeViewId")) {
                in livePlayerContainer.livePlayerViews -> livePlayerContainer.invokeLivePlayerTask(params.orEmpty(), taskCallback(id))
                in livePusherContainer.livePusherViews -> livePusherContainer.invokePusherTask(params.orEmpty(), taskCallback(id))
                else -> nativeViewManager.invokeNativeViewTask(params.orEmpty(), id.orEmpty())
            }
            "showLivePlayer" -> livePlayerContainer.showLivePlayer(params, id)
            "updateLivePlayer" -> livePlayerContainer.updateLivePlayer(params, id)
            "removeLivePlayer" -> livePlayerContainer.removeLivePlayer(params, id)
            "showLivePusher" -> livePusherContainer.showLivePusher(params, id)
            "updateLivePusher" -> livePusherContainer.updateLivePusher(params, id)
            "removeLivePusher" -> livePusherContainer.removeLivePusher(params, id)
            "showKeyboard" -> textEditorManager.showKeyboard(params, id)
            "showTextAreaKeyboard" -> textEditorManager.showTextAreaKeyboard(params, id)
            "updateInput" -> textEditorManager.updateInput(params, id)
            "updateTextArea" -> textEditorManager.updateTextAreaInput(params, id)
            "removeNativeInput" -> textEditorManager.removeNativeInput(params, id)
            "removeNativeTextArea" -> textEditorManager.removeNativeTextArea(params, id)
            "showPickerView" -> PickerHelper.showPickerView(activity, params, id, this)
            "showMultiPickerView" -> if (json.optString("mode") == "region") PickerHelper.showRegionPickerView(activity, params, id, this)
                else PickerHelper.showMultiPickerView(activity, params, id, this)
            "updateMultiPickerView" -> PickerHelper.updateMultiPickerView(activity, params, id, this)
            "showDatePickerView" -> if (json.optString("mode") == "time") PickerHelper.showTimePickerView(activity, params, id, this)
                else PickerHelper.showDatePickerView(activity, params, id, this)
            "insertVideoPlayer" -> insertVideoPlayer(gSon.fromJson(params, PlayerOptions::class.java), id)
            "insertNativeMap", "updateNativeMap", "removeNativeMap", "updateNativeMapMarkers" -> nativeMapView.handleEvent(event, params, id)
            "insertWebRTCVideo", "updateWebRTCVideo", "removeWebRTCVideo", "insertWebRTCAudio", "updateWebRTCAudio", "removeWebRTCAudio" ->
                webRTCContainerView.sendEventToView(event, params, id)
            "showToast" -> toastView.showToast(json.optString("title"), json.optString("icon"), json.optString("image"),
                json.optLong("duration", 1500), json.optBoolean("mask"))
            "showLoading" -> toastView.showLoading(json.optString("title"), json.optBoolean("mask"))
            "hideToast", "hideLoading" -> toastView.hide(event, params)
            else -> return false
        }
        // Only the toast and loading calls are answered ok here. The other branches pass the id on
        // and are not answered here.
        if (event.endsWith("Toast") || event.endsWith("Loading")) {
            invokeCallback(id, apiOk(event).toString())
        }
        return true
    }

    /** Answers a live view's task the way the native views answer theirs. */
    private fun taskCallback(id: String?) = object : ICallback {
        override fun getEvent() = Event("invokeNativeViewTask", null, id)
        override fun onSuccess(result: JSONObject?) = answer(result, "ok")
        override fun onFail() = answer(null, "fail")
        override fun onFail(result: JSONObject?) = answer(result, "fail")
        override fun onCancel() = answer(null, "cancel")
        override fun onCancel(result: JSONObject?) = answer(result, "cancel")
        override fun startActivity(intent: Intent?) = activity.startActivity(intent)
        override fun startActivityForResult(intent: Intent?, requestCode: Int) = activity.startActivityForResult(intent, requestCode)
        // Every outcome is answered with the result, or an empty object, plus errMsg. For example,
        // onSuccess of {"a":1} sends {"a":1,"errMsg":"invokeNativeViewTask:ok"}, and onCancel()
        // sends {"errMsg":"invokeNativeViewTask:cancel"}.
        private fun answer(result: JSONObject?, state: String) =
            invokeCallback(id, (result ?: JSONObject()).put("errMsg", "invokeNativeViewTask:$state").toString())
    }

    /**
     * A video of the page: its view, played by a player context of the player service (prepared on
     * the page's src, a finfile:// path as the applet's file), its events sent to the page.
     */
    private fun insertVideoPlayer(options: PlayerOptions, id: String?) {
        // The player view is looked up by id, and its same-layer flag is set before a player
        // context is bound to it.
        val view = videoPlayerContainer.getPlayer(options.videoPlayerId).apply { setSameLayer(options.sameLayer) }
        PlayerServiceManager.createPlayerContext(host, pageCoreId, options.videoPlayerId) {
            it.setVideoPlayer(view)
            it.player.sendVideoEvents(this, view)
            // Without a src the context is created but nothing is prepared.
            options.src?.let { src ->
                it.player.setDataSource(appConfig.getLocalFileAbsolutePath(activity, src))
                it.player.prepareAsync()
            }
        }
        // Answered ok once createPlayerContext returns. The asynchronous prepare is not awaited.
        invokeCallback(id, apiOk("insertVideoPlayer").toString())
    }

    /** Draw batches, pixels, temp files and text widths of a canvas of the page. */
    private fun canvasCall(event: String, json: JSONObject, id: String?) {
        // getString throws when canvasId is missing, and either cast throws when the canvas is not
        // a 2D one. invokeComponent turns both into a fail answer.
        val canvas = CanvasManager.obtain(activity as FinAppHomeActivity).getCanvas(json.getString("canvasId")) as ICanvas
        val context = canvas.canvasContext as Canvas2DContext
        val result = apiOk(event)
        when (event) {
            "drawCanvas" -> context.newDrawEvent(json.optJSONArray("actions") ?: JSONArray(), json.optBoolean("reserve"))
            "canvasGetImageData" -> context.getImageData(json.optInt("x"), json.optInt("y"), json.getInt("width"), json.getInt("height")).let {
                // The pixel bytes are sent as Base64 without line breaks, together with the width
                // and height the context actually returned.
                result.put("width", it.width).put("height", it.height).put("data", Base64.encodeToString(it.bytes, Base64.NO_WRAP))
            }
            "canvasPutImageData" -> {
                val width = json.getInt("width")
                val height = json.getInt("height")
                // The whole decoded image is drawn: the dirty rectangle starts at 0,0 and spans
                // the full width and height.
                context.putImageData(Base64.decode(json.getString("data"), Base64.DEFAULT), width, height,
                    json.optDouble("x").toFloat(), json.optDouble("y").toFloat(), 0, 0, width, height)
            }
            "measureText" -> result.put("width", context.measureText(json.optString("text")).toDouble())
            "canvasToTempFilePath" -> {
                // The temp file goes to the applet's writable temp directory, created if needed.
                // The region defaults to the canvas's whole dp size, destWidth and destHeight
                // default to -1, fileType to "png" and quality to 1.0.
                context.canvasToTempFilePath(AppletTempDirProvider.createByAppConfig(activity, host.appConfig).dirForWrite.apply { mkdirs() },
                    json.optDouble("x", 0.0).toFloat(), json.optDouble("y", 0.0).toFloat(),
                    json.optDouble("width", canvas.widthDp.toDouble()).toFloat(), json.optDouble("height", canvas.heightDp.toDouble()).toFloat(),
                    json.optInt("destWidth", -1), json.optInt("destHeight", -1), json.optString("fileType", "png"),
                    json.optDouble("quality", 1.0).toFloat(),
                    { invokeCallback(id, apiOk(event).put("tempFilePath", FinFileResourceUtil.createTempUrl(File(it), emptyArray())).toString()) },
                    { invokeCallback(id, apiFailString(event, it.message)) })
                // This call answers through its own success and failure callbacks, so the ok
                // answer below is skipped.
                return
            }
        }
        // Reached by drawCanvas, canvasGetImageData, canvasPutImageData and measureText, each
        // answered ok with whatever fields were added to the result.
        invokeCallback(id, result.toString())
    }

    private fun showHtmlWebView(params: String?) {
        // Null, unparsable or src-less params leave the HTML layer as it is.
        val src = params?.let { runCatching { JSONObject(it).optString("src") }.getOrNull() }
        if (src.isNullOrEmpty()) {
            return
        }
        // An update with a new src loads it into the same layer, and the url recorded here is the
        // one last asked for.
        htmlWebViewUrl = src
        htmlWebLayout.visibility = View.VISIBLE
        htmlWebLayout.loadUrl(src)
    }

    private fun removeHtmlWebView() {
        // The layer is only hidden, not destroyed, and clearing the url makes isHtmlActive and
        // isWebViewPage false.
        htmlWebViewUrl = ""
        htmlWebLayout.visibility = View.GONE
    }

    /**
     * Answers a page API call: PageJSBridge.invokeCallbackHandler(callbackId, result).
     */
    fun invokeCallback(callbackId: String?, result: String?) {
        if (destroyed) {
            return
        }
        // The id and result are put into the script as they are, so the result must be JSON text
        // and the id a literal the script can read, for example
        // invokeCallbackHandler(7,{"errMsg":"showToast:ok"}).
        pageWebView.executeJavaScript("javascript:PageJSBridge.invokeCallbackHandler($callbackId,$result)", null)
    }

    /**
     * A native event for the page's script.
     */
    fun sendEvent(event: String, params: String?) {
        if (destroyed) {
            return
        }
        // Sent by the page web view's bridge with this page's id.
        pageWebView.sendToPageJSBridge(event, params, pageId, null)
    }

    /**
     * A service message published to this page.
     */
    fun publishEvent(event: String, params: String?) {
        sendEvent(event, params)
    }

    fun dispatchEvent(event: String, params: String?) {
        sendEvent(event, params)
    }

    fun addPageDisplayListener(listener: PageDisplayListener) {
        displayListeners.add(listener)
    }

    fun removePageDisplayListener(listener: PageDisplayListener) {
        displayListeners.remove(listener)
    }

    fun getKeyboardHeightProvider(): ListenerRegistry = keyboardHeightProvider

    fun getCurrentPageUserAgent(): String {
        // While the HTML layer is showing, its web view's user agent is reported instead of the
        // page frame's.
        val webView = if (isHtmlActive()) htmlWebLayout.getWebView() else pageWebView
        return webView.getSettings().userAgentString
    }

    /**
     * Both are needed: an HTML web view that has been inserted but hidden is not active.
     */
    fun isHtmlActive(): Boolean = htmlWebViewUrl.isNotEmpty() && htmlWebLayout.visibility == View.VISIBLE

    fun isWebViewPage(): Boolean = htmlWebViewUrl.isNotEmpty()

    fun isRunning(): Boolean = shown && !destroyed

    fun isLoaded(): Boolean = loaded

    fun isReady(): Boolean = ready

    /** The page is shown again by navigateBack: the service is told its route. */
    fun navigateBack() {
        dispatchRoute()
    }

    /**
     * Called when this page is popped off the page stack.
     */
    fun onPop() {
        // The listeners are copied first, so one may remove itself while being called.
        displayListeners.toList().forEach { it.onPop() }
    }

    fun handleBackPress(): Boolean {
        // Back steps through the HTML layer's history first. false leaves the back press to the
        // caller.
        if (isHtmlActive() && htmlWebLayout.canGoBack()) {
            htmlWebLayout.goBack()
            return true
        }
        return false
    }

    fun hideInput() {
        textEditorManager.hideKeyboard()
    }

    fun startPullDownRefresh() {
        // Starts only when refresh is enabled for the page and none is already running.
        if (finRefreshLayout.isEnabled && !finRefreshLayout.isRefreshing()) {
            finRefreshLayout.startRefresh(true)
        }
    }

    /**
     * Ends a running pull-down refresh.
     */
    fun refresh() {
        if (finRefreshLayout.isRefreshing()) {
            finRefreshLayout.stopRefresh()
        }
    }

    fun onScroll(webViewInstanceId: String) {
        // The web scroll in pixels is turned into dp. For example, 300 px at density 2.0 gives
        // scrollTop 150.0.
        val scrollTop = pageWebView.getWebScrollY() / resources.displayMetrics.density
        sendEvent(
            "onPageScroll",
            JSONObject().put("scrollTop", scrollTop.toDouble()).put("webViewInstanceId", webViewInstanceId).toString()
        )
    }

    fun setNavigationBarTitle(title: String) {
        (page as? AppPage)?.setNavigationTitle(title)
    }

    fun updateNavigation(visibility: Boolean, paramsString: String?) {
        (page as? AppPage)?.updateNavigationBar(visibility, paramsString)
    }

    fun stopLoading() {
        // Clearing the flag lets the next openPage start a new load.
        loading = false
        pageWebView.stopLoading()
    }

    /**
     * Forgets the load, so the next openPage loads the page frame again.
     */
    fun resetPageState() {
        // loading and error are left as they are, and the frame stays in the web view until the
        // next load replaces it.
        loaded = false
        ready = false
        routePending = false
    }

    fun onShow() {
        shown = true
        pageWebView.onResume()
        // The first onShow creates the keyboard height provider.
        keyboardHeightProvider.show()
        displayListeners.toList().forEach { it.onShow(openType) }
        // Reading these properties creates the live player and pusher containers if the page had
        // none.
        livePlayerContainer.resumeLivePlayers()
        livePusherContainer.resume()
    }

    fun onHide() {
        shown = false
        pageWebView.onPause()
        // Mirrors onShow in the same order, and also creates the live containers if they do not
        // exist yet.
        keyboardHeightProvider.dismissAll()
        displayListeners.toList().forEach { it.onHide(openType) }
        livePlayerContainer.pauseLivePlayers()
        livePusherContainer.pause()
    }

    /**
     * Called when a page is pushed over this one.
     */
    fun onPush() {
        displayListeners.toList().forEach { it.onPush() }
    }

    fun onDestroy() {
        // Repeated calls do nothing. Once destroyed is set, invokeCallback and sendEvent stop
        // sending to the script.
        if (destroyed) {
            return
        }
        destroyed = true
        shown = false
        keyboardHeightProvider.dismissAll()
        displayListeners.clear()
        // The text editor manager and the HTML layer are created first if they were never used,
        // and then released.
        textEditorManager.onDestroy()
        appletXComponentManager?.clearAll()
        htmlWebLayout.destroy()
        pageWebView.destroy()
    }

    companion object {
        private const val TAG = "PageCore"
        private const val PAGE_FRAME_HTML = "page-frame.html"
        /**
         * The page publishes this event when its DOM is ready, which sets ready.
         */
        private const val EVENT_DOM_READY = "custom_event_DOMContentLoaded"
        private const val EVENT_INSERT_HTML_WEB_VIEW = "insertHTMLWebView"
        private const val EVENT_UPDATE_HTML_WEB_VIEW = "updateHTMLWebView"
        private const val EVENT_REMOVE_HTML_WEB_VIEW = "removeHTMLWebView"
        private const val EVENT_INSERT_CAMERA = "insertCamera"
        private const val EVENT_UPDATE_CAMERA = "updateCamera"
        private const val EVENT_REMOVE_CAMERA = "removeCamera"
        private const val EVENT_ENABLE_PULL_DOWN_REFRESH = "enablePullDownRefresh"
        private const val EVENT_DISABLE_PULL_DOWN_REFRESH = "disablePullDownRefresh"
        private val ID_GENERATOR = AtomicInteger()
    }
}
