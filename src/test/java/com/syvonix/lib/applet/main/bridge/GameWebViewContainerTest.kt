/*
 * Checks the two-stage start of a game applet under Robolectric. The test writes a projectType 1
 * manifest, game.js and game.json into the rule's data directory, then launches and publishes the
 * service-ready event itself. That event must open a GameWebViewContainer frame instead of a page
 * view. The game-service-ready event, published on the frame's own JS interface, must then apply
 * the landscape orientation and inject game.js exactly once.
 */
package com.syvonix.lib.applet.main.bridge

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** A game applet (project type 1): its service's ready opens the game frame; the frame's game-service ready starts game.js. */
@RunWith(RobolectricTestRunner::class)
class GameWebViewContainerTest {

    /**
     * The rule gets "game", the same name as the applets/game directory this test fills.
     */
    @get:Rule
    val runtime = AppletRuntime("game")

    @Test
    fun loadsTheGameFrameThenTheGameWithItsOrientation() {
        // projectType 1 in this manifest is what makes the launch take the game path checked
        // below.
        File(runtime.dataDir, "applets/game/applet.json").apply { parentFile!!.mkdirs() }
            .writeText("""{"name":"Game","version":"1.0.0","sequence":1,"codeId":"game","groupId":"demo-group","projectType":1}""")
        // Reuses the demo applet's package as the base, then adds game.js and game.json on top of
        // it.
        File(runtime.dataDir, "applets/demo/package").copyRecursively(File(runtime.dataDir, "applets/game/package"))
        File(runtime.dataDir, "applets/game/package/game.js").writeText("window.started = true")
        // The "landscape" value here is what the SCREEN_ORIENTATION_SENSOR_LANDSCAPE assertion
        // checks later.
        File(runtime.dataDir, "applets/game/package/game.json").writeText("""{"deviceOrientation":"landscape"}""")

        // With ready = false, the test publishes the service-ready event itself, after the service
        // WebView exists.
        runtime.launch(ready = false)
        runtime.waitUntil { runtime.host.stateHolder.serviceViewOrNull?.let { AppletRuntime.findWebView(it) } != null }
        runtime.publish("custom_event_serviceReady")
        // A page view is never opened for this applet by the service ready.
        assertNull(runtime.host.pageView)
        // The cast throws, failing the test, if the app context's bridge is not the game
        // container.
        val game = runtime.activity.getAppContext().jsBridge as GameWebViewContainer
        runtime.waitUntil { AppletRuntime.findWebView(game.container) != null }
        val frame = AppletRuntime.findWebView(game.container)!!
        // The frame is loaded through loadDataWithBaseURL with markup holding window.injectHtml,
        // the hook later used to inject game.js.
        assertTrue(shadowOf(frame).lastLoadDataWithBaseURL.data.contains("window.injectHtml"))

        // The game frame's script reports the game's service ready on the frame's own bridge.
        (shadowOf(frame).getJavascriptInterface(AppletRuntime.JS_INTERFACE) as JSBridgeInterface)
            .publishHandler("custom_event_gameServiceReady", "{}", "[]")
        // Runs the main-thread work queued by the publish before the orientation is read.
        runtime.idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, runtime.activity.requestedOrientation)
        // Advances 300 ms of looper time so delayed injection can run; expecting a count of
        // exactly 1 makes a duplicate injection fail.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(1, RecordingWebView.scripts.count { it.startsWith("javascript:window.injectHtml") && it.contains("game.js") })
    }
}
