/*
 * Sets up the applet with Tbs disabled and debug mode on, then checks the vConsole. The console's
 * view must sit in the front page's layout. It and its button must be visible after the page
 * inserts an HTML web view. A consoleForwardLogs publish must be taken by the handler and passed
 * on as a script carrying the log text.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.view.View
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The vConsole of an applet in debug: on the page in front, and the console logs the service forwards. */
@RunWith(RobolectricTestRunner::class)
class VConsoleTest {

    @get:Rule
    val runtime = AppletRuntime { isDisableTbs = true; isDebugMode = true }

    @Test
    fun thePageTakesTheVConsoleAndItsWebViewTheServicesLogs() {
        runtime.launch()
        val console = runtime.host.vConsoleManager
        assertEquals(runtime.host.pageView!!.pageLayout, console.view.parent)
        val page = AppletRuntime.findWebView(runtime.host.pageView!!)!!
        (shadowOf(page).getJavascriptInterface(AppletRuntime.JS_INTERFACE) as JSBridgeInterface)
            .invokeHandler("insertHTMLWebView", """{"src":"https://x.test/"}""", 1)
        runtime.idle()
        assertEquals(View.VISIBLE, console.view.visibility)
        assertEquals(View.VISIBLE, console.view.vConsoleBtn.visibility)
        // handlePublish returns true when it takes the event.
        assertTrue(runtime.host.getVConsoleHandler().handlePublish("custom_event_consoleForwardLogs", """{"log":"hi"}""", "[]"))
        runtime.idle()
        assertTrue(RecordingWebView.scripts.any { it.contains("custom_event_consoleForwardLogs") && it.contains("hi") })
    }
}
