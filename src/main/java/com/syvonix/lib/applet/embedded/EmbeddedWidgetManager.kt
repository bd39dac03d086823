/*
 * Lets a page's X5 web view render a fixed set of custom tags as native embedded widgets, and
 * tells the page which of those widgets are supported. Building the manager checks that the page
 * uses a TBS web view that has an extension, turns on a process-wide flag saved to shared
 * preferences, and then registers the tag list with a factory that turns each tag into a client
 * object. The companion builds the support string handed to the page and the names for
 * widget-ready events and map-controller ids. Each instance also keeps lazily made client managers
 * and a keyed map of Surface objects that clients can set and read.
 */
package com.syvonix.lib.applet.embedded

import android.content.Context
import android.view.Surface
import com.syvonix.lib.applet.canvas.widget.EmbeddedCanvasWidget
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.page.components.camera.CameraEmbeddedClient
import com.syvonix.lib.applet.page.components.embed.xcomponent.XComponentEmbeddedClient
import com.syvonix.lib.applet.page.components.embedded.holerender.HoleRenderConfig
import com.syvonix.lib.applet.page.components.input.embed.InputEmbeddedClient
import com.syvonix.lib.applet.page.components.input.embed.TextareaEmbeddedClient
import com.syvonix.lib.applet.page.components.map.MapSupport
import com.syvonix.lib.applet.page.components.map.embed.MapControllerEmbeddedClient
import com.syvonix.lib.applet.page.components.map.embed.MapEmbeddedClient
import com.syvonix.lib.applet.j.m.i.embedded.LivePlayerClientManager
import com.syvonix.lib.applet.j.m.i.embedded.LivePusherEmbeddedClient
import com.syvonix.lib.applet.j.m.i.embedded.VideoEmbeddedClientsManager
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory
import com.tencent.smtt.sdk.WebView
import org.json.JSONException

class EmbeddedWidgetManager(private val pageCore: PageCore) {

    companion object EmbeddedWidgetSupport {
        /**
         * Lives in the companion, so it is shared by every manager in the process and makes the
         * preference write happen at most once.
         */
        private var embeddedWidgetEnabled = false

        /**
         * Both the registered tag list and the support string are built from this list, and its
         * order sets the order of entries in the support string.
         */
        val embeddedComponents: Array<String> by lazy {
            arrayOf("input",
                "xComponent",
                "textarea",
                "video",
                "livePlayer",
                "livePusher",
                "map",
                "camera",
                "canvas")
        }

        /**
         * Returns the hole-render value when HoleRenderConfig.check accepts the app config and app
         * info flags. Otherwise it returns null for a web view that is not X5 and the support
         * string for one that is.
         */
        @Throws(JSONException::class)
        fun getHoleRenderOrTongcengValue(webView: PageWebView): String? {
            val host = webView.host
            val holeRender = HoleRenderConfig
            if (holeRender.check(host.finAppConfig.isEnableHoleRender, host.finAppInfo.isEnableHoleRender)) {
                return holeRender.value()
            }
            return if (!webView.isUseX5Core()) null
            else buildTongcengValue()
        }

        /**
         * Builds a brace-wrapped list of unquoted name: boolean pairs. For example, with the map
         * enabled and the map controller disabled, it yields "{input: true, xComponent: true,
         * textarea: true, video: true, livePlayer: true, livePusher: true, map: true,
         * mapController: false, camera: true, canvas: true}".
         */
        private fun buildTongcengValue(): String? {
            if (embeddedComponents.isEmpty()) return null
            val sb = StringBuilder()
            sb.append("{")
            // Despite its name, this flag turns true once the first entry has been written, and
            // every later entry gets a ", " prefix.
            var isFirst = false
            embeddedComponents.forEach {
                if (!it.isNullOrBlank()) {
                    var isSupport = true
                    if (it == "map") {
                        // Map counts as supported when either the plain map or the map controller
                        // is enabled.
                        val isSupportMapWidget = MapSupport.isMapEnabled() || MapSupport.isMapControllerEnabled()
                        isSupport = isSupportMapWidget
                    }

                    if (isFirst) {
                        sb.append(", $it: $isSupport")
                    } else {
                        sb.append("$it: $isSupport")
                        isFirst = true
                    }

                    // A mapController entry always follows the map entry, even when map itself is
                    // false.
                    if (it == "map") {
                        val isSupportMapController = MapSupport.isMapControllerEnabled()
                        sb.append(", mapController: $isSupportMapController")
                    }
                }
            }
            sb.append("}")
            FLog.d("EmbeddedManager", "getIsSupportFinclipTongcengValue: $sb")
            return sb.toString()
        }

        /**
         * For example, id "abc" gives "onTongcengWidgetReady_abc".
         */
        fun widgetReadyEventName(id: String): String {
            return "onTongcengWidgetReady_$id"
        }

        /**
         * For example, mapId "7" gives "map-controller-7".
         */
        fun mapControllerId(mapId: String): String {
            return "map-controller-$mapId"
        }

    }

    /**
     * Public and shared by both the VIDEO-PLAYER and the VIDEO-CONTROLLER factory branches, so a
     * player and its controller go through the same manager.
     */
    val videoEmbeddedClientsManager: VideoEmbeddedClientsManager by lazy {
        VideoEmbeddedClientsManager()
    }

    private val livePlayerEmbeddedClientsManager: LivePlayerClientManager by lazy {
        LivePlayerClientManager()
    }

    /**
     * Maps a key to a Surface that widget clients publish and look up through setSurface and
     * getSurface.
     */
    private val surfaceMap: HashMap<String, Surface> by lazy {
        hashMapOf<String, Surface>()
    }

    private val pageWebView: PageWebView
        get() = pageCore.pageWebView

    /**
     * Only this class can write it, and the shown code only ever sets it to true, when a camera
     * widget is created.
     */
    var livePusherPipMode = false
        private set

    /**
     * Registration runs during construction, so pageCore.pageWebView must already be usable when
     * the manager is built.
     */
    init {
        initEmbeddedWidget()
    }

    /**
     * Writes MTT_CORE_EMBEDDED_WIDGET_ENABLE = 1 into the tbs_public_settings preferences. Because
     * of the companion flag, later managers skip the write.
     */
    private fun enableX5EmbeddedWidget() {
        if (embeddedWidgetEnabled) return
        embeddedWidgetEnabled = true
        val sp = pageCore.activity.getSharedPreferences("tbs_public_settings", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putInt("MTT_CORE_EMBEDDED_WIDGET_ENABLE", 1)
        editor.apply()
        FLog.d("EmbeddedManager", "X5 embedded widget enabled")
    }

    /**
     * Maps component names to the tag names given to the X5 extension. x-component is added only
     * when the host config names an XComponent handler class. createWidgetClient matches the
     * uppercase forms of these tags.
     */
    private fun getComponentTags(): Array<String> {
        val tongcengTagList = ArrayList<String>()

        if (embeddedComponents.contains("input")) {
            tongcengTagList.add("x-input")
        }

        if (embeddedComponents.contains("xComponent")) {
            if (pageCore.host.finAppConfig.appletXComponentHandlerClass != null) {
                tongcengTagList.add("x-component")
            }
        }

        if (embeddedComponents.contains("textarea")) {
            tongcengTagList.add("x-textarea")
        }

        if (embeddedComponents.contains("video")) {
            tongcengTagList.add("video-player")
            tongcengTagList.add("video-controller")
        }

        if (embeddedComponents.contains("livePlayer")) {
            tongcengTagList.add("live-video-player")
        }

        if (embeddedComponents.contains("livePusher")) {
            tongcengTagList.add("live-video-pusher")
        }

        if (embeddedComponents.contains("map")) {
            tongcengTagList.add("map")
            tongcengTagList.add("map-controller")
        }

        if (embeddedComponents.contains("camera")) {
            tongcengTagList.add("camera")
        }

        if (embeddedComponents.contains("canvas")) {
            tongcengTagList.add("x-canvas")
        }

        return tongcengTagList.toTypedArray()
    }

    /**
     * When the view is not TBS, or the extension is null, nothing is enabled or registered, and no
     * embedded clients are ever created for this page.
     */
    private fun initEmbeddedWidget() {
        if (!pageWebView.isTbsWebView()) {
            return
        }

        val webView = pageWebView.getWebView() as WebView
        val extension = webView.getX5WebViewExtension()
        if (extension == null) {
            FLog.d("EmbeddedManager", "X5 WebViewExtension is null")
            return
        }

        // The preference flag is set before the tags are registered.
        enableX5EmbeddedWidget()
        extension.registerEmbeddedWidget(getComponentTags(), object : IEmbeddedWidgetClientFactory {

            // When the live pusher is in picture-in-picture, this posts the close to the UI thread
            // and then blocks the current thread for 800 ms, giving the close time to run before
            // the camera client is built. Any exception is only logged.
            private fun closePipModeIfNeeded() {
                if (PlayerWindowManager.isLivePusherInPipMode(pageCore.host)) {
                    // 打开camera前关闭推流组件的画中画
                    try {
                        pageCore.activity.runOnUiThread() {
                           PlayerWindowManager.closeLivePusherPipMode(pageCore.host)
                        }
                        Thread.sleep(800)
                    } catch (e: Exception) {
                        FLog.d("EmbeddedManager", "createWidgetClient closeLivePusherPipMode error: $e")
                    }
                }
            }

            // Returns null when the widget is null or the tag is unknown, and the unknown case
            // also logs an error. A null params map is replaced by an empty one for every client.
            override fun createWidgetClient(
                tag: String?, params: Map<String, String>?,
                iEmbeddedWidget: IEmbeddedWidget?
            ): IEmbeddedWidgetClient? {
                FLog.d("EmbeddedManager", "createWidgetClient $tag, $params, $iEmbeddedWidget")
                if (iEmbeddedWidget == null) {
                    return null
                }
                return when (tag) {
                    "X-INPUT" -> {
                        InputEmbeddedClient(
                            pageCore,
                            params ?: emptyMap(),
                            iEmbeddedWidget
                        )
                    }
                    "X-TEXTAREA" -> {
                        TextareaEmbeddedClient(
                            pageCore,
                            params ?: emptyMap(),
                            iEmbeddedWidget
                        )
                    }
                    "VIDEO-PLAYER" -> {
                        videoEmbeddedClientsManager.createVideoPlayerClient(
                            pageCore,
                            params ?: emptyMap(),
                            iEmbeddedWidget
                        )
                    }
                    "VIDEO-CONTROLLER" -> {
                        videoEmbeddedClientsManager.createVideoControllerClient(
                            this@EmbeddedWidgetManager,
                            pageCore,
                            params ?: emptyMap(),
                            iEmbeddedWidget
                        )
                    }
                    "LIVE-VIDEO-PLAYER" -> {
                        // Unlike the other branches, this one goes through getOrCreateClient, so
                        // the manager may hand back a client it already holds.
                        livePlayerEmbeddedClientsManager.getOrCreateClient(
                            pageCore,
                            params ?: emptyMap(),
                            iEmbeddedWidget
                        )
                    }
                    "LIVE-VIDEO-PUSHER" -> {
                        LivePusherEmbeddedClient(
                            pageCore,
                            params ?: emptyMap(),
                            iEmbeddedWidget
                        )
                    }
                    "MAP" -> {
                        MapEmbeddedClient(
                            pageCore,
                            params ?: emptyMap(),
                            iEmbeddedWidget
                        )
                    }
                    "MAP-CONTROLLER" -> {
                        MapControllerEmbeddedClient(
                            pageCore,
                            params ?: emptyMap(),
                            iEmbeddedWidget
                        )
                    }
                    "camera".uppercase() -> {
                        // The order matters: the flag is set first, then any pusher
                        // picture-in-picture is closed, and only then is the camera client
                        // created.
                        livePusherPipMode = true
                        closePipModeIfNeeded()
                        CameraEmbeddedClient(
                            pageCore = pageCore,
                            params = params ?: emptyMap(),
                            iEmbeddedWidget = iEmbeddedWidget
                        )
                    }
                    "x-canvas".uppercase() -> {
                        EmbeddedCanvasWidget(
                            pageCore,
                            params ?: emptyMap(),
                            iEmbeddedWidget
                        )
                    }
                    "x-component".uppercase() -> {
                        XComponentEmbeddedClient(
                            pageCore,
                            params ?: emptyMap(),
                            iEmbeddedWidget
                        )
                    }
                    else -> {
                        FLog.e("EmbeddedManager", "createWidgetClient unknown tag: $tag")
                        null
                    }
                }
            }
        })
    }

    /**
     * A null surface removes the key, and a non-null surface replaces any earlier entry under that
     * key.
     */
    fun setSurface(key: String, surface: Surface?) {
        if (surface != null) {
            surfaceMap[key] = surface
        } else {
            surfaceMap.remove(key)
        }
    }

    /**
     * Returns null when nothing is stored under the key, including after setSurface was called
     * with null.
     */
    fun getSurface(key: String): Surface? {
        return surfaceMap.get(key)
    }

}
