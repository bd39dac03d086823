/*
 * Builds the screen of an applet run in FinAppHomeActivity: a root FrameLayout stacking the host
 * view with its pages, the loading page and the top-right capsule. The offline web container and
 * the more menu are inserted into it later. Launch code drives it from outside: StateHolder calls
 * startOfflineWeb for offline web applets, and createPage gives the route code pages that share
 * one service view. It also reports the capsule's rectangle to the script and tracks location and
 * recording uses by token.
 */
package com.syvonix.lib.applet.main.host

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.AppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.offline.OfflineWebManager
import com.syvonix.lib.applet.main.startFeedBackAppletActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu
import com.syvonix.lib.applet.pageview.AppPage
import com.syvonix.lib.applet.pageview.PageView
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import org.json.JSONObject

/**
 * The host of an applet shown in its own screen (FinAppHomeActivity): the pages under the
 * capsule (more / close buttons), with the loading page over them until the launch ends.
 */
class AppHost(activity: FinAppHomeActivity, finAppInfo: FinAppInfo, error: Error?) : Host(
    activity, finAppInfo, false, false,
    FinAppClient.extensionApiManager.registeredApis.keys.toList(),
    FinAppClient.extensionWebApiManager.registeredApis.keys.toList(),
    null, error
) {

    /** The default loading page: a spinner with the applet's name, or the failure and a reload button. */
    private class LoadingPage(activity: FinAppHomeActivity, title: String?) : IFinAppletLoadingPage(activity) {
        /**
         * Shown first: a spinner above the applet title; a null title leaves the text empty.
         */
        override val loadingLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(ProgressBar(activity))
            addView(TextView(activity).apply { text = title })
        }
        private val failureTitle = TextView(activity)
        private val failureMessage = TextView(activity)
        /**
         * Starts GONE, so the failure texts and the reload button (R.id.btnFailReload) appear only
         * once something makes it visible; Host.retry hides it again.
         */
        override val failureLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            addView(failureTitle)
            addView(failureMessage)
            addView(TextView(activity).apply {
                id = R.id.btnFailReload
                setText(R.string.fin_applet_reload)
            })
        }
        override val failedNavigationBar = NavigationBar(activity).apply { visibility = View.GONE }
        override val capsuleView: CapsuleView? = null

        /**
         * White and clickable, so the loading page covers the pages under it and takes their
         * touches; the navigation bar is added last and lies over both layouts.
         */
        init {
            setBackgroundColor(Color.WHITE)
            isClickable = true
            addView(loadingLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(failureLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(failedNavigationBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        /**
         * Only sets the texts; whether failureLayout shows is left to the caller.
         */
        override fun onLoadingFailure(title: String, message: String) {
            failureTitle.text = title
            failureMessage.text = message
        }
    }

    /** Records the applet's own events (offline web loads...). */
    inner class Reporter {
        fun getEventRecorder(): Reporter = this

        fun record(name: String, extra: String, data: Map<String, Any>?) {
            stateHolder.reportEvent(name, upload = false)
        }
    }

    /** The capsule's place on screen, as the script's getMenuButtonBoundingClientRect gives it. */
    inner class MenuButtonHelper {
        /**
         * Converts the capsule buttons' window position and size from pixels to dp by dividing by
         * density. With density 3, a container at (900, 60) px sized 240 by 96 px gives left 300,
         * top 20, width 80, height 32, right 380, bottom 52. A width of 0 means it is not laid out
         * yet, so null is returned.
         */
        fun boundingClientRect(): JSONObject? {
            val view = capsuleView.buttonContainer
            if (view.width == 0) return null
            val density = activity.resources.displayMetrics.density
            val location = IntArray(2)
            view.getLocationInWindow(location)
            val left = (location[0] / density).toDouble()
            val top = (location[1] / density).toDouble()
            val width = (view.width / density).toDouble()
            val height = (view.height / density).toDouble()
            return JSONObject().put("left", left).put("top", top).put("width", width).put("height", height)
                .put("right", left + width).put("bottom", top + height)
        }
    }

    /**
     * The constructor only accepts FinAppHomeActivity, so this cast holds.
     */
    override val activity: FinAppHomeActivity get() = super.activity as FinAppHomeActivity

    val appContext: AppContext get() = AppContext[activity]

    /**
     * Must stay declared before rootLayout: property initializers run in order, and rootLayout
     * adds this view and loadingPage, which would still be null if declared after it.
     */
    val capsuleView = CapsuleView(activity).apply { id = R.id.capsuleView }

    override val loadingPage: IFinAppletLoadingPage = LoadingPage(activity, finAppInfo.appTitle)

    /**
     * Child order is the z-order: host view at the bottom, loading page over it, capsule top-right
     * over both.
     */
    private val rootLayout = FrameLayout(activity).apply {
        addView(getHostView(), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(loadingPage, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(capsuleView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END
        ))
    }

    /**
     * Set only by startOfflineWeb, so it stays null for applets that load a service.
     */
    internal var offlineWebManager: OfflineWebManager? = null
        private set

    private var orientationHandler: OrientationHandler? = null

    private val reporter = Reporter()

    private val menuButtonHelper = MenuButtonHelper()

    /** What the applet uses now (location, recording), by the token of each use. */
    private val usages = LinkedHashMap<String, String>()

    /** The built-in more menu, over the page; its feedback item opens the feedback screen. */
    private val moreMenu: AbsMoreMenu by lazy {
        // Made on the first more-button click without a capsule handler and added to rootLayout
        // then, so it lies above everything present at that time; only the feedback item is
        // handled here.
        AbsMoreMenu.create(this).also {
            rootLayout.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            it.setMoreMenuListener(object : AbsMoreMenu.OnMoreMenuItemClickListener {
                override fun onMoreMenuItemClick(itemId: String) {
                    if (itemId == AbsMoreMenu.ITEM_FEEDBACK) activity.startFeedBackAppletActivity(appId)
                }
            })
        }
    }

    init {
        // A capsule handler registered in the process takes over the more button; without one,
        // the built-in menu opens.
        capsuleView.setOnMoreButtonClickListener {
            FinAppProcessClient.getCapsuleHandler()?.onMoreButtonClick(activity, appId, CapsuleHandler.MoreButtonClickHandler(this))
                ?: moreMenu.run { updateOrientation(activity.screenOrientation()); show() }
        }
        capsuleView.setOnCloseButtonClickListener { closeApplet() }
    }

    fun getRootLayout(): ViewGroup = rootLayout

    fun getReporter(): Reporter = reporter

    fun menuButtonHelper(): MenuButtonHelper? = menuButtonHelper

    fun getOrientationHandler(): OrientationHandler? = orientationHandler

    fun setOrientationHandler(handler: OrientationHandler) {
        orientationHandler = handler
    }

    /** The offline web applet's files are unpacked: its page shows over the host view, under the loading page and capsule. */
    fun startOfflineWeb() {
        // Index 1 places the offline web content just above the host view and below the loading
        // page and capsule, so the loading page still covers it until hidden.
        offlineWebManager = OfflineWebManager(this, webApisManager).also {
            rootLayout.addView(it.container, 1)
            it.setupListeners()
            it.loadContent()
        }
    }

    /**
     * Every page gets the same service view; reading stateHolder.serviceView creates it, hidden
     * and 1 by 1 pixel, on first use.
     */
    override fun createPage(url: String): PageView = AppPage(activity, this, url, webApisManager, stateHolder.serviceView)

    /** The offline web content is up: the launch has succeeded. */
    fun transitionToSuccessState() {
        // Always reported as a cold start with no error and no page id, whatever isHotStart is.
        stateHolder.eventQueue.onLaunchFinished("cold_start", "", null)
    }

    fun refreshCapsule() {
        // bringToFront moves the capsule to the end of rootLayout's children, above views added
        // later such as the more menu.
        capsuleView.setButtonsVisible(
            !appConfig.isHideNavigationBarMoreButton(null), !appConfig.isHideNavigationBarCloseButton(null)
        )
        capsuleView.bringToFront()
    }

    /**
     * True once any page is on the stack, since pageView is the top page.
     */
    fun canHideLoadingPage(): Boolean = pageView != null

    /** The launch failed: the capsule stays over the failure so the applet can be closed. */
    fun onLaunchFailed() {
        // Posted to the UI thread so any thread may call it; the capsule is raised above the
        // loading page's failure layout so its close button stays reachable.
        activity.runOnUiThread {
            capsuleView.visibility = View.VISIBLE
            capsuleView.bringToFront()
        }
    }

    /**
     * Each token holds one use; a repeat token replaces the earlier kind.
     */
    fun notifyUsingLocation(token: String) {
        usages[token] = "location"
    }

    fun notifyUsingRecord(token: String) {
        usages[token] = "record"
    }

    @JvmOverloads
    fun cancelUsing(token: String, stop: Boolean = false) {
        FLog.d(TAG, "cancel using ${usages.remove(token)} stop=$stop")
    }

    /**
     * Destroys the offline web view, if any, before super.close() finishes the activity.
     */
    override fun close() {
        offlineWebManager?.destroyWebView()
        super.close()
    }

    companion object {
        private const val TAG = "AppHost"
    }
}
