/*
 * Starts applets through the shared FinAppManager and checks what follows. The view tests hand the
 * manager a callback that puts the applet's view into a host activity's FrameLayout, and then look
 * the host up in HostRegistry by appId. launchAsView plays the service's ready event and the
 * page's load by hand through Robolectric shadows, so the first page opens inside that view. Other
 * tests cover gray versions chosen from the host's configs, a second start during the first, the
 * list of applets used, and a local applet's API white list. Static state, the gray handler, the
 * registered host and the extension API map, is reset after each test.
 */
package com.syvonix.lib.applet.client

import android.os.Looper
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.AbsApi
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.HostRegistry
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.AppletGrayVersionHandler
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.component.ComponentHolder
import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Starting applets through FinAppManager past the key check: a second start, the applets used
 * since, an applet shown as a view in the host's layout, and gray releases.
 */
@RunWith(RobolectricTestRunner::class)
class FinAppManagerStartTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * A getter, so each use reads the client's current manager.
     */
    private val manager get() = FinAppClient.finAppManager

    @After
    fun dropGrayHandler() {
        // The handler is static on the client, and one left set would apply its configs to later
        // tests.
        FinAppClient.grayVersionHandler = null
    }

    /** The registry outlives a test; a view shown in an earlier test's layout is not started again. */
    @After
    fun dropViewHost() {
        HostRegistry.removeHost("demo")
    }

    /** A host activity's layout, and a callback that adds the applet's view to it. */
    private val layout by lazy {
        // Built and set up on first use, so the layout belongs to a live activity's content view.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        FrameLayout(activity).also { activity.setContentView(it) }
    }
    /**
     * Adds the applet's view as a child of the layout when the component is created; errors and
     * size changes are ignored.
     */
    private val viewCallback = object : ComponentCallback {
        override fun onComponentCreated(holder: ComponentHolder) = layout.addView(holder.view)
        override fun onError(code: Int, message: String?) = Unit
        override fun onContentSizeChanged(width: Int, height: Int) = Unit
    }

    /** Starts the sample applet as a view in [layout]; its service reports ready and its first page loads. */
    private fun launchAsView(): Host {
        // Passing viewCallback makes the applet show as a view in the layout rather than as a new
        // screen.
        manager.dispatchToRemote(false, layout.context, RemoteFinAppletRequest(runtime.apiServer, "demo"), null, viewCallback)
        val host = HostRegistry.getHost("demo")!!
        // The service web view is created asynchronously, so its bridge can be looked up only once
        // it exists.
        runtime.waitUntil { host.stateHolder.serviceViewOrNull?.let { AppletRuntime.findWebView(it) } != null }
        // The ready event is published through the service bridge with the app config, as the
        // service script would do; the page is created only after it.
        val service = AppletRuntime.findWebView(host.stateHolder.serviceViewOrNull!!)!!
        (shadowOf(service).getJavascriptInterface(AppletRuntime.JS_INTERFACE) as JSBridgeInterface)
            .publishHandler("custom_event_serviceReady", AppletRuntime.APP_CONFIG, "[]")
        runtime.waitUntil { host.pageView != null }
        val page = AppletRuntime.findWebView(host.pageView!!)!!
        // The page's load is finished by hand with its last loaded URL, so the host treats the
        // first page as loaded.
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        runtime.idle()
        return host
    }

    @Test
    fun showsTheAppletAsAViewInTheHostsLayout() {
        manager.dispatchToRemote(false, layout.context, RemoteFinAppletRequest(runtime.apiServer, "demo"), null, viewCallback)
        val host = HostRegistry.getHost("demo")!!
        // The view is already the layout's first child right after the call, before the service
        // has started.
        assertSame(host.getHostView(), layout.getChildAt(0))
        runtime.waitUntil { host.stateHolder.serviceViewOrNull != null }
        // No activity was started, because the applet shows as a view.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun theAppletAsAViewOpensItsFirstPageInTheHostsView() {
        val host = launchAsView()
        assertSame(host.getHostView(), host.pageView!!.parent)
        // A single route event, with openType appLaunch, marks the first page.
        assertTrue(runtime.serviceEvents("onAppRoute").single().contains("\"openType\":\"appLaunch\""))
        assertTrue(host.getAppletLoader().getLoadTask().isCompleted())
    }

    @Test
    fun aSecondStartOfTheViewKeepsTheShownHostRegistered() {
        launchAsView()
        // Past the start debounce, the applet is started again in the same layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        manager.dispatchToRemote(false, layout.context, RemoteFinAppletRequest(runtime.apiServer, "demo"), null, viewCallback)
        runtime.idle()
        // The view in the layout is still the registered host's view after the second start.
        assertSame(layout.getChildAt(0), HostRegistry.getHost("demo")?.getHostView())
    }

    /** Starts the sample applet, which has a gray version 1.1.0 for hosts of tier beta, as a host of [tier]. */
    private fun startAsHostOf(tier: String): FinAppInfo {
        // Version 1.0.0 is the release, and 1.1.0 is offered only to hosts whose tier config is
        // beta.
        File(runtime.dataDir, "applets/demo/applet.json").writeText(
            """{"name":"Demo","version":"1.0.0","sequence":1,"codeId":"demo","groupId":"demo-group",
               "grayVersions":[{"userExt":{"tier":"beta"},"version":"1.1.0","sequence":2}]}"""
        )
        // The host reports the single config pair tier=<tier>.
        FinAppClient.grayVersionHandler = object : AppletGrayVersionHandler {
            override fun getGrayAppletVersionConfigs(appletId: String) = listOf(GrayAppletVersionConfig("tier", tier))
        }
        // Launches without the ready step; waiting for grayVersion to be set is enough to see
        // which version was chosen.
        runtime.launch(ready = false)
        runtime.waitUntil { runtime.host.finAppInfo.grayVersion != null }
        return runtime.host.finAppInfo
    }

    @Test
    fun startsTheGrayVersionForAHostWhoseConfigsMatch() {
        val info = startAsHostOf("beta")
        // Tier beta matches, so the gray version 1.1.0 is started.
        assertEquals(listOf(true, "1.1.0"), listOf(info.grayVersion, info.appVersion))
    }

    @Test
    fun startsTheReleaseForOtherHosts() {
        val info = startAsHostOf("stable")
        // Tier stable matches nothing, so the release 1.0.0 is started.
        assertEquals(listOf(false, "1.0.0"), listOf(info.grayVersion, info.appVersion))
    }

    @Test
    fun aSecondStartWhileTheFirstIsStartingAnswers11009() {
        val application = RuntimeEnvironment.getApplication()
        var code = 0
        // An appId no other test runs, so no earlier screen has it.
        manager.dispatchToRemote(false, application, RemoteFinAppletRequest(runtime.apiServer, "twice"))
        manager.dispatchToRemote(false, application, RemoteFinAppletRequest(runtime.apiServer, "twice"), object : FinCallback<String> {
            override fun onSuccess(result: String?) = Unit
            override fun onError(error: Int, message: String?) { code = error }
        })
        // The callback has already run when the call returns, so the refusal is given at once.
        assertEquals(11009, code)
        // Exactly one activity was started, by the first start.
        assertNotNull(shadowOf(application).nextStartedActivity)
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun listsAnAppletAsUsedOnceItHasRun() {
        // No applet is listed before any launch.
        assertFalse(manager.isUsedApplet("demo"))
        runtime.launch()
        assertTrue(manager.isUsedApplet("demo"))
        assertEquals(listOf("demo"), manager.getUsedApplets().map { it.id })
    }

    @Test
    fun aLocalAppletCallsOnlyTheHostApisOnItsWhiteList() {
        // Answers success for both names; only the white list decides which one the applet may
        // call.
        val api = object : AbsApi() {
            override fun apis() = arrayOf("hostListed", "hostUnlisted")
            override fun invoke(event: String, param: JSONObject, callback: ICallback) = callback.onSuccess(null)
        }
        // Registering in the client's shared map makes these host APIs, and the finally block
        // clears it for later tests.
        api.apis().forEach { FinAppClient.extensionApiManager.registeredApis[it] = api }
        try {
            val application = RuntimeEnvironment.getApplication()
            var code = 0
            // The local start's signature check refuses the host's key.
            manager.startApplet(application, LocalFinAppletRequest(runtime.apiServer, "demo", "1.0.0", null, null), object : FinCallback<String> {
                override fun onSuccess(result: String?) = Unit
                override fun onError(error: Int, message: String?) { code = error }
            })
            // 11001 is the error the refused signature check answers.
            assertEquals(11001, code)
            // Reads and discards any activity the refused start queued.
            shadowOf(application).nextStartedActivity
            // Past it, the applet runs from its local packages.
            runtime.launchLocal(listOf("hostListed"))
            assertTrue(runtime.host.finAppInfo.isLocalApplet)
            assertEquals("hostListed:ok", runtime.invoke("hostListed").getString("errMsg"))
            // hostUnlisted is registered but missing from the white list, so it is refused with
            // auth deny.
            assertEquals("hostUnlisted:fail auth deny", runtime.invoke("hostUnlisted").getString("errMsg"))
        } finally {
            FinAppClient.extensionApiManager.registeredApis.clear()
        }
    }
}
