/*
 * Checks pages running on the X5 engine once init has installed a core from tbsCoreUrl, and the
 * same-layer widgets those pages embed. The rule serves a core file for each ABI from the store
 * server. launchedExtension waits for X5 to become usable, launches the applet and returns the
 * widget extension of the page's X5 view. The tests then call that extension's client factory
 * directly, as the engine would, and check the result scripts the page receives through
 * RecordingWebView. The live test swaps in proxy-backed player and pusher classes whose event
 * handler echoes each task name back.
 */
package com.syvonix.lib.applet.webview

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.media.video.player.BoundPlayer
import com.syvonix.lib.applet.media.video.server.PlayerService
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * The host's live component on a page's same layer: keeps the options it is created with, is live
 * in [state], lets a pusher's permission through at once and answers each task with its name.
 */
private fun <T> sameLayerLive(type: Class<T>, state: Int): T {
    // Holds the arguments of the latest onCreate call; the params getters return its second and
    // third entries, so they stay null until a component is created.
    var created: Array<out Any?> = arrayOfNulls(4)
    return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        when (method.name) {
            "getState" -> state
            "getBooleanValue" -> false
            "getLivePlayerParams", "getLivePusherParams" -> created[1]
            "getShowNativeViewParams" -> created[2]
            "onCreateLivePlayer", "onCreateLivePusher" -> {
                // A pusher's callback gets its permission result during creation, and the returned
                // View is built on the Context passed as the first argument.
                created = args
                (args[3] as? ILivePusher.Callback)?.onStateChange(mapOf("onPusherPermissionComplete" to true))
                View(args[0] as Context)
            }
            "onCreateEventHandler" -> Proxy.newProxyInstance(type.classLoader, arrayOf(method.returnType)) { _, task, data ->
                (data[1] as INativeView.ICallback).onSuccess(mapOf("task" to task.name)); null
            }
            else -> null
        }
    })
}

/**
 * componentClassNames refers to these classes by name; each instance delegates to a new proxy made
 * when it is constructed.
 */
class SameLayerLivePlayer : ILivePlayer by sameLayerLive(ILivePlayer::class.java, 27)

class SameLayerLivePusher : ILivePusher by sameLayerLive(ILivePusher::class.java, 37)

/** Pages on the X5 engine once the SDK's init has installed its core from the config's core url. */
@RunWith(RobolectricTestRunner::class)
class X5PathTest {

    @get:Rule
    val runtime = AppletRuntime {
        // Cores are written for both ABIs, so the download finds a file whichever ABI the device
        // reports.
        listOf("armeabi", "arm64-v8a").forEach { abi -> File(it.dataDir, "tbs/${abi}_release.tbs").apply { parentFile!!.mkdirs() }.writeText("core") }
        isUseLocalTbsCore = true
        tbsCoreUrl = "${it.apiServer}/files/tbs/"
    }

    @Test
    fun opensPagesThroughTheX5WebViewOnceItsCoreIsInstalled() {
        val context = RuntimeEnvironment.getApplication()
        // Core installation runs after init, so launching before this returns true would leave
        // pages on the platform WebView.
        runtime.waitUntil { TbsChecker.canUseTbsWithX5(context, FinAppClient.finAppConfig!!.isDisableTbs, null) }

        runtime.launch()
        val page = runtime.host.pageView!!
        assertEquals("pages/index/index", page.pagePath)
        // Unlike AppletRuntime.findWebView, which matches android.webkit.WebView, this looks for
        // this package's WebView type.
        val pageWebView = findAppWebView(page)!!
        assertTrue(pageWebView.isTbsWebView())
        val inner = AppletRuntime.findWebView(page)!!
        assertTrue(inner.parent is com.tencent.smtt.sdk.WebView)
    }

    /** The widget factory the page registered with its X5 view, as the engine holds it. */
    private fun launchedExtension(): com.tencent.smtt.sdk.WebView.X5Extension {
        runtime.waitUntil { TbsChecker.canUseTbsWithX5(RuntimeEnvironment.getApplication(), false, null) }
        runtime.launch()
        return AppletRuntime.findWebView(runtime.host.pageView!!)!!.let { (it.parent as com.tencent.smtt.sdk.WebView).x5WebViewExtension } as com.tencent.smtt.sdk.WebView.X5Extension
    }

    @Test
    fun theSameLayerWidgetsRegisterWhenThePageFrameLoadsAndTheFactoryMakesTheirClients() {
        val extension = launchedExtension()
        assertTrue("x-canvas" in extension.embeddedWidgetTags)
        assertTrue(RecordingWebView.scripts.any { it.startsWith("window.isSupportFinclipTongceng = {input: true") })
        // The factory gets the tag in upper case and the widget's data as JSON; insertCanvas:ok is
        // expected only after a surface has been handed over.
        val client = extension.embeddedWidgetClientFactory.createWidgetClient("X-CANVAS",
            mapOf("data" to """{"canvasId":"c1","position":{"width":100,"height":50}}"""), object : IEmbeddedWidget {})
        client.onSurfaceCreated(Surface(SurfaceTexture(0)))
        runtime.idle()
        assertTrue(RecordingWebView.scripts.any { it.contains("insertCanvas:ok") })
    }

    @Test
    fun theVideoPlayerWidgetInsertsItsPlayerAndTheVideosEventsReachThePage() {
        val extension = launchedExtension()
        val app = runtime.activity.application
        // The player binder is static and can still hold a binder from an earlier test, so it is
        // cleared before this service is bound.
        PlayerServiceManager.playerBinder = null // a binder of an earlier test's service
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, PlayerService::class.java),
            ComponentName(app, PlayerService::class.java), Robolectric.setupService(PlayerService::class.java).onBind(null))
        val video = File(app.cacheDir, "movie.mp4").apply { writeBytes(ByteArray(8)) }
        // Registers the file with a 3000 ms duration and no preparation delay, so the shadow
        // player prepares at once and reports its metadata.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        extension.embeddedWidgetClientFactory.createWidgetClient("VIDEO-PLAYER",
            mapOf("video-player-id" to "v1", "data" to """{"videoPlayerId":"v1","src":"${video.absolutePath}"}"""), object : IEmbeddedWidget {})
        val pageCore = runtime.host.pageView!!.pageCore
        var bound: BoundPlayer? = null
        runtime.waitUntil { bound = PlayerServiceManager.getPlayerContext(runtime.host.appId, pageCore.pageCoreId, "v1"); bound != null }
        assertTrue(bound!!.videoPlayer === pageCore.videoPlayerContainer.getPlayer("v1"))
        runtime.idle()
        assertTrue(RecordingWebView.scripts.any { it.contains("custom_event_onVideoEvent") && it.contains("onVideoLoadedMetaData") })
        // Removes the player context from the static registry so later tests start without it.
        PlayerServiceManager.destroyPlayerContext(runtime.host.appId, pageCore.pageCoreId, "v1")
    }

    @Test
    fun theLiveWidgetsShowTheHostsPlayerAndPusherAndThePushersPictureInPictureEndsWhenItsPageShowsAgain() {
        // Must be set before launch so the page makes its live components from these classes.
        FinAppClient.finAppConfig!!.componentClassNames =
            mapOf("live-player" to SameLayerLivePlayer::class.java.name, "live-pusher" to SameLayerLivePusher::class.java.name)
        val factory = launchedExtension().embeddedWidgetClientFactory
        factory.createWidgetClient("LIVE-VIDEO-PLAYER",
            mapOf("data" to """{"nativeViewId":"p1","style":{"width":100,"height":60},"params":{}}"""), object : IEmbeddedWidget {})
        factory.createWidgetClient("LIVE-VIDEO-PUSHER", mapOf("data" to
            """{"nativeViewId":"s1","style":{"width":100,"height":60},"params":{"url":"rtmp://live/s1","isPushMode":true}}"""), object : IEmbeddedWidget {})
        // Advances the main looper clock so delayed tasks run, including those that report the
        // widgets as shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(RecordingWebView.scripts.any { it.contains("showLivePlayer:ok") })
        assertTrue(RecordingWebView.scripts.any { it.contains("onTongcengWidgetReady_s1") && it.contains("showLivePusher:ok") })
        val play = runtime.pageInvoke("invokeNativeViewTask", """{"nativeViewId":"p1","eventName":"livePlayerPlay","data":{}}""")
        // The task name comes back from the proxy's event handler, while errMsg comes from the
        // SDK.
        assertEquals("livePlayerPlay invokeNativeViewTask:ok", "${play.getString("task")} ${play.getString("errMsg")}")
        val push = runtime.pageInvoke("invokeNativeViewTask", """{"nativeViewId":"s1","eventName":"livePusherStart","data":{}}""")
        assertEquals("livePusherStart", push.getString("task"))

        // Hidden while pushing, the page lets its pusher into picture-in-picture when another page is pushed over it.
        runtime.invoke("navigateTo", """{"url":"/pages/detail/detail"}""")
        // The pusher is in picture-in-picture because its page was hidden while pushing.
        assertTrue(PlayerWindowManager.obtainPlayerWindow(runtime.host).isLivePusherInPip())
        runtime.invoke("navigateBack", "{}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After returning to the pusher's page, the player window view is gone from the activity.
        assertNull(runtime.activity.findViewById<View>(R.id.fin_applet_player_window))
    }

    private fun findAppWebView(view: View): WebView? {
        if (view is WebView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findAppWebView(view.getChildAt(i))?.let { return it }
        }
        return null
    }
}
