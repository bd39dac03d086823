/*
 * Exercises the SDK's page APIs through the runtime's service bridge. Where a call must come from
 * the page itself, it goes through the JavaScript interface registered on the page's web view.
 * Most tests launch the default applet and check views or activity state after each call. The
 * tab-bar tests instead launch unready and publish a serviceReady config with two tab pages.
 * Synchronous calls that wait on the main thread are made from a separate thread while the test
 * thread waits. A web-view chrome client and the pull-down header are also checked directly.
 */
package com.syvonix.lib.applet.api.page

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.PermissionRequest
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.page.view.refreshlayout.DefaultRefreshHeader
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebChromeClient
import com.syvonix.lib.applet.pageview.AppPage
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import com.syvonix.lib.applet.utils.ColorUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page APIs through the service's bridge: scrolling, keyboard, tab bar, window size, web-view URL. */
@RunWith(RobolectricTestRunner::class)
class PageApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * A getter, so each use finds the current page's web view and the bridge object registered on
     * it. Calls through it arrive as if sent by the page script rather than by the service.
     */
    private val pageBridge: JSBridgeInterface
        get() = shadowOf(AppletRuntime.findWebView(runtime.host.pageView!!)!!)
            .getJavascriptInterface(AppletRuntime.JS_INTERFACE) as JSBridgeInterface

    /** A sync call that blocks on the main thread's answer, made from the script's own thread. */
    private fun invokeFromScriptThread(event: String): JSONObject {
        val bridge = runtime.bridge
        var answer: String? = null
        // The handler answers only after the main thread has run the work, so it must not be
        // called on the test thread, which is the thread that would have to run it.
        Thread { answer = bridge.invokeHandler(event, "{}", 1) }.start()
        // The test thread waits here until the background call has stored its answer.
        runtime.waitUntil { answer != null }
        return JSONObject(answer!!)
    }

    private fun launchWithTabBar() {
        // Starts without the default ready step, so this test can send its own serviceReady config
        // carrying a tab bar.
        runtime.launch(ready = false)
        // Publishing needs the service web view, so wait until the service view holds one.
        runtime.waitUntil { runtime.host.stateHolder.serviceViewOrNull?.let { AppletRuntime.findWebView(it) } != null }
        // Two pages, both listed as tab bar items. The launched page is index, the first item, so
        // it opens as a tab-bar page.
        runtime.publish("custom_event_serviceReady", """{"pages":["pages/index/index","pages/detail/detail"],
            "tabBar":{"list":[{"pagePath":"pages/index/index","text":"Home"},{"pagePath":"pages/detail/detail","text":"Detail"}]}}""")
        // The page view is built only after the config arrives; pageLoaded then reports that page
        // as loaded.
        runtime.waitUntil { runtime.host.pageView != null }
        runtime.pageLoaded()
    }

    @Test
    fun scrollsTheReadyPage() {
        runtime.launch()
        // Publishes DOMContentLoaded from the page's side, so the page counts as ready before the
        // scroll call.
        pageBridge.publishHandler("custom_event_DOMContentLoaded", "{}", "[]")
        runtime.idle()
        assertEquals("pageScrollTo:ok", runtime.invoke("pageScrollTo", """{"scrollTop":100,"duration":0}""").getString("errMsg"))
        // The scroll is expected among the scripts the recording web view was asked to run, as a
        // script mentioning onPageScroll.
        assertTrue(RecordingWebView.scripts.any { it.contains("onPageScroll") })
    }

    @Test
    fun showsAndHidesTheKeyboard() {
        runtime.launch()
        assertEquals("showKeyboard:ok", runtime.invoke("showKeyboard").getString("errMsg"))
        // Idles so the main-thread work left by showKeyboard runs before the input method shadow
        // is checked.
        runtime.idle()
        val imm = runtime.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        assertTrue(shadowOf(imm).isSoftInputVisible)
        assertEquals("hideKeyboard:ok", runtime.invoke("hideKeyboard").getString("errMsg"))
        // No input field has focus, so there is no selection range to give.
        assertEquals("getSelectedTextRange:fail no focused input", runtime.invoke("getSelectedTextRange").getString("errMsg"))
    }

    @Test
    fun setsTheTabBarsBadgesRedDotsItemsAndStyle() {
        launchWithTabBar()
        val page = runtime.host.pageView as AppPage
        assertTrue(page.isTabBarPage())
        // Found once, here, because findTabBar matches on the first item's text Home, which
        // setTabBarItem later renames to Start.
        val tabBar = findTabBar(page)!!
        // The tab bar holds one TextView per item, in list order.
        fun text(i: Int) = (tabBar.getChildAt(i) as TextView).text.toString()
        assertEquals("setTabBarBadge:ok", runtime.invoke("setTabBarBadge", """{"index":1,"text":"3"}""").getString("errMsg"))
        // A badge appears as the count in parentheses after the item text; removing it restores
        // the plain text.
        assertEquals("Detail (3)", text(1))
        runtime.invoke("removeTabBarBadge", """{"index":1}""")
        assertEquals("Detail", text(1))
        runtime.invoke("showTabBarRedDot", """{"index":0}""")
        // A red dot appears as a bullet after the item text.
        assertEquals("Home •", text(0))
        runtime.invoke("hideTabBarRedDot", """{"index":0}""")
        assertEquals("Home", text(0))
        runtime.invoke("setTabBarItem", """{"index":0,"text":"Start"}""")
        assertEquals("Start", text(0))
        runtime.invoke("setTabBarStyle", """{"color":"#ff0000"}""")
        // The colour is checked on item 1, not the item just renamed, to show that the style
        // reaches items other than item 0.
        assertEquals(0xffff0000.toInt(), (tabBar.getChildAt(1) as TextView).currentTextColor)
        runtime.invoke("hideTabBar")
        assertEquals(View.GONE, tabBar.visibility)
        runtime.invoke("showTabBar")
        assertEquals(View.VISIBLE, tabBar.visibility)
        // Without an index, the badge call fails with a bare fail message.
        assertEquals("setTabBarBadge:fail", runtime.invoke("setTabBarBadge", """{"text":"1"}""").getString("errMsg"))
    }

    @Test
    fun switchesToTheTappedTab() {
        launchWithTabBar()
        // Clicks the second item, the Detail page, as a user would.
        findTabBar(runtime.host.pageView as AppPage)!!.getChildAt(1).performClick()
        // Switching is asynchronous, so wait until the page view shows the detail path.
        runtime.waitUntil { runtime.host.pageView?.pagePath == "pages/detail/detail" }
        runtime.pageLoaded()
        // The last route event must report switchTab, and the stack must hold one page, so a
        // switch replaces the page instead of pushing a new one.
        val route = JSONObject(runtime.serviceEvents("onAppRoute").last())
        assertEquals("switchTab pages/detail/detail", "${route.getString("openType")} ${route.getString("path")}")
        assertEquals(1, runtime.host.getPageStack()!!.pages.size)
    }

    @Test
    fun refusesTabBarCallsOnAPageWithoutTabBar() {
        runtime.launch()
        // The default launch has no tab bar config, so the call is refused.
        assertEquals("showTabBar:fail not TabBar page", runtime.invoke("showTabBar").getString("errMsg"))
    }

    @Test
    fun setsTheWindowSize() {
        runtime.launch()
        // Only the answer is checked, not any view size.
        assertEquals("setWindowSize:ok", runtime.invoke("setWindowSize", """{"width":750,"height":750}""").getString("errMsg"))
    }

    @Test
    fun givesTheUrlOfTheWebViewPage() {
        runtime.launch()
        // Before any web-view component exists, the page has no URL to give.
        assertEquals("getWebViewUrlSync:fail not web-view page", invokeFromScriptThread("getWebViewUrlSync").getString("errMsg"))
        // Inserts the web-view component from the page's side, as the page script would, then
        // idles so the component is created.
        pageBridge.invokeHandler("insertHTMLWebView", """{"src":"https://example.com/a"}""", 1)
        runtime.idle()
        // The URL comes back in data exactly as it was given in src.
        assertEquals("https://example.com/a", invokeFromScriptThread("getWebViewUrlSync").getString("data"))
    }

    @Test
    fun theWebViewPageGrantsOnlyTheCaptureItHasPermissionFor() {
        runtime.launch()
        // Only the camera permission is granted to the app.
        shadowOf(runtime.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val answers = ArrayList<Any>()
        // Each request records its answer: the granted list on grant, or the word deny.
        fun request(vararg resources: String) = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://example.com")
            override fun getResources() = resources
            override fun grant(granted: Array<out String>) { answers.add(granted.toList()) }
            override fun deny() { answers.add("deny") }
        }
        val client = FinHTMLWebChromeClient(runtime.activity)
        // Mixes a resource backed by the granted camera permission with one that is not; only
        // video capture is granted.
        client.onPermissionRequest(request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        // A request with nothing grantable is denied outright.
        client.onPermissionRequest(request(PermissionRequest.RESOURCE_MIDI_SYSEX))
        // One answer per request, in the order the requests were sent.
        assertEquals(listOf(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), "deny"), answers)
    }

    @Test
    fun setsThePagesNavigationBarAndTurnsTheScreen() {
        runtime.launch()
        val bar = (runtime.host.pageView as AppPage).navigationBar
        runtime.invoke("setNavigationBarTitle", """{"title":"Hello"}""")
        runtime.invoke("setNavigationBarColor", """{"frontColor":"#ffffff","backgroundColor":"#ff0000"}""")
        assertEquals("Hello", bar.title)
        // The navigation bar's background becomes a ColorDrawable of the given colour. frontColor
        // is sent but not checked.
        assertEquals(0xffff0000.toInt(), (bar.background as ColorDrawable).color)
        runtime.invoke("setPageOrientation", """{"pageOrientation":"landscape"}""")
        // landscape maps to user-landscape, which lets the sensor pick either landscape side.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, runtime.activity.requestedOrientation)
    }

    @Test
    fun setsThePagesBackgroundAndItsPullDownHeader() {
        runtime.launch()
        val pageCore = runtime.host.pageView!!.pageCore
        runtime.invoke("setBackgroundColor", """{"backgroundColor":"#00ff00"}""")
        assertEquals(0xff00ff00.toInt(), (pageCore.background as ColorDrawable).color)
        // The pull-down header takes the same colour as the page, so the area revealed while
        // pulling matches the page.
        assertEquals(0xff00ff00.toInt(), ((pageCore.finRefreshLayout.header as View).background as ColorDrawable).color)
    }

    @Test
    fun theBackgroundTextStyleColoursThePullDownText() {
        runtime.launch()
        val text = (runtime.host.pageView!!.pageCore.finRefreshLayout.header as DefaultRefreshHeader).textView
        // The page config's default style is dark.
        assertEquals(0xff888888.toInt(), text.currentTextColor)
        runtime.invoke("setBackgroundTextStyle", """{"textStyle":"light"}""")
        // light is expected to give this translucent white, parsed with the SDK's own ColorUtil.
        assertEquals(ColorUtil.parseColor("#99ffffff"), text.currentTextColor)
    }

    /**
     * Searches depth-first from the given view for the first LinearLayout whose first child is a
     * TextView reading Home, which is how the tab bar is recognised. It returns null once that
     * text has changed.
     */
    private fun findTabBar(view: View): LinearLayout? {
        if (view is LinearLayout && (view.getChildAt(0) as? TextView)?.text?.toString() == "Home") return view
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) findTabBar(view.getChildAt(i))?.let { return it }
        }
        return null
    }
}
