/*
 * Runs an offline web applet inside the home activity by inflating a container that holds a
 * navigation bar and a web layout. loadContent reads web.json and packageExtConfig.json from the
 * applet source path and then loads the entry file through a synthetic http(s) origin.
 * setupListeners wires the capsule, back button, insets and web container, while the more menu is
 * attached only on first show and repositioned on orientation changes. Capsule clicks go to a
 * process-wide handler when one exists and otherwise open the built-in menu. Key events reach an
 * accessibility overlay only when the applet enables accessibility.
 */
package com.syvonix.lib.applet.main.offline

import android.content.res.Configuration
import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.core.view.ViewCompat

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.modules.appid.AppIdUtils
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.startFeedBackAppletActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.ext.isHideLandscapeStatusBar
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebLayout
import com.syvonix.lib.applet.pageview.AppPage
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.widget.OrientationListenLayout
import com.syvonix.lib.applet.widget.WeakReferenceHolder

import java.io.File
import java.net.URL

import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.snapshot

internal class OfflineWebManager(
    private val appHost: AppHost,
    private val apisManager: ApisManager
) : OrientationListenLayout.OrientationChangedListener {

    private val activity: FinAppHomeActivity = appHost.activity
    private val appConfig: AppConfig = appHost.appConfig
    /**
     * An empty configured title lets onReceivedTitle show the web page's own title instead.
     */
    private val title: String by lazy {
        appConfig.getNavigationBarTitleText(null)
    }

    /**
     * Set once the more menu is added to the container, so it is added at most once and
     * updateOrientation does nothing before that.
     */
    private var layoutAdded = false
    var pageTitle: String? = null
    var pageSubtitle: String? = null
    var lastUpdateTime = System.currentTimeMillis()
    var originUrl = "https://finofflineweb.com"
        private set
    /**
     * Ensures the success transition and the cold_start event happen only once per manager, even
     * if loadContent runs again.
     */
    private var coldStarted = false
    private var accessibilityView: WeakReferenceHolder? = null
    /**
     * Holds the last URL handed to the web view; it stays null until a packageExtConfig.json is
     * found.
     */
    var loadedUrl: String? = null
        private set

    companion object {
        private const val TAG = "OfflineWebManager"
    }

    /**
     * Inflated against the root layout for its layout params but not attached, so the caller must
     * add it. The back button starts hidden because the web view has no history yet.
     */
    internal val container: ViewGroup by lazy {
        (activity.layoutInflater.inflate(
            R.layout.fin_applet_offline_web,
            appHost.getRootLayout(),
            false
        ) as ViewGroup).apply {
            findViewById<NavigationBar>(R.id.navigationBar).setAdaptToCapsule(true)
            findViewById<NavigationBar>(R.id.navigationBar).setLeftButtonVisible(false)
        }
    }

    internal val webLayout: FinHTMLWebLayout by lazy {
        FinHTMLWebLayout(
            appHost, apisManager, null, null,
            object : FinHTMLWebLayout.Callbacks {
                override fun onReceivedTitle(title: String) {
                    if (this@OfflineWebManager.title.isEmpty()) {
                        navigationBar.setTitle(title)
                    }
                }

                // Each history change re-checks canGoBack so the back button matches the web view.
                override fun onHistoryChanged() {
                    updateLeftButtonVisibility()
                }
            }
        )
    }

    private val navigationBar: NavigationBar by lazy {
        container.findViewById<NavigationBar>(R.id.navigationBar)
    }
    private val capsuleView: CapsuleView by lazy {
        activity.findViewById<CapsuleView>(R.id.capsuleView)
    }
    private val moreMenu: AbsMoreMenu by lazy {
        AbsMoreMenu.create(appHost)
    }

    fun show() {
        attachMoreMenu()
        moreMenu.show()
    }

    /**
     * Called from show, so the menu is added to the container lazily on first use.
     */
    private fun attachMoreMenu() {
        if (layoutAdded) {
            return
        }
        layoutAdded = true
        container.addView(
            moreMenu,
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            ).apply {
                // The menu fills the container and is anchored to the bottom; updateOrientation
                // may add a top alignment as well.
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
            }
        )
        moreMenu.setMoreMenuListener(MoreMenuListener())
        // The orientation listener fires only on changes, so the current orientation is applied
        // right away.
        updateOrientation(activity.screenOrientation())
    }

    /**
     * Fullscreen, custom and customV2 keep the configured style but hide the bar, and default
     * shows it. Any other value, for example an empty string, forces "hide" and also hides the
     * capsule.
     */
    private fun applyNavigationStyle() {
        val originStyle = appConfig.windowNavigationStyle
        val fullscreen = appConfig.windowFullscreen
        if (fullscreen) {
            navigationBar.setNavigationStyle(originStyle)
            navigationBar.visibility = View.GONE
        } else if (originStyle == "custom" || originStyle == "customV2") {
            navigationBar.setNavigationStyle(originStyle)
            navigationBar.visibility = View.GONE
        } else if (originStyle == "default") {
            navigationBar.setNavigationStyle("default")
            navigationBar.visibility = View.VISIBLE
        } else {
            navigationBar.setNavigationStyle("hide")
            navigationBar.visibility = View.GONE
            capsuleView.visibility = View.GONE
        }
    }

    private fun updateLeftButtonVisibility() {
        if (webLayout.canGoBack()) {
            navigationBar.setLeftButtonVisible(true)
        } else {
            navigationBar.setLeftButtonVisible(false)
        }
    }

    fun setupListeners() {
        capsuleView.setOnMoreButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val capsuleHandler = FinAppProcessClient.getCapsuleHandler()
                if (capsuleHandler != null) {
                    capsuleHandler.onMoreButtonClick(
                        activity,
                        appHost.appId,
                        CapsuleHandler.MoreButtonClickHandler(appHost)
                    )
                } else {
                    show()
                }
            }
        })
        navigationBar.setOnLeftButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                webLayout.goBack()
            }
        })
        // Pads the bar's top by the status bar inset, or by 0 when the landscape status bar is
        // hidden. The insets are returned unconsumed so later listeners still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar) { view, windowInsets ->
            val statusBarTopHeight = windowInsets.systemWindowInsetTop
            val top =
                if (isHideLandscapeStatusBar(activity, appHost.finAppConfig.uiConfig)) 0 else statusBarTopHeight
            view.setPadding(
                view.paddingLeft,
                top,
                view.paddingRight,
                view.paddingBottom
            )
            windowInsets
        }
        // Requests a fresh insets pass so the padding applies even if insets were already
        // dispatched.
        ViewCompat.requestApplyInsets(navigationBar)
        container.findViewById<OrientationListenLayout>(R.id.webContainer).setOnOrientationChangedListener(
            this
        )
        // -1 is MATCH_PARENT for both width and height.
        container.findViewById<OrientationListenLayout>(R.id.webContainer)
            .addView(webLayout, -1, -1)
        // The accessibility overlay is added after the web layout and brought to front, so it sits
        // above the page.
        if (appHost.finAppInfo.enableAccessibility == true) {
            accessibilityView = WeakReferenceHolder(activity)
            container.findViewById<OrientationListenLayout>(R.id.webContainer)
                .addView(accessibilityView, -1, -1)
            accessibilityView?.bringToFront()
        }
    }

    fun loadContent() {
        val root = appConfig.getMiniAppSourcePath(activity)
        val debug = AppIdUtils.isDebugMode(appHost.appId)

        var configJumped = false
        // In debug mode deleteAppFile runs for web.json before the existence check below.
        if (debug) {
            FileUtils.deleteAppFile(appHost, "web.json")
        }
        //读取web.json配置
        val configFile = File("$root/web.json")
        if (configFile.exists()) {
            val content = configFile.readText(Charsets.UTF_8)
            appConfig.initConfig(activity, appHost, content)
            configJumped = true
        }
        val webPageModel = AppPage.resolveNavigationBarMode(appConfig, null)
        applyWindowConfig(webPageModel)
        // The navigation style and bar styling apply only when web.json was read, while window and
        // menu config always apply.
        if (configJumped) {
            applyNavigationStyle()
            applyNavigationBarStyle(webPageModel)
        }
        applyMenuConfig(webPageModel)
        if (debug) {
            FileUtils.deleteAppFile(appHost, "packageExtConfig.json")
        }
        val packageExtConfigFile = File("$root/packageExtConfig.json")
        if (packageExtConfigFile.exists()) {
            val config = JSONObject(packageExtConfigFile.readText(Charsets.UTF_8))
            val miniprogramRoot = config.optString("miniprogramRoot")
            val entryFile = config.optString("entryFile")
            val queryParams = config.optString("queryParams")
            try {
                val originUrl = config.optString("originUrl", "https://finofflineweb.com")
                if (originUrl.isNotEmpty()) {
                    val url = URL(originUrl)
                    if (url.protocol == "https" || url.protocol == "http") {
                        this.originUrl = "${url.protocol}://${url.authority}"
                    } else {
                        FLog.e(TAG, "originUrl protocol is not http/https")
                    }
                }
            } catch (e: Exception) {
                FLog.e(TAG, "originUrl format error", e)
            }
            FLog.d(TAG, "loadContent miniprogramRoot:$miniprogramRoot entryFile:$entryFile queryParams:$queryParams originUrl:$originUrl")
            // With root "/r", miniprogramRoot "dist" and entryFile "index.html", this resolves to
            // "/r/dist/index.html".
            val file = File("$root/$miniprogramRoot", entryFile)
            var url = "$originUrl/finofflineweb${file.absolutePath}"
            if (queryParams.isNotEmpty()) {
                url = "$url?$queryParams"
            }
            webLayout.getWebView().loadUrl(url)
            loadedUrl = url
            if (!coldStarted) {
                FLog.d(TAG, "transitionToSuccessState, cold start")
                coldStarted = true
                appHost.transitionToSuccessState()
                appHost.getReporter().getEventRecorder().record("cold_start", "", null)
            }
        } else {
            FLog.e(TAG, "loadContent config file not exists")
        }
    }

    /**
     * Reapplies only the window config; the navigation style, bar style and menu are left as they
     * are.
     */
    fun reloadConfig() {
        applyWindowConfig(AppPage.resolveNavigationBarMode(appConfig, null))
    }

    override fun onOrientationChanged(orientation: Int) {
        updateOrientation(orientation)
    }

    private fun applyNavigationBarStyle(mode: Int) {
        AppPage.applyNavigationBarStyle(appHost.finAppConfig, navigationBar, mode)
        navigationBar.setBackgroundColor(AppPage.resolveBackgroundColor(appConfig, null))
        navigationBar.setTitle(title)
    }

    private fun applyWindowConfig(mode: Int) {
        val originStyle = appConfig.windowNavigationStyle
        val fullscreen = appConfig.windowFullscreen
        AppPage.applyWindowConfig(appHost, originStyle, fullscreen, mode)
    }

    fun forwardKeyEvent(event: KeyEvent) {
        accessibilityView?.forwardKeyEvent(webLayout.getWebView(), event)
    }

    /**
     * In portrait or float mode the menu's top is aligned to the web container, which leaves the
     * area above it uncovered. In landscape the rule is removed, so only the bottom anchor
     * remains.
     */
    private fun updateOrientation(orientation: Int) {
        if (!layoutAdded) return
        moreMenu.updateOrientation(orientation)
        val layoutParams = moreMenu.layoutParams as RelativeLayout.LayoutParams
        // alignTop
        val floatMode = appHost.finAppConfig.isFloatMode
        if (orientation == Configuration.ORIENTATION_PORTRAIT || floatMode) {
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.webContainer)
        } else {
            layoutParams.removeRule(RelativeLayout.ALIGN_TOP)
        }
        // Reassigning the params makes the rule change take effect in layout.
        moreMenu.layoutParams = layoutParams
    }

    /**
     * Sets the capsule mode and its more and close button visibility from config, then binds the
     * capsule to the navigation bar.
     */
    private fun applyMenuConfig(mode: Int) {
        AppPage.applyMoreMenuMode(capsuleView, mode)
        capsuleView.setButtonsVisible(
            !appConfig.isHideNavigationBarMoreButton(null),
            !appConfig.isHideNavigationBarCloseButton(null)
        )
        navigationBar.bindCapsule(capsuleView, null)
    }

    fun destroyWebView() {
        webLayout.getWebView().destroy()
    }

    /**
     * Returns false when accessibility is off or no overlay was created, so the caller keeps
     * default handling.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (appHost.finAppInfo.enableAccessibility == true) {
            accessibilityView?.let {
                return it.handleKeyEvent(event)
            }
        }
        return false
    }

    /**
     * Delegates to the snapshot extension on the web view; fullScreenshot is passed through
     * unchanged.
     */
    fun captureBitmap(fullScreenshot: Boolean): Bitmap? {
        return webLayout.getWebView().snapshot(fullScreenshot)
    }

    /** Opens the feedback screen when the user picks it in the more menu. */
    private inner class MoreMenuListener : AbsMoreMenu.OnMoreMenuItemClickListener {
        override fun onMoreMenuItemClick(itemId: String) {
            // Only the feedback item is handled here; other item ids are ignored.
            if (itemId == AbsMoreMenu.ITEM_FEEDBACK) {
                activity.startFeedBackAppletActivity(appHost.appId)
            }
        }
    }

}
