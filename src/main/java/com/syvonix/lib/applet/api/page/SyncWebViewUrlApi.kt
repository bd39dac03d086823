/*
 * Exposes page navigation and UI requests to the bridge in both asynchronous and synchronous form.
 * The asynchronous invoke forwards every event, with its parameters serialized to a string, to
 * jsEventListener. The synchronous invoke answers only getWebViewUrlSync and returns null for
 * anything else. That synchronous answer is built on the main thread and handed back to the
 * calling thread through a CountDownLatch, and apis offers the navigation events only when the
 * host is not a component.
 */
package com.syvonix.lib.applet.api.page

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.JsEventListener
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

internal class SyncWebViewUrlApi(
    private val host: Host,
    private val jsEventListener: JsEventListener
) : SyncApi(host.activity) {
    companion object {
        private const val SWITCH_TAB = "switchTab"
        private const val NAVIGATE_TO = "navigateTo"
        private const val REDIRECT_TO = "redirectTo"
        private const val RE_LAUNCH = "reLaunch"
        private const val NAVIGATE_BACK = "navigateBack"
        private const val SHOW_TOAST = "showToast"
        private const val HIDE_TOAST = "hideToast"
        private const val SHOW_LOADING = "showLoading"
        private const val HIDE_LOADING = "hideLoading"
        private const val SET_NAVIGATION_BAR_TITLE = "setNavigationBarTitle"
        private const val SET_NAVIGATION_BAR_COLOR = "setNavigationBarColor"
        private const val SHOW_NAVIGATION_BAR_LOADING = "showNavigationBarLoading"
        private const val HIDE_NAVIGATION_BAR_LOADING = "hideNavigationBarLoading"
        private const val START_PULL_DOWN_REFRESH = "startPullDownRefresh"
        private const val STOP_PULL_DOWN_REFRESH = "stopPullDownRefresh"
        private const val SET_BACKGROUND_TEXT_STYLE = "setBackgroundTextStyle"
        private const val SET_BACKGROUND_COLOR = "setBackgroundColor"
        private const val HIDE_HOME_BUTTON = "hideHomeButton"
        private const val SET_PAGE_ORIENTATION = "setPageOrientation"
        private const val GET_WEBVIEW_URL_SYNC = "getWebViewUrlSync"
    }

    /**
     * Component hosts get the same list minus switchTab, navigateTo, redirectTo, reLaunch and
     * navigateBack; the remaining entries are identical in both branches.
     */
    override fun apis(): Array<String> {
        return if (host.isComponent) {
            arrayOf(
                SHOW_TOAST,
                HIDE_TOAST,
                SHOW_LOADING,
                HIDE_LOADING,
                SET_NAVIGATION_BAR_TITLE,
                SET_NAVIGATION_BAR_COLOR,
                SHOW_NAVIGATION_BAR_LOADING,
                HIDE_NAVIGATION_BAR_LOADING,
                START_PULL_DOWN_REFRESH,
                STOP_PULL_DOWN_REFRESH,
                SET_BACKGROUND_TEXT_STYLE,
                SET_BACKGROUND_COLOR,

                HIDE_HOME_BUTTON,
                SET_PAGE_ORIENTATION,
                GET_WEBVIEW_URL_SYNC
            )
        } else {
            arrayOf(
                SWITCH_TAB,
                NAVIGATE_TO,
                REDIRECT_TO,
                RE_LAUNCH,
                NAVIGATE_BACK,
                SHOW_TOAST,
                HIDE_TOAST,
                SHOW_LOADING,
                HIDE_LOADING,
                SET_NAVIGATION_BAR_TITLE,
                SET_NAVIGATION_BAR_COLOR,
                SHOW_NAVIGATION_BAR_LOADING,
                HIDE_NAVIGATION_BAR_LOADING,
                START_PULL_DOWN_REFRESH,
                STOP_PULL_DOWN_REFRESH,
                SET_BACKGROUND_TEXT_STYLE,
                SET_BACKGROUND_COLOR,

                HIDE_HOME_BUTTON,
                SET_PAGE_ORIENTATION,
                GET_WEBVIEW_URL_SYNC
            )
        }
    }

    /**
     * Nothing is handled locally here: even getWebViewUrlSync, when sent asynchronously, goes to
     * the listener as-is, with param turned into its JSON text.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        jsEventListener.dispatch(event, param.toString(), callback)
    }

    /**
     * Returns a JSON string for getWebViewUrlSync and null for every other event name.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        when (event) {
            GET_WEBVIEW_URL_SYNC -> {
                return requestWebViewUrl(event)
            }
            else -> {
                // do nothing
            }
        }
        return null
    }

    /**
     * Blocks the calling thread until the block posted to the main-thread handler has filled
     * result and counted the latch down. Each of the block's three exits counts down exactly once,
     * which is what releases await.
     */
    private fun requestWebViewUrl(event: String): String {
        // Written on the main thread and read after await; the countDown and await pair makes that
        // write visible to this thread.
        var result = ""
        val latch = CountDownLatch(1)
        MainThreadHandler.getHandler().post {
            val pageView = host.pageView
            // Each failure path counts down before returning from the lambda; leaving out
            // countDown would keep await waiting forever.
            if (pageView == null) {
                result = getFailureRes(event, "page error")
                latch.countDown()
                return@post
            }
            val pageCore = pageView.pageCore
            if (!pageCore.isWebViewPage()) {
                result = getFailureRes(event, "not web-view page")
                latch.countDown()
                return@post
            }
            // A web-view page with no URL still succeeds, with data set to an empty string rather
            // than null.
            result = getSuccessRes(event)
                .put("data", pageCore.htmlWebViewUrl ?: "")
                .toString()
            latch.countDown()
        }
        // await can throw InterruptedException; the result then becomes a failure carrying that
        // exception's message, replacing whatever the block set.
        try {
            latch.await()
        } catch (t: Throwable) {
            result = getFailureRes(event, t.localizedMessage)
        }

        return result
    }
}
