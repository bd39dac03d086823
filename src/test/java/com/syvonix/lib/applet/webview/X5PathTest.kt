package com.syvonix.lib.applet.webview

import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.media.video.player.BoundPlayer
import com.syvonix.lib.applet.media.video.server.PlayerService
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.junit.Assert.assertEquals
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

/** Pages on the X5 engine once the SDK's init has installed its core from the config's core url. */
@RunWith(RobolectricTestRunner::class)
class X5PathTest {

    @get:Rule
    val runtime = AppletRuntime {
        listOf("armeabi", "arm64-v8a").forEach { abi -> File(it.dataDir, "tbs/${abi}_release.tbs").apply { parentFile!!.mkdirs() }.writeText("core") }
        isUseLocalTbsCore = true
        tbsCoreUrl = "${it.apiServer}/files/tbs/"
    }

    @Test
    fun opensPagesThroughTheX5WebViewOnceItsCoreIsInstalled() {
        val context = RuntimeEnvironment.getApplication()
        runtime.waitUntil { TbsChecker.canUseTbsWithX5(context, FinAppClient.finAppConfig!!.isDisableTbs, null) }

        runtime.launch()
        val page = runtime.host.pageView!!
        assertEquals("pages/index/index", page.pagePath)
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
        PlayerServiceManager.playerBinder = null // a binder of an earlier test's service
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, PlayerService::class.java),
            ComponentName(app, PlayerService::class.java), Robolectric.setupService(PlayerService::class.java).onBind(null))
        val video = File(app.cacheDir, "movie.mp4").apply { writeBytes(ByteArray(8)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        extension.embeddedWidgetClientFactory.createWidgetClient("VIDEO-PLAYER",
            mapOf("video-player-id" to "v1", "data" to """{"videoPlayerId":"v1","src":"${video.absolutePath}"}"""), object : IEmbeddedWidget {})
        val pageCore = runtime.host.pageView!!.pageCore
        var bound: BoundPlayer? = null
        runtime.waitUntil { bound = PlayerServiceManager.getPlayerContext(runtime.host.appId, pageCore.pageCoreId, "v1"); bound != null }
        assertTrue(bound!!.videoPlayer === pageCore.videoPlayerContainer.getPlayer("v1"))
        runtime.idle()
        assertTrue(RecordingWebView.scripts.any { it.contains("custom_event_onVideoEvent") && it.contains("onVideoLoadedMetaData") })
        PlayerServiceManager.destroyPlayerContext(runtime.host.appId, pageCore.pageCoreId, "v1")
    }

    private fun findAppWebView(view: View): WebView? {
        if (view is WebView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findAppWebView(view.getChildAt(i))?.let { return it }
        }
        return null
    }
}
