/*
 * Answers one synchronous event, getGlobalVariables, with a JSON string that carries the launch
 * options built from the host's start params and applet config; any other event yields null.
 */
package com.syvonix.lib.applet.api.globalvariables

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.service.buildLaunchOptions
import org.json.JSONObject

class GlobalVariablesApi(private val host: Host) : SyncApi(host.activity) {

    override fun apis() = arrayOf(
        "getGlobalVariables"
    )

    /**
     * The !! cannot throw here, because that branch only runs when event equals the non-null
     * literal.
     */
    override fun invoke(event: String?, param: JSONObject?): String? {
        return when (event) {
            "getGlobalVariables" -> this.buildGlobalVariables(event!!)
            else -> null
        }
    }

    private fun buildGlobalVariables(event: String): String {
        val launchOption = buildLaunchOptions(this.host.finAppInfo.startParams, this.host.appConfig)
        return getSuccessRes(event)
            .put("_launchOption", launchOption)
            .put("dataType", "String")
            .toString()
    }

}
