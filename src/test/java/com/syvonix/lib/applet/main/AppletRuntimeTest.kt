/*
 * Tests the applet screen end to end under Robolectric with the AppletRuntime rule. It covers the
 * first page of the downloaded package, bridge calls routed to their API classes, and navigation
 * with the onAppRoute events the service gets. It also covers subpackage pages that open once
 * their scripts are injected, the offline web applet, the capsule's more menu and close button,
 * and failed launches. failLaunch deletes the served applet before launch and waits for the
 * loading page's failure layout; later tests start from that state.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu
import com.syvonix.lib.applet.pageview.AppPage
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The applet screen: launch, pages, the service's bridge and a failed launch. */
@RunWith(RobolectricTestRunner::class)
class AppletRuntimeTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun opensTheFirstPageOfTheDownloadedPackage() {
        // After launch the index page shows, the detail page's file is unpacked with it, the
        // service got exactly one onAppRoute for index, and the load task reports completed.
        runtime.launch()
        val host = runtime.host
        assertEquals("pages/index/index", host.pageView?.pagePath)
        assertTrue(File(host.appConfig.getMiniAppSourcePath(runtime.activity), "pages/detail/detail.html").isFile)
        assertEquals("pages/index/index", JSONObject(runtime.serviceEvents("onAppRoute").single()).getString("path"))
        assertTrue(host.getAppletLoader().getLoadTask().isCompleted())
    }

    @Test
    fun routesSyncAndAsyncCallsToTheirApiClassAndBack() {
        runtime.launch()
        // The async setStorage answers errMsg, and the sync getStorageSync then reads the value
        // back from the same storage.
        assertEquals("setStorage:ok", runtime.invoke("setStorage", """{"key":"k","data":"v"}""").getString("errMsg"))
        assertEquals("v", runtime.invoke("getStorageSync", """{"key":"k"}""").getString("data"))
    }

    @Test
    fun navigatesBetweenPages() {
        runtime.launch()
        runtime.invoke("navigateTo", """{"url":"/pages/detail/detail"}""")
        // Holds the live page list, so the check after navigateBack sees the change without
        // reading the stack again.
        val pages = runtime.host.getPageStack()!!.pages
        assertEquals(listOf("pages/index/index", "pages/detail/detail"), pages.map { it.pagePath })
        runtime.invoke("navigateBack", "{}")
        assertEquals(listOf("pages/index/index"), pages.map { it.pagePath })
    }

    @Test
    fun opensAPageOfASubpackageOnceTheSubpackageIsFetchedAndLoaded() {
        // The runtime also serves subdemo, whose extras pages are not part of the first download.
        runtime.appId = "subdemo"
        runtime.launch()
        val page = File(runtime.host.appConfig.getMiniAppSourcePath(runtime.activity), "extras/pages/x/x.html")
        // The extras page is not on disk until navigateTo asks for it.
        assertFalse(page.exists())
        runtime.invoke("navigateTo", """{"url":"/extras/pages/x/x"}""")
        // navigateTo fetches and unpacks the extras subpackage and injects
        // extras_appservice.app.js into the service, while the index page stays in place.
        runtime.waitUntil { RecordingWebView.scripts.any { it.contains("extras_appservice.app.js") } }
        assertTrue(page.isFile)
        assertEquals("pages/index/index", runtime.host.pageView?.pagePath)
        // The service reports the subpackage's scripts loaded; the page opens.
        val loaded = RecordingWebView.scripts.last { it.contains("extras_appservice.app.js") }.substringAfterLast(", \"").substringBefore("\"")
        // The callback id is the last quoted argument of the injected script, taken after its
        // final ', "' and up to the next quote; answering injectHtmlCallback with it marks the
        // scripts loaded, and only then does the page open.
        runtime.bridge.invokeHandler("injectHtmlCallback", """{"callbackId":"$loaded"}""", 0)
        runtime.waitUntil { runtime.host.pageView?.pagePath == "extras/pages/x/x" }
    }

    @Test
    fun tellsTheServiceTheRedirectedPageWithItsQuery() {
        runtime.launch()
        // The query id=7 reaches the service as query.id, with openType redirectTo.
        runtime.invoke("redirectTo", """{"url":"/pages/detail/detail?id=7"}""")
        val route = JSONObject(runtime.serviceEvents("onAppRoute").last())
        assertEquals("redirectTo pages/detail/detail 7", "${route.getString("openType")} ${route.getString("path")} ${route.getJSONObject("query").getString("id")}")
    }

    @Test
    fun tellsTheServiceOnlyThePageOnTopAfterGoingBack() {
        runtime.launch()
        runtime.invoke("navigateTo", """{"url":"/pages/detail/detail"}""")
        runtime.invoke("navigateTo", """{"url":"/pages/detail/detail?n=2"}""")
        // Counts earlier events so only those caused by navigateBack are checked.
        val before = runtime.serviceEvents("onAppRoute").size
        // Going back two pages sends a single onAppRoute, for the index page now on top, not one
        // per page popped.
        runtime.invoke("navigateBack", """{"delta":2}""")
        val routes = runtime.serviceEvents("onAppRoute").drop(before).map { JSONObject(it) }
        assertEquals(listOf("navigateBack pages/index/index"), routes.map { "${it.getString("openType")} ${it.getString("path")}" })
    }

    @Test
    fun showsTheScreensOwnBarWithoutThePlatformsActionBar() {
        runtime.launch(ready = false)
        // The screen has no platform action bar; it draws its own bar.
        assertNull(runtime.activity.actionBar)
        val app = runtime.activity.application
        // Lists every declared activity whose theme is not Theme_Material_Light_NoActionBar; the
        // list must be empty, so a failure names the offending activities.
        val screens = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities!!
        assertEquals(emptyList<String>(), screens.filter { it.theme != android.R.style.Theme_Material_Light_NoActionBar }.map { it.name })
    }

    @Test
    fun showsAnOfflineWebAppletsEntryPageFromItsFilesWithItsBarAndMenu() {
        runtime.appId = "offlineweb"
        runtime.launch(ready = false)
        // An offline web applet has no page view, so the launch counts as done once the loading
        // page is gone.
        runtime.waitUntil { runtime.host.loadingPage.visibility == View.GONE }
        val container = runtime.host.offlineWebManager!!.container
        // The offline web container is a direct child of the screen's root layout.
        assertSame(runtime.host.getRootLayout(), container.parent)
        val webView = AppletRuntime.findWebView(container)!!
        val url = shadowOf(webView).lastLoadedUrl
        // The WebView loads the entry page from a finofflineweb URL under framework version 0.0.0.
        assertTrue(url, url.contains("/finofflineweb/") && url.endsWith("/framework/0.0.0/offlineweb/web/index.html"))
        // The WebView client serves that URL from the applet's files, read here through
        // shouldInterceptRequest.
        val page = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, url)
        assertTrue(page.data.reader().readText().contains("Offline web entry page"))
        assertEquals("Offline web", container.findViewById<NavigationBar>(R.id.navigationBar).title)
        // The first capsule button opens a more menu inside the container.
        runtime.host.capsuleView.buttonContainer.getChildAt(0).performClick()
        assertTrue((0 until container.childCount).any { container.getChildAt(it) is AbsMoreMenu && container.getChildAt(it).visibility == View.VISIBLE })
    }

    @Test
    fun showsTheFailureOfALaunch() {
        File(runtime.dataDir, "applets/demo").deleteRecursively()
        runtime.launch(ready = false)
        val failure = runtime.host.loadingPage.failureLayout
        runtime.waitUntil { failure.visibility == View.VISIBLE }
        val texts = (0 until (failure as ViewGroup).childCount).map { (failure.getChildAt(it) as TextView).text.toString() }
        // Only the form is checked: one text ends in a code in parentheses.
        assertTrue(texts.toString(), texts.any { it.endsWith(")") && it.contains("(") })
    }

    /**
     * Child 0 opens the more menu and child 1 closes the screen, as the tests below use them.
     */
    private val capsuleButtons get() = runtime.host.capsuleView.buttonContainer

    private fun failLaunch() {
        File(runtime.dataDir, "applets/demo").deleteRecursively()
        runtime.launch(ready = false)
        runtime.waitUntil { runtime.host.loadingPage.failureLayout.visibility == View.VISIBLE }
    }

    @Test
    fun givesTheMoreButtonToTheHostsCapsuleHandlerElseOpensTheMenu() {
        runtime.launch()
        // With no capsule handler set, the first button shows the menu in the root layout;
        // single() requires exactly one.
        capsuleButtons.getChildAt(0).performClick()
        val menu = runtime.host.getRootLayout().let { root -> (0 until root.childCount).map { root.getChildAt(it) } }.single { it is AbsMoreMenu }
        assertEquals(View.VISIBLE, menu.visibility)
        // The menu is clicked before the handler is set; by the end it must be gone, since the
        // click through the handler does not show it.
        menu.performClick()
        var clicked: String? = null
        // Once a CapsuleHandler is set, the button hands it the appId and the host instead; the
        // finally clears it so later tests get the menu again.
        FinAppProcessClient.setCapsuleHandler(object : CapsuleHandler {
            override fun onMoreButtonClick(activity: Activity, appId: String, handler: CapsuleHandler.MoreButtonClickHandler) {
                clicked = "$appId ${handler.host === runtime.host}"
            }
        })
        try {
            capsuleButtons.getChildAt(0).performClick()
        } finally {
            FinAppProcessClient.setCapsuleHandler(null)
        }
        assertEquals("demo true", clicked)
        assertEquals(View.GONE, menu.visibility)
    }

    @Test
    fun offersTheFavoriteByItsStateAndTheAboutScreenInTheMenu() {
        FinAppClient.finAppConfig!!.userId = "menu-user"
        runtime.launch()
        val favorites = AppletFavoriteManager.instance
        // Waits until the favorite state of this user and applet is known as false.
        runtime.waitUntil { favorites.isFavorite("menu-user", "demo") == false }
        capsuleButtons.getChildAt(0).performClick()
        // Menu items are found by tag; the favorite item's label follows the current state.
        val favorite = runtime.host.getRootLayout().findViewWithTag<TextView>(AbsMoreMenu.ITEM_FAVORITE)
        assertEquals("Add to favorites", favorite.text.toString())
        favorite.performClick()
        runtime.waitUntil { favorites.isFavorite("menu-user", "demo") == true }
        // Reopening the menu refreshes the label on the same view.
        capsuleButtons.getChildAt(0).performClick()
        assertEquals("Remove from favorites", favorite.text.toString())
        // About starts AboutAppletActivity through the application.
        runtime.host.getRootLayout().findViewWithTag<TextView>(AbsMoreMenu.ITEM_ABOUT).performClick()
        assertEquals(AboutAppletActivity::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
    }

    @Test
    fun closesTheAppletFromTheCapsuleWhoseOnlyButtonLeftAfterAFailedStartIsClose() {
        failLaunch()
        // After a failed start the more button is disabled and close stays enabled.
        assertEquals(listOf(false, true), listOf(capsuleButtons.getChildAt(0).isEnabled, capsuleButtons.getChildAt(1).isEnabled))
        capsuleButtons.getChildAt(1).performClick()
        // Close finishes the screen.
        assertTrue(runtime.activity.isFinishing)
    }

    @Test
    fun theBackKeyClosesTheScreenOfAFailedStart() {
        failLaunch()
        // The back key also finishes the screen of a failed start.
        runtime.activity.onBackPressed()
        assertTrue(runtime.activity.isFinishing)
    }

    @Test
    fun theFirstPageOfAnAppletStartedOnAnotherPageGoesHomeAndHidesThatButtonOnRequest() {
        // startParams opens the applet on the detail page, so its first page is not index and
        // shows a home button as the navigation bar's first child.
        runtime.launch(request = RemoteFinAppletRequest(runtime.apiServer, "demo").apply {
            startParams = FinAppInfo.StartParams("pages/detail/detail", null, null, null)
        })
        val button = (runtime.host.pageView as AppPage).navigationBar.getChildAt(0)
        assertEquals(View.VISIBLE, button.visibility)
        // hideHomeButton hides the button, yet a click on it still goes home.
        runtime.invoke("hideHomeButton")
        assertEquals(View.GONE, button.visibility)
        button.performClick()
        runtime.waitUntil { runtime.host.pageView?.pagePath == "pages/index/index" }
        runtime.pageLoaded()
        // Going home relaunches index with openType reLaunch, and the screen stays open.
        assertEquals("reLaunch", JSONObject(runtime.serviceEvents("onAppRoute").last()).getString("openType"))
        assertFalse(runtime.activity.isFinishing)
    }
}
