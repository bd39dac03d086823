/*
 * Checks pull-down refresh on a page whose window config enables it. The applet is launched
 * without being marked ready, so the test can send serviceReady itself with enablePullDownRefresh
 * set. It then waits for the page and calls the page bridge to start and stop the refresh. While
 * refreshing, the header must show the loading text and the page must be sent onPullDownRefresh.
 * After stopping, refreshing must be off while pull-down stays enabled.
 */
package com.syvonix.lib.applet.page.view

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.page.view.refreshlayout.DefaultRefreshHeader
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The pull-down refresh of a page whose window enables it, driven from the page's bridge. */
@RunWith(RobolectricTestRunner::class)
class RefreshHeaderTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun refreshesAndStopsWithTheHeaderShowingLoading() {
        // With ready = false, serviceReady is not sent on its own, so the window config below is
        // the one in force.
        runtime.launch(ready = false)
        // The publish needs the service web view to exist.
        runtime.waitUntil { runtime.host.stateHolder.serviceViewOrNull?.let { AppletRuntime.findWebView(it) } != null }
        runtime.publish("custom_event_serviceReady", """{"pages":["pages/index/index"],"window":{"enablePullDownRefresh":true}}""")
        runtime.waitUntil { runtime.host.pageView != null }
        runtime.pageLoaded()
        val pageCore = runtime.host.pageView!!.pageCore
        // The bridge is the page web view's JavaScript interface registered as "FinChatJSCore".
        val bridge = shadowOf(AppletRuntime.findWebView(runtime.host.pageView!!)!!).getJavascriptInterface("FinChatJSCore") as JSBridgeInterface
        bridge.invokeHandler("enablePullDownRefresh", "{}", 1)
        runtime.waitUntil { pageCore.finRefreshLayout.isRefreshing() }
        val header = pageCore.finRefreshLayout.header as DefaultRefreshHeader
        assertEquals(runtime.activity.getString(R.string.fin_applet_loading), header.textView.text.toString())
        runtime.waitUntil { RecordingWebView.scripts.any { it.contains("onPullDownRefresh") } }
        // Uses callback id 2, distinct from the first call's id 1.
        bridge.invokeHandler("disablePullDownRefresh", "{}", 2)
        runtime.waitUntil { !pageCore.finRefreshLayout.isRefreshing() }
        assertFalse(pageCore.finRefreshLayout.isRefreshing())
        // Stopping a refresh does not turn pull-down refresh off.
        assertTrue(pageCore.finRefreshLayout.isEnabled)
    }
}
