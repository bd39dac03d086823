/*
 * Handles the restartMiniProgram event by restarting the current applet at a given path. It splits
 * the path into a page part and a query string and passes both to host.restartApplet. Every call
 * is logged, and the callback gets success right after the restart is requested.
 */
package com.syvonix.lib.applet.api.restart

import com.syvonix.lib.applet.api.AbsApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.getPathWithoutHtml

/**
 * 重启小程序的module,以支持小程序“重新启动“功能
 */
class RestartAppApi(private val host: Host) : AbsApi() {

    override fun apis() = arrayOf(
        "restartMiniProgram"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("RestartAppModule", "event: $event   param: $param ")
        when (event) {
            "restartMiniProgram" -> {
                val path = param.optString("path")
                // A missing key and an empty path both fail here, since optString returns an empty
                // string for either.
                if (path.isEmpty()) {
                    callback.onFail(apiFail(event, "fail invalid path"))
                    return
                }
                val pathWithNoHtml = path.getPathWithoutHtml()
                // Everything after the first "?" becomes the query, so "pages/home?id=3" gives
                // "id=3", while a path without "?" gives null, which orEmpty turns into an empty
                // string.
                val params =
                    if (path.contains("?")) path.substring(path.indexOf("?") + 1) else null
                host.restartApplet(host.appId, pathWithNoHtml, params.orEmpty())
                callback.onSuccess(null)
            }
        }
    }

}
