/*
 * Checks that the live-player and live-pusher native views come from host classes named in the
 * config's componentClassNames, and that page tasks reach those classes' event handlers.
 * answeringHandler builds a java.lang.reflect.Proxy that answers each interface call by passing a
 * map holding the method's name to the ICallback in its second argument. A test can therefore read
 * which task was dispatched from the answer. HostLivePlayer and HostLivePusher delegate everything
 * else to such proxies and tag the views they create, so the tests can find them in the page core.
 * A separate test drives LivePusherContext directly to see its picture-in-picture window removed
 * after stopPipMode.
 */
package com.syvonix.lib.applet.media.video.livecontainer

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.live.LivePusherContext
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

/** An event handler answering every task with its own name. */
private inline fun <reified T> answeringHandler(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        (args[1] as INativeView.ICallback).onSuccess(mapOf("task" to method.name)); null
    } as T

/** The host app's live player, named in its config for "live-player". */
class HostLivePlayer(val host: Host) : ILivePlayer by answeringHandler() {
    /**
     * Reports state code 2004 through the callback before returning the view; the test expects
     * that number in a live_player_statechange script sent to the page.
     */
    override fun onCreateLivePlayer(context: Context, params: LivePlayerParams?, showParams: ShowNativeViewParams, callback: ILivePlayer.Callback): View {
        callback.onStateChange(mapOf("code" to 2004))
        // The tag is the only way the tests locate this view inside the page core.
        return View(context).apply { tag = "host-player" }
    }

    /**
     * Each native view gets its own proxy, so a task such as livePlayerPlay is answered with task
     * = "livePlayerPlay".
     */
    override fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): ILivePlayer.EventHandler = answeringHandler()
}

/** The host app's live pusher, named in its config for "live-pusher". */
class HostLivePusher : ILivePusher by answeringHandler() {
    /**
     * Unlike the player, this reports no state change and only returns a tagged view.
     */
    override fun onCreateLivePusher(context: Context, params: LivePusherParams?, showParams: ShowNativeViewParams, callback: ILivePusher.Callback): View =
        View(context).apply { tag = "host-pusher" }

    override fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): ILivePusher.EventHandler = answeringHandler()
}

/** The host's live player and pusher, inserted by the page and run by its tasks. */
@RunWith(RobolectricTestRunner::class)
class LiveComponentsTest {

    @get:Rule
    val runtime = AppletRuntime()

    private fun launchWithComponents() {
        // Set ahead of launch, this maps each component type string the page asks for to a host
        // class name.
        FinAppClient.finAppConfig!!.componentClassNames =
            mapOf("live-player" to HostLivePlayer::class.java.name, "live-pusher" to HostLivePusher::class.java.name)
        runtime.launch()
    }

    @Test
    fun livePlayerFromTheHostsClassPlays() {
        launchWithComponents()
        // p1 is the key that later invokeNativeViewTask calls use to reach this view.
        val show = runtime.pageInvoke("showNativeView", """{"nativeViewId":"p1","type":"live-player","style":{"width":100,"height":60}}""")
        assertEquals("showNativeView:ok", show.getString("errMsg"))
        // The !! fails the test if the host's view was not inserted into the page core.
        runtime.host.pageView!!.pageCore.findViewWithTag<View>("host-player")!!
        assertTrue(RecordingWebView.scripts.any { it.contains("live_player_statechange") && it.contains("2004") })
        // The eventName arrives at the handler proxy as the called method's name, so the answer
        // carries task "livePlayerPlay" beside the bridge's own errMsg.
        val play = runtime.pageInvoke("invokeNativeViewTask", """{"nativeViewId":"p1","eventName":"livePlayerPlay","data":{}}""")
        assertEquals("livePlayerPlay", play.getString("task"))
        assertEquals("invokeNativeViewTask:ok", play.getString("errMsg"))
    }

    @Test
    fun livePusherFromTheHostsClassStarts() {
        launchWithComponents()
        runtime.pageInvoke("showNativeView", """{"nativeViewId":"s1","type":"live-pusher","style":{"width":100,"height":60}}""")
        runtime.host.pageView!!.pageCore.findViewWithTag<View>("host-pusher")!!
        // Same routing as the player: livePusherStart is the method the proxy sees and echoes
        // back.
        val start = runtime.pageInvoke("invokeNativeViewTask", """{"nativeViewId":"s1","eventName":"livePusherStart","data":{}}""")
        assertEquals("livePusherStart", start.getString("task"))
    }

    @Test
    fun theWindowHidesOnceThePushersPictureInPictureEnds() {
        // Plain launch without componentClassNames; this test builds the pusher context by hand.
        runtime.launch()
        // The pusher's view is attached to the activity's content before entering
        // picture-in-picture.
        val view = View(runtime.activity).also { runtime.activity.findViewById<ViewGroup>(android.R.id.content).addView(it) }
        // pipAllowed is set before enterPipMode is called.
        val pusher = LivePusherContext(runtime.host, null, view, null).apply { pipAllowed = true; enterPipMode(false) }
        // The host's shared player window records the pusher as being in picture-in-picture.
        assertTrue(PlayerWindowManager.obtainPlayerWindow(runtime.host).isLivePusherInPip())
        pusher.stopPipMode()
        // One second of main-looper time lets delayed hiding of the window run before the lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The window's view id must no longer be found in the activity.
        assertEquals(null, runtime.activity.findViewById<View>(R.id.fin_applet_player_window))
    }
}
