/*
 * Builds an applet page's chrome around its PageCore. A RelativeLayout stacks the navigation bar,
 * the tab bar and the web layout, which holds the core with a cover layer over it. The tab bar
 * sits under the navigation bar or at the bottom, depending on the app config. applyPageConfig
 * restyles the bar for each url. The video full-screen flag, together with the core's embedded
 * full-screen flag and the window config, decides through refreshPageLayout and refreshSystemUi
 * which bars and window flags are shown. The companion's helpers map the navigation style to a
 * mode and apply it, so other classes can use them without a page.
 */
package com.syvonix.lib.applet.pageview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.controller.FullscreenHandlerProvider
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.utils.ColorUtil
import org.json.JSONObject

/**
 * An applet page: the navigation bar over the page core, and the tab bar of tab pages.
 */
@SuppressLint("ViewConstructor")
class AppPage(
    context: Context,
    host: Host,
    pagePath: String,
    webApisManager: WebApisManager,
    appService: AppServiceView
) : PageView(context, host, pagePath, webApisManager, appService) {

    /**
     * The fixed id lets the tab bar and web layout position themselves relative to the navigation
     * bar in the RelativeLayout rules.
     */
    val navigationBar = NavigationBar(context).apply { id = R.id.navigationBar }

    /**
     * The tab bar's items (pagePath, text...) come from the app config's tabBar; it stays empty,
     * and the page is no tab page, unless the page is one of the items.
     */
    private val tabBar = LinearLayout(context).apply {
        // A generated id is needed because the web layout's BELOW and ABOVE rules refer to the tab
        // bar by id.
        id = View.generateViewId()
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(Color.WHITE)
        visibility = View.GONE
    }

    /**
     * Set by setVideoFullscreen and cleared by resetPageLayout. It is only applied when
     * refreshPageLayout and refreshSystemUi run.
     */
    private var videoFullscreen = false

    /**
     * The height the tab bar takes on screen, 0 while it is hidden.
     */
    val realTabBarHeight: Int
        get() = if (tabBar.visibility == View.VISIBLE) tabBar.height else 0

    init {
        pageLayout = RelativeLayout(context)
        webLayout = FrameLayout(context)
        coverLayout = FrameLayout(context)
        pageCore = PageCore(host, this, webApisManager)
        pageCore.listener = this
        // The order matters: the core must exist before webLayout can hold it, and the bars must
        // be added before the rules that refer to their ids take effect.
        addView(pageLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        pageLayout.addView(navigationBar, RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        pageLayout.addView(tabBar, RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            // A top tab bar sits directly under the navigation bar; otherwise it is pinned to the
            // bottom.
            if (appConfig.isTopTabBar) addRule(RelativeLayout.BELOW, R.id.navigationBar) else addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
        pageLayout.addView(webLayout, RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            // With a top tab bar the content starts below that bar. Otherwise it starts below the
            // navigation bar and ends above the bottom tab bar, so neither bar covers the page.
            addRule(RelativeLayout.BELOW, if (appConfig.isTopTabBar) tabBar.id else R.id.navigationBar)
            if (!appConfig.isTopTabBar) addRule(RelativeLayout.ABOVE, tabBar.id)
        })
        webLayout.addView(pageCore, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webLayout.addView(coverLayout, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The root page gets no left button. Every other page starts with a back button.
        navigationBar.setLeftButtonVisible(!appConfig.isRootPath(pagePath))
        // On the only page of an applet started on a page other than its root, the button goes home.
        navigationBar.setOnLeftButtonClickListener {
            // isHomeButton is checked at click time, so the same button acts as home or back
            // depending on the current stack.
            if (isHomeButton()) host.publishEvent("reLaunch", JSONObject().put("url", appConfig.rootPath).toString(), true, null) else host.navigateBack()
        }
        val tabItems = appConfig.getTabBarItems()
        // Tab items are built only when the tab bar is not custom and this page's path is one of
        // the items, so isTabBarPage is true exactly on those pages.
        if (!appConfig.isCustomTabBar() && tabItems.any { it.first == appConfig.pagePath(pagePath) }) {
            tabItems.forEach { item ->
                tabBar.addView(TextView(context).apply {
                    text = item.second
                    gravity = android.view.Gravity.CENTER
                    // A tab click publishes switchTab with the item's path and does not change the
                    // tab bar itself.
                    setOnClickListener { host.publishEvent("switchTab", JSONObject().put("url", item.first).toString(), true, null) }
                }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            tabBar.visibility = View.VISIBLE
        }
    }

    /**
     * The bar's style, colour, title and back button are recomputed on each call, and the
     * orientation is applied only when the host is an AppHost. The base class runs last.
     */
    override fun applyPageConfig(url: String, openType: String) {
        val mode = resolveNavigationBarMode(appConfig, url)
        applyNavigationBarStyle(finAppConfig, navigationBar, mode)
        navigationBar.setBackgroundColor(resolveBackgroundColor(appConfig, url))
        navigationBar.setTitle(getNavigationTitle(url))
        navigationBar.setLeftButtonVisible(!appConfig.isRootPath(url))
        (host as? AppHost)?.let { FullscreenHandlerProvider.obtain(it).applyPageOrientation(appConfig.getPageOrientation(url), this) }
        super.applyPageConfig(url, openType)
    }

    /**
     * True only when the config asks for a home button and the stack holds this page and nothing
     * else.
     */
    private fun isHomeButton(): Boolean = appConfig.showBackToHomePage && host.getPageStack()?.pages == listOf(this)

    /** hideHomeButton: the bar's left button goes while it is the home button. */
    fun hideHomeButton() {
        if (isHomeButton()) navigationBar.setLeftButtonVisible(false)
    }

    fun setNavigationTitle(title: String) {
        customTitle = title
        navigationBar.setTitle(title)
    }

    /**
     * Shows or hides the bar; params may set its title, backgroundColor and frontColor.
     */
    fun updateNavigationBar(visibility: Boolean, paramsString: String?) {
        navigationBar.visibility = if (visibility) View.VISIBLE else View.GONE
        // The visibility change above always applies. A null or unparsable params string stops
        // here and leaves the title and colours as they were.
        val params = paramsString?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
        // has is checked so that an empty title can still be set on purpose, while empty colours
        // are ignored.
        if (params.has("title")) setNavigationTitle(params.optString("title"))
        params.optString("backgroundColor").takeIf { it.isNotEmpty() }?.let {
            navigationBar.setBackgroundColor(ColorUtil.parseColor(it))
        }
        params.optString("frontColor").takeIf { it.isNotEmpty() }?.let {
            navigationBar.setTitleColor(ColorUtil.parseColor(it))
        }
    }

    /**
     * Children are added only in init, so this is fixed for the page's life.
     */
    fun isTabBarPage(): Boolean = tabBar.childCount > 0

    private fun tabItem(index: Int): TextView? = tabBar.getChildAt(index) as? TextView

    fun setTabBadge(index: Int, text: String?) {
        val item = tabItem(index) ?: return
        // The first badge or dot stores the plain label in tag, so repeated calls do not stack.
        // For example, "Home" with badge "3" shows "Home (3)", a later null badge shows "Home"
        // again, and a red dot shows "Home •".
        val label = item.tag as? String ?: item.text.toString().also { item.tag = it }
        item.text = if (text.isNullOrEmpty()) label else "$label ($text)"
    }

    fun setRedDot(index: Int, show: Boolean) {
        val item = tabItem(index) ?: return
        val label = item.tag as? String ?: item.text.toString().also { item.tag = it }
        // Badge and dot share the stored label, so showing a dot replaces a badge's text and
        // hiding it shows the bare label.
        item.text = if (show) "$label •" else label
    }

    fun setTabItem(index: Int, text: String?, iconPath: String, selectedIconPath: String) {
        val item = tabItem(index) ?: return
        if (text != null) {
            // The new text also becomes the stored label, so later badges and dots build on it.
            item.tag = text
            item.text = text
        }
    }

    fun setTabBarStyle(color: String, selectedColor: String, backgroundColor: String, borderStyle: String) {
        if (color.isNotEmpty()) {
            // The colour is applied to every item, whether selected or not.
            for (i in 0 until tabBar.childCount) tabItem(i)?.setTextColor(ColorUtil.parseColor(color))
        }
        if (backgroundColor.isNotEmpty()) tabBar.setBackgroundColor(ColorUtil.parseColor(backgroundColor))
    }

    fun showOrHideTabBar(show: Boolean, animation: Boolean) {
        // A page without tab items keeps its bar hidden whatever the script asks.
        if (!isTabBarPage()) return
        tabBar.visibility = if (show) View.VISIBLE else View.GONE
        refreshLayout()
    }

    /**
     * While a same-layer video is full screen, the bars are hidden and the system bars too.
     */
    fun setVideoFullscreen(fullscreen: Boolean, refresh: Boolean) {
        videoFullscreen = fullscreen
        if (refresh) {
            // With refresh false only the flag changes, and a later refresh picks it up.
            refreshPageLayout()
            refreshSystemUi()
        }
    }

    fun resetPageLayout() {
        videoFullscreen = false
    }

    fun refreshPageLayout() {
        val hide = videoFullscreen || pageCore.videoEmbeddedFullScreen
        // The navigation bar is hidden during any video full screen, for non-default navigation
        // styles and for full-screen windows.
        navigationBar.visibility = if (hide || appConfig.windowNavigationStyle != "default" || appConfig.windowFullscreen) View.GONE else View.VISIBLE
        tabBar.visibility = if (!hide && isTabBarPage()) View.VISIBLE else View.GONE
        refreshLayout()
    }

    @Suppress("DEPRECATION")
    fun refreshSystemUi() {
        val window = host.activity.window
        // The window stays full screen if any of the three conditions holds, so leaving video full
        // screen in a full-screen applet keeps the flag.
        if (videoFullscreen || pageCore.videoEmbeddedFullScreen || appConfig.windowFullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    fun refreshLayout() {
        pageLayout.requestLayout()
    }

    companion object {
        const val NAVIGATION_MODE_DEFAULT = 0
        const val NAVIGATION_MODE_CUSTOM = 1
        const val NAVIGATION_MODE_HIDE = 2

        /**
         * "default" shows the bar; "custom"/"customV2" leave the page the whole screen under the
         * capsule; any other style hides both.
         */
        fun resolveNavigationBarMode(appConfig: AppConfig, url: String?): Int =
            when (appConfig.windowNavigationStyle) {
                "default" -> NAVIGATION_MODE_DEFAULT
                "custom", "customV2" -> NAVIGATION_MODE_CUSTOM
                else -> NAVIGATION_MODE_HIDE
            }

        /**
         * Turns the mode back into the bar's style name. Any mode other than the two known ones
         * becomes "hide".
         */
        fun applyNavigationBarStyle(finAppConfig: FinAppConfig, navigationBar: NavigationBar, mode: Int) {
            navigationBar.setNavigationStyle(
                when (mode) {
                    NAVIGATION_MODE_DEFAULT -> "default"
                    NAVIGATION_MODE_CUSTOM -> "custom"
                    else -> "hide"
                }
            )
        }

        /**
         * The navigation bar's colour; the app config gives none of its own, so it is white.
         */
        fun resolveBackgroundColor(appConfig: AppConfig, url: String?): Int = Color.WHITE

        @Suppress("DEPRECATION")
        fun applyWindowConfig(appHost: AppHost, style: String, fullscreen: Boolean, mode: Int) {
            val window = appHost.activity.window
            // The flag is set or cleared to match fullscreen on every call, so a stale value never
            // remains.
            if (fullscreen) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }

        fun applyMoreMenuMode(capsuleView: CapsuleView, mode: Int) {
            // The capsule is hidden only in hide mode. Custom mode keeps it over the full-screen
            // page.
            capsuleView.visibility = if (mode == NAVIGATION_MODE_HIDE) View.GONE else View.VISIBLE
        }
    }
}
