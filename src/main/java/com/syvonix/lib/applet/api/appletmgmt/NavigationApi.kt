/*
 * Exposes four mini-program navigation events and forwards each of them, along with activity
 * results, to a single NavigateModuleHandler built from the host.
 */
package com.syvonix.lib.applet.api.appletmgmt

import android.content.Intent
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class NavigationApi(host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf(
            "navigateToMiniProgram",
            "navigateBackMiniProgram",
            "goToMiniProgram",
            "exitMiniProgram"
        )
    }

    /**
     * Built on first use, whether that comes from invoke or from onActivityResult, and reused
     * afterwards.
     */
    private val appletNavigateModuleHandler by lazy {
        NavigateModuleHandler(host)
    }

    /**
     * goToMiniProgram maps to navigateToAppWithInfo, and exitMiniProgram passes only the callback
     * to closeMiniProgram.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "navigateToMiniProgram" -> appletNavigateModuleHandler.navigateToMiniProgram(param, callback)
            "navigateBackMiniProgram" -> appletNavigateModuleHandler.navigateBackMiniProgram(param, callback)
            "goToMiniProgram" -> appletNavigateModuleHandler.navigateToAppWithInfo(param, callback)
            "exitMiniProgram" -> appletNavigateModuleHandler.closeMiniProgram(callback)
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        appletNavigateModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

}
