/*
 * Answers getMenuButtonBoundingClientRect synchronously with the capsule button container's rect
 * in dp, as a JSON string. It picks MenuHandler's portrait or landscape computation from the
 * activity's current orientation. It returns a failure result when the capsule has no button
 * container.
 */
package com.syvonix.lib.applet.api.menu

import android.content.res.Configuration
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.ext.screenOrientation
import org.json.JSONObject

internal class MenuButtonRectApi(private val host: AppHost) : SyncApi(host.activity) {

    private val menuHandler by lazy {
        MenuHandler(host)
    }

    override fun apis() = arrayOf("getMenuButtonBoundingClientRect")

    override fun invoke(event: String, param: JSONObject): String {
        val buttonContainer =
            host.capsuleView.buttonContainer ?: return getFailureRes(
                event,
                "buttonContainer is null"
            ).toString()
        val screenOrientation = host.activity.screenOrientation()
        // Any orientation other than portrait, including undefined, goes to the landscape
        // computation.
        return if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            menuHandler.getPortraitRect(buttonContainer, screenOrientation).toString()
        } else {
            menuHandler.getLandscapeRect(buttonContainer, screenOrientation).toString()
        }
    }

}
