/*
 * Handles tab-bar requests for the current page: badges, red dots, visibility, style, and per-item
 * text and icons. invoke first checks that a page view exists, that the app config does not use a
 * custom tab bar, and that the page is a tab-bar page, failing with a message otherwise. Only
 * after those checks does it route the event to a handler that calls AppPage. Handlers that need a
 * tab index go through withTabIndex, which validates the index, runs the action and then reports
 * success.
 */
package com.syvonix.lib.applet.api.page

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.pageview.AppPage
import org.json.JSONObject

internal class TabBarApi(private val host: Host) : BaseApi(host.activity) {
    companion object {
        private const val SWTICH_TAB_BAR_BAGDE = "setTabBarBadge"
        private const val REMOVE_TAG_BAR_BADGE = "removeTabBarBadge"
        private const val SHOW_TAB_BAR_RED_DOT = "showTabBarRedDot"
        private const val HIDE_TAB_BAR_RED_DOT = "hideTabBarRedDot"
        private const val SHOW_TAB_BAR = "showTabBar"
        private const val HIDE_TAB_BAR = "hideTabBar"
        private const val SET_TAB_BAR_STYLE = "setTabBarStyle"
        private const val SET_TAB_BAR_ITEM = "setTabBarItem"
    }

    /**
     * Removal passes null as the badge text, whereas setTabBarBadge always passes a string.
     */
    private fun removeTabBarBadge(appPage: AppPage, param: JSONObject, callback: ICallback) {
        withTabIndex(param, callback) {
            appPage.setTabBadge(it, null)
        }
    }

    private fun setTabBarBadge(appPage: AppPage, param: JSONObject, callback: ICallback) {
        withTabIndex(param, callback) {
            // A missing text key gives an empty string rather than null, so this call never passes
            // null the way removeTabBarBadge does.
            val text = param.optString("text")
            appPage.setTabBadge(it, text)
        }
    }

    private fun setTabBarItem(appPage: AppPage, param: JSONObject, callback: ICallback) {
        withTabIndex(param, callback) {
            // text separates absent from present, so a missing key passes null. The icon paths
            // instead fall back to empty strings through optString.
            val text = if (param.has("text")) param.optString("text") else null
            val iconPathParam = param.optString("iconPath")
            val selectedIconPath = param.optString("selectedIconPath")
            appPage.setTabItem(it, text, iconPathParam, selectedIconPath)
        }
    }

    /**
     * No index is needed here. Missing style keys are passed as empty strings, and success is
     * reported unconditionally after the call.
     */
    private fun setTabBarStyle(appPage: AppPage, param: JSONObject, callback: ICallback) {
        val color = param.optString("color")
        val selectedColor = param.optString("selectedColor")
        val backgroundColor = param.optString("backgroundColor")
        val borderStyle = param.optString("borderStyle")
        appPage.setTabBarStyle(color, selectedColor, backgroundColor, borderStyle)
        callback.onSuccess(null)
    }

    /**
     * Built as a mutable list and then converted, giving the eight tab-bar event names.
     */
    override fun apis(): Array<String> {
        val apis = mutableListOf(
            SWTICH_TAB_BAR_BAGDE,
            REMOVE_TAG_BAR_BADGE,
            SHOW_TAB_BAR_RED_DOT,
            HIDE_TAB_BAR_RED_DOT,
            SHOW_TAB_BAR,
            HIDE_TAB_BAR,
            SET_TAB_BAR_STYLE,
            SET_TAB_BAR_ITEM
        )
        return apis.toTypedArray()
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val pageView = host.pageView
        if (pageView == null) {
            fail(callback, "not TabBar page")
            return
        }
        val appPage = pageView as AppPage
        val appConfig = pageView.appConfig
        // The custom tab bar is checked before the tab-bar page check, so an app with a custom tab
        // bar gets "custom TabBar" even on a page that is not a tab-bar page.
        if (appConfig.isCustomTabBar()) {
            fail(callback, "custom TabBar")
            return
        }
        if (!appPage.isTabBarPage()) {
            fail(callback, "not TabBar page")
            return
        }
        when (event) {
            SWTICH_TAB_BAR_BAGDE -> setTabBarBadge(appPage, param, callback)
            REMOVE_TAG_BAR_BADGE -> removeTabBarBadge(appPage, param, callback)
            SHOW_TAB_BAR_RED_DOT -> setTabBarRedDot(appPage, param, callback, true)
            HIDE_TAB_BAR_RED_DOT -> setTabBarRedDot(appPage, param, callback, false)
            SHOW_TAB_BAR -> showOrHideTabBar(appPage, param, callback, true)
            HIDE_TAB_BAR -> showOrHideTabBar(appPage, param, callback, false)
            SET_TAB_BAR_STYLE -> setTabBarStyle(appPage, param, callback)
            SET_TAB_BAR_ITEM -> setTabBarItem(appPage, param, callback)
        }
    }

    private fun showOrHideTabBar(appPage: AppPage, param: JSONObject, callback: ICallback, show: Boolean) {
        // animation defaults to false when absent, through optBoolean. No index is involved, so
        // this handler does not go through withTabIndex.
        appPage.showOrHideTabBar(show, param.optBoolean("animation"))
        callback.onSuccess(null)
    }

    private fun setTabBarRedDot(appPage: AppPage, param: JSONObject, callback: ICallback, show: Boolean) {
        withTabIndex(param, callback) {
            appPage.setRedDot(it, show)
        }
    }

    /**
     * Rejects a missing or negative index with onFail and never calls action. For example, index
     * -1 fails, while index 0 runs action(0) and then reports success. getInt throws JSONException
     * when the key is present but not numeric.
     */
    private fun withTabIndex(param: JSONObject, callback: ICallback, action: (Int) -> Unit) {
        if (!param.has("index")) {
            callback.onFail()
            return
        }
        val index = param.getInt("index")
        if (index < 0) {
            callback.onFail()
            return
        }
        action(index)
        callback.onSuccess(null)
    }
}
