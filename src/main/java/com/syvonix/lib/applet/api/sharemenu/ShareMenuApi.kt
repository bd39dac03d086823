/*
 * Implements showShareMenu and hideShareMenu by toggling showForwardMenuByAppletApi on the host's
 * current page core. Each handler builds a list from the optional "menus" array, keeping only
 * shareAppMessage and shareTimeline. It uses that list to decide whether to change the flag. It
 * always reports success, even when there is no page view and nothing changes.
 */
package com.syvonix.lib.applet.api.sharemenu

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty

class ShareMenuApi(private val host: Host) : BaseApi(host.activity) {

    private fun applyHideShareMenu(param: JSONObject, callback: ICallback) {
        val menusList = arrayOf("shareAppMessage", "shareTimeline").toMutableList()
        if (!param.isNullOrEmpty()) {
            // A non-empty array replaces the default list with its recognised entries; a missing
            // or empty array keeps the default of both menus.
            param.optJSONArray("menus")?.let { menus ->
                val size = menus.length()
                if (size > 0) {
                    menusList.clear()
                    for (index in 0 until size) {
                        val menu = menus.optString(index)
                        if (menu == "shareAppMessage" || menu == "shareTimeline")
                            menusList.add(menu)
                    }
                }
            }
        }
        // If no recognised entry survived, both menus are restored, so {"menus":["foo"]} hides the
        // forward menu just as no parameter does.
        if (!menusList.contains("shareAppMessage") && !menusList.contains("shareTimeline")) {
            menusList.add("shareAppMessage")
            menusList.add("shareTimeline")
        }

        // The flag is cleared only when shareAppMessage is in the list; ["shareTimeline"] alone
        // leaves it unchanged.
        if (menusList.contains("shareAppMessage")) {

                host.getPageView()?.pageCore?.showForwardMenuByAppletApi = false

        }
        callback.onSuccess(null)
    }

    private fun applyShowShareMenu(param: JSONObject, callback: ICallback) {
        // Here the default is shareAppMessage alone, and unlike hide there is no fallback when
        // filtering leaves the list empty.
        val menusList = arrayOf("shareAppMessage").toMutableList()
        if (!param.isNullOrEmpty()) {
            param.optJSONArray("menus")?.let { menus ->
                val size = menus.length()
                if (size > 0) {
                    menusList.clear()
                    for (index in 0 until size) {
                        val menu = menus.optString(index)
                        if (menu == "shareAppMessage" || menu == "shareTimeline")
                            menusList.add(menu)
                    }
                }
            }
        }
        // So {"menus":["foo"]} leaves the flag as it was, while ["shareTimeline"] alone still
        // turns it on.
        if (menusList.contains("shareAppMessage") || menusList.contains("shareTimeline")) {
                host.getPageView()?.pageCore?.showForwardMenuByAppletApi = true

        }
            callback.onSuccess(null)

    }

    override fun apis(): Array<String> {
        return arrayOf("showShareMenu", "hideShareMenu")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "showShareMenu" -> {
                applyShowShareMenu(param, callback)
            }
            "hideShareMenu" -> {
                applyHideShareMenu(param, callback)

            }
        }
    }
}
