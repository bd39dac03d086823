/*
 * Shows a runtime page error after the page has loaded, then tidies shared launch state. onCreate
 * picks between the web layout's legal-domain error and the generic error view by comparing the
 * error title with two localized strings. A component host gets the code and text through its
 * callback instead of either view.
 */
package com.syvonix.lib.applet.main.pagestate2

import android.view.View
import com.syvonix.lib.applet.R as AppResources
import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.main.state.PageStatus
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.modules.ext.nullToEmpty

/**
 * 小程序运行时的错误状态
 */
internal class ErrorState(
        preState: PageStatus,
        private val pageCore: PageCore,
        private val error: Error
) : AbsFinAppletState(pageCore.host) {

    /**
     * Component hosts get the text that getErrorMessage builds with show = false, so nothing is
     * drawn. Otherwise the web layout is made visible before showError runs. In both branches
     * loading stops, the toast hides and the page state resets.
     */
    private fun showLegalError() {
        if (host.isComponent) {
            val message = pageCore.htmlWebLayout.getErrorMessage(DomainCheckResult.LEGAL, show = false)
            (host as ComponentHost).callback.onError(
                error.errCode,
                message
            )
        } else {
            pageCore.htmlWebLayout.visibility = View.VISIBLE
            pageCore.htmlWebLayout.showError(DomainCheckResult.LEGAL)
        }
        pageCore.stopLoading()
        pageCore.toastView.hide()
        pageCore.resetPageState()
    }

    private fun showErrorView() {
        if (host.isComponent) {
            (host as ComponentHost).callback.onError(
                error.errCode,
                error.title.nullToEmpty()
            )
        } else {
            // Only code 12017 puts the error view in lazy-load mode. Every other code turns it
            // off, so a reused view does not keep the previous setting.
            if (error.errCode == 12017) {
                pageCore.errorView.setLazyLoadMode(true)
            } else {
                pageCore.errorView.setLazyLoadMode(false)
            }
            // The code is appended in parentheses: title "Load failed" with code 12017 shows "Load
            // failed(12017)".
            pageCore.errorView.title = (error.title + "(${error.errCode})")
            pageCore.errorView.visibility = View.VISIBLE
        }
    }

    override fun onCreate() {
        super.onCreate()
        hideLoadingPage()
        if (error.title == activity.getString(AppResources.string.fin_applet_page_not_found) ||
            error.title == activity.getString(AppResources.string.fin_applet_page_not_found_notice)
        ) {
            showLegalError()
        } else {
            showErrorView()
        }
        // The host is told which page path failed before the navigation title is cleared.
        host.onPageError(pageCore.path)

        host.pageView?.pageCore?.setNavigationBarTitle("")
        // 恢复启动时自动 Keep 的操作
        val applet = stateHolder.getAppletCache()
            .findApplet(finAppInfo.appId, finAppInfo.appType)
        // The flag is cleared after restoring, so later states that check it skip the restore.
        if (applet != null && stateHolder.needRestoreKeep()) {
            keepManager.restoreKeep(applet, stateHolder.getOriginalKeep())
            stateHolder.setNeedRestoreKeep(false)
        }
    }

    companion object

}
