/*
 * A page of the applet as an Android view: it takes routing, lifecycle and page events and
 * forwards them to a PageCore. PageCore holds the page web view, the HTML layer and the refresh
 * layout. pageCore and the layouts are lateinit and must be set before any method that reads them
 * runs, onAttachedToWindow's log included. Per-page background colours and pull-down text styles
 * come from AppConfig for the current path. When vConsole is enabled, one console view from the
 * host moves into whichever page is shown, and only that page changes its visibility or state.
 */
package com.syvonix.lib.applet.pageview

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ui.base.BaseView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.refreshlayout.DefaultRefreshHeader
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.utils.ColorUtil
import org.json.JSONException
import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.snapshot

abstract class PageView(
    context: Context,
    val host: Host,
    var pagePath: String,
    protected val webApisManager: WebApisManager,
    val appService: AppServiceView
) : BaseView(context), PageCore.Listener {
    lateinit var pageCore: PageCore
    lateinit var webLayout: ViewGroup
    lateinit var pageLayout: ViewGroup
    lateinit var coverLayout: ViewGroup
    val finAppConfig: FinAppConfig = host.finAppConfig
    val appConfig: AppConfig = host.appConfig
    /**
     * Read once at construction; when false, every vConsole method below does nothing.
     */
    protected val vConsoleEnabled = VConsoleManager.isVConsoleEnabled(context, host)
    /**
     * Set by onShow and cleared by onHide.
     */
    protected var shown: Boolean = false

    /**
     * 自定标题
     */
    protected var customTitle: String? = null

    internal var referrer: PageReferrer? = null

    /**
     * Throws if read before pageCore is assigned; is 0 when the page web view is null, as
     * getViewIdOf shows.
     */
    val webViewId: Int
        get() = getViewIdOf(pageCore.pageWebView)

    private fun notifyPageCoreRefresh() {
        pageCore.refresh()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        FLog.d(TAG, "view@$webViewId onAttachedToWindow")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FLog.d(TAG, "view@$webViewId onDetachedFromWindow")
        // Hides the soft keyboard when the page leaves the window; HIDE_NOT_ALWAYS leaves it up if
        // the user forced it open.
        val inputMethodMgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodMgr?.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun setBackground(color: Int) {
        // Any exception, including an unset pageCore, is logged instead of thrown.
        try {
            pageCore.setBackgroundColor(color)

            val refreshHeader = pageCore.finRefreshLayout.header
            // The refresh header gets the same colour so the area revealed by pulling down matches
            // the page.
            if (refreshHeader is View) {
                refreshHeader.setBackgroundColor(color)
            }
        } catch (e: Exception) {
            FLog.e(TAG, null, e)
        }
    }

    fun setBackgroundTextStyle(color: String) {
        val refreshHeader = pageCore.finRefreshLayout.header
        if (refreshHeader is DefaultRefreshHeader) {
            refreshHeader.textView.setTextColor(ColorUtil.parseColor(color))
            val mChrysanthemumView = refreshHeader.chrysanthemumView
            // Only the exact string "#99ffffff", which textStyleColor gives for "light", picks the
            // light spinner pair; any other value, such as "#888888" for other styles, gets the
            // grey pair.
            if (TextUtils.equals(color, "#99ffffff")) {
                mChrysanthemumView.setColors(Color.parseColor("#1affffff"), Color.parseColor("#99ffffff"))
            } else {
                mChrysanthemumView.setColors(Color.parseColor("#1a888888"), Color.parseColor("#cc888888"))
            }
        }
    }

    fun setCoverVisibility(visibility: Boolean) {
        if (visibility) {
            coverLayout.visibility = View.VISIBLE
        } else {
            coverLayout.visibility = View.GONE
        }
    }

    /**
     * 打开下拉刷新
     */
    private fun enablePullDownRefresh(paramsString: String?) {
        runForWebViewIds(paramsString) {
            pageCore.startPullDownRefresh()
        }
    }

    /**
     * 关闭下拉刷新
     */
    private fun disablePullDownRefresh(paramsString: String?) {
        runForWebViewIds(paramsString) {
            notifyPageCoreRefresh()
        }
    }

    /**
     * Does nothing when the console view already sits in this pageLayout; paramsString is passed
     * to attach only while moving it.
     */
    fun attachPageWebView(paramsString: String?) {
        if (!vConsoleEnabled) {
            return
        }
        val vConsoleManager = host.vConsoleManager
        val vConsoleView = vConsoleManager.view
        val parent = vConsoleView.parent
        if (parent != pageLayout) {
            // Shows or hides the console by whether the HTML layer is active, before it is
            // detached from the previous page.
            syncVConsole(vConsoleManager)
            parent?.let {
                (it as ViewGroup).removeView(vConsoleView)
            }
            paramsString?.let {
                vConsoleManager.attach(it)
            }
            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            // Non-component hosts have a navigation bar, so the console starts below it rather
            // than covering it.
            if (!host.isComponent()) { // Host is not a component
                layoutParams.addRule(RelativeLayout.BELOW, R.id.navigationBar)
            }
            pageLayout.addView(vConsoleView, layoutParams)
        }
    }

    /**
     * Forwards the event once if this page's web view id appears in viewIds; null, empty or
     * non-matching arrays send nothing.
     */
    fun publishToViews(event: String, params: String, viewIds: IntArray?) {
        if (viewIds == null || viewIds.isEmpty()) {
            return
        }
        val webViewId = pageCore.pageWebView.viewId
        for (viewId in viewIds) {
            if (viewId == webViewId) {
                pageCore.publishEvent(event, params)
                return
            }
        }
    }

    fun loadUrl(url: String, openType: String) {
        FLog.d(TAG, "loadUrl($url, $openType) view@$webViewId")
        if (TextUtils.isEmpty(url)) return
        // pagePath is updated before the config is applied, so later lookups such as
        // tryStartPullDownRefresh use the new path; an empty url changes nothing.
        pagePath = url
        applyPageConfig(url, openType)
    }

    /**
     * Applies the background colour, then the pull-down text style, both looked up for url, and
     * only then asks pageCore to open the page with openType.
     */
    open fun applyPageConfig(url: String, openType: String) {
        val backgroundColor = appConfig.getBackgroundColor(context, url)
        setBackground(backgroundColor)
        val backgroundTextStyle = appConfig.getBackgroundTextStyle(context, url)
        setBackgroundTextStyle(textStyleColor(backgroundTextStyle))
        pageCore.openPage(openType)
    }

    fun getNavigationTitle(url: String?): String {
        // A custom title, when set, wins and url is ignored.
        return if (customTitle == null) {
            appConfig.getNavigationBarTitleText(url)
        } else {
            customTitle!!
        }
    }

    fun isHtmlLayerVisible(): Boolean {
        return pageCore.htmlWebLayout.isVisible()
    }

    fun isHtmlLayerReady(): Boolean {
        return pageCore.htmlWebLayout.isReady()
    }

    fun isPageCoreReady(): Boolean {
        return pageCore.isReady()
    }

    fun getHtmlWebViewUrl(): String {
        return pageCore.htmlWebViewUrl
    }

    fun syncVConsole(vConsoleManager: VConsoleManager) {
        if (pageCore.isHtmlActive()) {
            vConsoleManager.show()
        } else {
            vConsoleManager.hide()
        }
    }

    /**
     * Same matching as publishToViews, but calls dispatchEvent instead of publishEvent.
     */
    open fun dispatchToViews(event: String, params: String, viewIds: IntArray?) {
        if (viewIds == null || viewIds.isEmpty()) {
            return
        }
        val webViewId = pageCore.pageWebView.viewId
        for (viewId in viewIds) {
            if (viewId == webViewId) {
                pageCore.dispatchEvent(event, params)
                return
            }
        }
    }

    fun updateNavigation(visibility: Boolean, paramsString: String?): Boolean {
        pageCore.updateNavigation(visibility, paramsString)
        return true
    }

    fun sendEvent(event: String, paramsString: String?): Boolean {
        pageCore.sendEvent(event, paramsString)
        return true
    }

    /**
     * Runs runnable when paramsString is empty, has no "webviewIds" array, has an empty one, or is
     * not valid JSON. Otherwise it runs once per entry equal to this page's id: for
     * {"webviewIds":[3,5]} on view 5 it runs once, on view 4 never, and [5,5] runs it twice.
     * Entries that are not ints read as -1.
     */
    private fun runForWebViewIds(paramsString: String?, runnable: () -> Unit) {
        if (TextUtils.isEmpty(paramsString)) {
            runnable()
        } else {
            try {
                val jsonObject = JSONObject(paramsString)
                val webViewIds = jsonObject.optJSONArray("webviewIds")
                if (webViewIds == null) {
                    runnable()
                    return
                }
                val length = webViewIds.length()
                if (length < 1) {
                    runnable()
                    return
                }
                for (i in 0 until length) {
                    val viewId = webViewIds.optInt(i, -1)
                    if (viewId == webViewId) {
                        runnable()
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                runnable()
            }
        }
    }

    fun getPageViewUserAgent(): String {
        return pageCore.getCurrentPageUserAgent()
    }

    private fun getViewIdOf(view: FinWebView?): Int {
        return view?.viewId ?: 0
    }

    open fun navigateTo(url: String) {
        FLog.d(TAG, "Page route onNavigateTo view@${webViewId}, url:$url")
        loadUrl(url, "navigateTo")
    }

    open fun redirectTo(url: String) {
        FLog.d(TAG, "Page route onRedirectTo view@${webViewId}, url:$url")
        loadUrl(url, "redirectTo")
    }

    open fun onNavigateBack() {
        FLog.d(TAG, "Page route onNavigateBack view@${webViewId}")
        // Without a route listener on pageCore, navigating back does nothing here.
        if (pageCore.onAppRouteEvent != null) {
            pageCore.openType = "navigateBack"
            pageCore.navigateBack()
        }
    }

    open fun handleBackPress(): Boolean {
        return pageCore.handleBackPress()
    }

    open fun onShow() {
        shown = true
        pageCore.onShow()
        // In debug, the page in front takes the vConsole, with its button and console web view.
        attachPageWebView("{}")
        // Resets the console to state 0, which has effect only if the console now belongs to this
        // page.
        updateVConsoleState(0)
    }

    open fun onHide() {
        shown = false
        pageCore.onHide()
    }

    fun onDestroyPage() {
        pageCore.onDestroy()
    }

    fun isRunning(): Boolean {
        return pageCore.isRunning()
    }

    fun isLoaded(): Boolean {
        return pageCore.isLoaded()
    }

    override fun onPageEvent(
        pageCore: PageCore,
        event: String?,
        paramsString: String?,
        pageWebViewInstanceId: String?
    ) {
        // The console follows the HTML layer: shown when it is inserted, hidden when it is
        // removed, but only while the console belongs to this page; unknown events are ignored.
        if (EVENT_NAME_INSERT_HTML_WEBVIEW == event) {
            if (vConsoleEnabled) {
                val vConsoleManager = host.vConsoleManager
                val vConsoleView = vConsoleManager.view
                val parent = vConsoleView.parent
                if (parent == pageLayout) {
                    vConsoleManager.show()
                }
            }
        } else if (EVENT_NAME_REMOVE_HTML_WEBVIEW == event) {
            if (vConsoleEnabled) {
                val vConsoleManager = host.vConsoleManager
                val vConsoleView = vConsoleManager.view
                val parent = vConsoleView.parent
                if (parent == pageLayout) {
                    vConsoleManager.hide()
                }
            }
        } else if (EVENT_NAME_ENABLE_PULL_DOWN_REFRESH == event) {
            enablePullDownRefresh(paramsString)
        } else if (EVENT_NAME_DISABLE_PULL_DOWN_REFRESH == event) {
            disablePullDownRefresh(paramsString)
        }
    }

    override fun onPageEventNotify(
        pageCore: PageCore,
        event: String?,
        paramsString: String?,
        pageWebViewInstanceId: String?
    ) {
    }

    /**
     * Returns whether the config enables pull-down refresh for pagePath, even when no refresh is
     * started because pageCore is disabled or one is already running.
     */
    fun tryStartPullDownRefresh(): Boolean {
        val pullDownRefreshEnabled = appConfig.isEnablePullDownRefresh(pagePath)
        if (pullDownRefreshEnabled) {
            val finRefreshLayout = pageCore.finRefreshLayout
            if (pageCore.isEnabled && !finRefreshLayout.isRefreshing()) {
                finRefreshLayout.startRefresh(true)
            }
        }
        return pullDownRefreshEnabled
    }

    /**
     * Always reports success, whether or not a refresh was running.
     */
    fun stopPullDownRefresh(): Boolean {
        val finRefreshLayout = pageCore.finRefreshLayout
        if (finRefreshLayout.isRefreshing()) {
            finRefreshLayout.stopRefresh()
        }
        return true
    }

    fun captureScreenshot(full: Boolean): Bitmap? {
        // Captures whichever web view the user sees: the HTML layer when active, otherwise the
        // page web view.
        val webView = if (pageCore.isHtmlActive()) {
            pageCore.htmlWebLayout.getWebView()
        } else {
            pageCore.pageWebView
        }

        return webView.snapshot(full)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pageCore.htmlWebLayout.onActivityResult(requestCode, resultCode, data)
    }

    open fun updateVConsoleState(state: Int) {
        if (vConsoleEnabled) {
            val vConsoleManager = host.vConsoleManager
            val vConsoleView = vConsoleManager.view
            val parent = vConsoleView.parent
            if (parent == pageLayout) {
                vConsoleManager.updateState(state)
            }
        }
    }

    fun scrollToPosition(scrollTop: Int, duration: Int, webViewInstanceId: String) {
        // Animates scrollY of the inner view from its current value to scrollTop over duration
        // milliseconds.
        val animator = ObjectAnimator.ofInt(pageCore.pageWebView.innerView, "scrollY", scrollTop)
        animator.setDuration(duration.toLong()).start()
        // Called as soon as the animation starts, not when it ends.
        pageCore.onScroll(webViewInstanceId)
    }

    companion object {
        private const val TAG = "Page"
        private const val EVENT_NAME_INSERT_HTML_WEBVIEW = "insertHTMLWebView"
        private const val EVENT_NAME_REMOVE_HTML_WEBVIEW = "removeHTMLWebView"
        private const val EVENT_NAME_ENABLE_PULL_DOWN_REFRESH = "enablePullDownRefresh"
        private const val EVENT_NAME_DISABLE_PULL_DOWN_REFRESH = "disablePullDownRefresh"

        /** The pull-down text colour setBackgroundTextStyle takes for a style ("light" or "dark"). */
        fun textStyleColor(style: String): String = if (style == "light") "#99ffffff" else "#888888"
    }
}
