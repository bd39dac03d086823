/*
 * Checks under Robolectric that the applet activity's requestedOrientation follows the
 * pageOrientation of whichever page opens, driven through the AppletRuntime rule. The first test
 * launches with ready = false. Once the service WebView exists, it publishes its own serviceReady
 * config: a global landscape window with an auto override for the detail page. It then opens
 * detail and checks both orientations. The second test launches normally, with no setting, and
 * expects portrait.
 */
package com.syvonix.lib.applet.controller

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.controller.page.PageOrientationController
import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The applet screen's orientation follows each page's pageOrientation as the page opens. */
@RunWith(RobolectricTestRunner::class)
class OrientationControllerTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun turnsTheScreenAsEachPageOpens() {
        // Launches with ready = false; the test then waits for the service WebView and publishes
        // custom_event_serviceReady itself, so the window config below is the one in force.
        runtime.launch(ready = false)
        runtime.waitUntil { runtime.host.stateHolder.serviceViewOrNull?.let { AppletRuntime.findWebView(it) } != null }
        // The assertions below expect the global landscape to become
        // SCREEN_ORIENTATION_USER_LANDSCAPE and the detail page's auto to become
        // SCREEN_ORIENTATION_USER; the per-page key carries the .html suffix while the pages list
        // does not.
        runtime.publish("custom_event_serviceReady", """{"pages":["pages/index/index","pages/detail/detail"],
            "window":{"pageOrientation":"landscape"},"page":{"pages/detail/detail.html":{"window":{"pageOrientation":"auto"}}}}""")
        runtime.waitUntil { runtime.host.pageView != null }
        runtime.pageLoaded()
        assertTrue(runtime.host.getOrientationHandler() is PageOrientationController)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, runtime.activity.requestedOrientation)
        // The detail page's auto override replaces the global landscape as soon as navigateTo
        // returns, with no idle step before the check.
        runtime.invoke("navigateTo", """{"url":"/pages/detail/detail"}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, runtime.activity.requestedOrientation)
    }

    @Test
    fun keepsPagesWithoutASettingInPortrait() {
        runtime.launch()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, runtime.activity.requestedOrientation)
    }
}
