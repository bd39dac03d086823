/*
 * Finishes a successful launch. It records the launch end and success, and opens the applet
 * through a cold or hot start path. It reports the launch event, queries the favorite state, hides
 * the loading page when allowed, and restores or refreshes the Keep state.
 */
package com.syvonix.lib.applet.main.pagestate2

import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.modules.common.eventRecorder

/**
 * 小程序启动成功之后的页面Start
 */
internal class LaunchState(
        host: Host,
        private val startType: String,
        private val pagePath: String,
        private val launchSequence: Int?
) : AbsFinAppletState(host) {

    override fun onCreate() {
        super.onCreate()
        // Only the value "cold_start" counts as a cold start. Any other value is treated as hot,
        // both here and in openApplet.
        finContext.onAppLaunchEnd(startType == "cold_start", pagePath, launchSequence)
        stateHolder.updateLaunchState("success", sync = false)
        openApplet()
        reportLaunchEvent()
        // The more menu offers to add or remove the favorite by this state.
        if (host is AppHost) AppletFavoriteManager.instance.queryFavoriteState(host)

        val callback = FinAppProcessClient.appletLoadingCallback
        val shouldShowCustomContent = callback?.shouldShowCustomContent(finAppInfo) ?: false
        // With no loading callback, or one that shows no custom content, the loading page hides at
        // once. With custom content it hides only for an AppHost that allows it.
        if (!shouldShowCustomContent) {
            hideLoadingPage()
        } else {
            if (host is AppHost && host.canHideLoadingPage()) {
                hideLoadingPage()
            }
        }

        // 启动成功，恢复启动时自动 Keep 的操作
        val applet = stateHolder.getAppletCache()
            .findApplet(finAppInfo.appId, finAppInfo.appType)
        if (applet != null) {
            // A pending Keep restore takes priority and is cleared once applied. Otherwise the
            // host's Keep state is set to false and refreshed.
            if (stateHolder.needRestoreKeep()) {
                keepManager.restoreKeep(applet, stateHolder.getOriginalKeep())
                stateHolder.setNeedRestoreKeep(false)
            } else {
                host.updateKeepState(false)
                host.refreshKeepState()
            }
        }
    }

    private fun openApplet() {
        if (startType == "cold_start") {
            FinAppProcessClient.appletOpenCallback?.onAppletOpen(activity, finAppInfo.appId, finAppInfo)
        } else {
            host.onHotStart(true)
        }
    }

    private fun reportLaunchEvent() {
        val page = host.getPageEventInfo()
        // The duration read below comes from finContext after onCreate has already called
        // onAppLaunchEnd. A null appId is sent as an empty string.
        val launchPagePath = host.formatPagePath(page.pagePath)
        eventRecorder.recordLaunch(
            finAppInfo.appId ?: "", finAppInfo.appVersion, finAppInfo.sequence,
            finAppInfo.isGrayVersion, finAppInfo.frameworkVersion, finAppInfo.groupId,
            finAppInfo.finStoreConfig.apiServer,
            finContext.getAppLaunchDuration(), "",
            System.currentTimeMillis(), startType, launchPagePath, finAppInfo.from
        )
    }

    companion object

}
