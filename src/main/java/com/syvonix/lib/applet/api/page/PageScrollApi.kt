/*
 * Handles the pageScrollTo request by scrolling the current page view to a vertical offset. invoke
 * hands only that event to scrollPage, which converts scrollTop from dp to pixels and passes it,
 * with duration and scrollId, to the page view.
 */
package com.syvonix.lib.applet.api.page

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.DisplayUtils
import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.isTrue

internal class PageScrollApi(private val host: Host) : BaseApi(host.activity) {
    companion object {
        private const val PAGE_SCROLL_TO = "pageScrollTo"
    }

    private fun scrollPage(param: JSONObject, callback: ICallback) {
        // An empty parameter object is rejected, but any single key, even an unrelated one, passes
        // this check. Missing values then default through optInt and optString, to 0 and an empty
        // string.
        if (param.length() < 1) {
            callback.onFail()
            return
        }
        val pageView = host.pageView
        if (!pageView?.isPageCoreReady().isTrue()) {
            return
        }
        val scrollTop = DisplayUtils.dp2px(context, param.optInt("scrollTop"))
        val duration = param.optInt("duration")
        val scrollId = param.optString("scrollId")
        pageView?.scrollToPosition(scrollTop, duration, scrollId)
        callback.onSuccess(null)
    }

    override fun apis(): Array<String> {
        return arrayOf(
            PAGE_SCROLL_TO
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            PAGE_SCROLL_TO -> {
                scrollPage(param, callback)
            }
            else -> {
                // do nothing
            }
        }
    }
}
