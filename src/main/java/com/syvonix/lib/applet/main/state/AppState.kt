/*
 * Keeps a single current launch state and moves it forward as the service reports start,
 * readiness, launch finish or errors. Each move goes through enter, so the old state is destroyed
 * before the new one is created. A game whose activity is FinAppHomeActivity goes to a cold start,
 * while anything else, and any relaunch, goes to page launch. Page errors wrap the current state
 * in ErrorState when one exists and otherwise end in FailureState. Events arriving through
 * dispatch are either published to the host, or applied to and forwarded to the current page.
 */
package com.syvonix.lib.applet.main.state

import android.view.View
import com.syvonix.lib.applet.controller.FullscreenHandlerProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.JsEventListener
import com.syvonix.lib.applet.main.AppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.callback.FinAppletEventCallback
import com.syvonix.lib.applet.main.component.AppAnyComponent
import com.syvonix.lib.applet.main.events.finAppletApiEventTypes
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.pagestate.ColdStartState
import com.syvonix.lib.applet.main.pagestate.PageLaunchState
import com.syvonix.lib.applet.main.pagestate.ServiceReadyState
import com.syvonix.lib.applet.main.pagestate.ServiceStartState
import com.syvonix.lib.applet.main.pagestate2.ErrorState
import com.syvonix.lib.applet.main.pagestate2.FailureState
import com.syvonix.lib.applet.main.pagestate2.LaunchState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.AppPage
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.pageview.PageView
import com.syvonix.lib.applet.utils.ColorUtil
import org.json.JSONObject

/**
 * Drives the launch through its states as the service reports: service start, service ready, the
 * first page, then success or failure. Also takes the service's page events (routes, toasts...).
 */
class AppState(private val host: Host) : JsEventListener, FinAppletEventCallback {

    /**
     * Null until the first transition; only enter assigns it.
     */
    private var state: AbsFinAppletState? = null

    private fun enter(next: AbsFinAppletState) {
        // The old state is destroyed first, and the new one is assigned before its onCreate runs.
        // A state that enters another from its own onCreate is therefore itself destroyed rather
        // than left running.
        state?.onDestroy()
        state = next
        next.onCreate()
    }

    fun onServiceStart(component: AppAnyComponent, params: String?) {
        enter(ServiceStartState(host, this, params))
    }

    fun onServiceReady(component: AppAnyComponent, params: String?) {
        enter(ServiceReadyState(host, this, params))
    }

    override fun onServiceStart() {
        FLog.d(TAG, "service started ${host.appId}")
    }

    /** The service is ready: the first page opens (a game starts instead). */
    override fun onServiceReady() {
        // A game hosted by any other activity falls through to the normal page launch.
        if (host.finAppInfo.isGame && host.activity is FinAppHomeActivity) {
            enter(ColdStartState(host))
        } else {
            enter(PageLaunchState(host, false))
        }
    }

    /** A started applet is started again: its page relaunches as its mode says. */
    fun onReLaunch() {
        // Same state as a first launch, but with its flag set to true.
        enter(PageLaunchState(host, true))
    }

    fun onPackagesInjected() {
        FLog.d(TAG, "packages injected")
    }

    fun showError(error: Error, showDialog: Boolean) {
        val pageCore = host.pageView?.pageCore
        // The dialog flag only matters when there is no page core to show the error on.
        if (pageCore != null) showPageError(pageCore, error) else onError(error, showDialog)
    }

    /**
     * Route events go through the event queue; the others go to the current page, whose navigation
     * bar, background and orientation the navigation-bar, home-button, background and orientation
     * events also set.
     */
    override fun dispatch(event: String, params: String, callback: ICallback) {
        // These are published to the host and answered at once, so they work even before any page
        // exists.
        if (event in finAppletApiEventTypes) {
            host.publishEvent(event, params, false, null)
            callback.onSuccess(null)
            return
        }
        val page = host.pageView
        // Without a page, nothing is applied or forwarded and the caller is told it failed.
        if (page == null) {
            callback.onFail()
            return
        }
        // Events not listed here still reach the page below. A missing or empty backgroundColor
        // leaves the background as it is.
        when (event) {
            "setNavigationBarTitle", "setNavigationBarColor" ->
                (page as? AppPage)?.let { it.updateNavigation(it.navigationBar.visibility == View.VISIBLE, params) }
            "setBackgroundColor" -> JSONObject(params).optString("backgroundColor").takeIf { it.isNotEmpty() }
                ?.let { page.setBackground(ColorUtil.parseColor(it)) }
            "setBackgroundTextStyle" -> page.setBackgroundTextStyle(PageView.textStyleColor(JSONObject(params).optString("textStyle")))
            "hideHomeButton" -> (page as? AppPage)?.hideHomeButton()
            "setPageOrientation" -> if (host is AppHost && page is AppPage) {
                // Orientation changes apply only when the host is an AppHost and the page an
                // AppPage.
                FullscreenHandlerProvider.obtain(host).applyPageOrientation(JSONObject(params).optString("pageOrientation"), page)
            }
        }
        page.sendEvent(event, params)
        callback.onSuccess(null)
    }

    override fun onLaunchFinished(startType: String, error: String, pageId: Int?) {
        enter(LaunchState(host, startType, host.pageView?.pagePath.orEmpty(), host.finAppInfo.sequence))
    }

    override fun onLaunchError(pageCore: PageCore?, error: String) {
        // Launch errors carry code 0 and use the message as both title and text.
        val launchError = Error(0, error, error)
        if (pageCore == null) onError(launchError, false) else showPageError(pageCore, launchError)
    }

    private fun showPageError(pageCore: PageCore, error: Error) {
        // With no current state to wrap, this ends in FailureState without a dialog instead.
        enter(ErrorState(state ?: return onError(error, false), pageCore, error))
    }

    override fun onError(error: Error, showDialog: Boolean) {
        enter(FailureState(host, error, showDialog))
    }

    companion object {
        private const val TAG = "AppState"
    }
}
