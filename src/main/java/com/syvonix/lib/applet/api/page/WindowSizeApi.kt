/*
 * Handles setWindowSize by converting the requested width and height from rpx to pixels and
 * reporting them to a component host's callback.
 */
package com.syvonix.lib.applet.api.page

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import org.json.JSONObject

internal class WindowSizeApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val SET_WINDOW_SIZE = "setWindowSize"
    }

    override fun apis(): Array<String> {
        return arrayOf(SET_WINDOW_SIZE)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            SET_WINDOW_SIZE -> {
                // Missing width or height default to 0 before conversion. A host that is not a
                // ComponentHost, or one with no callback, is not notified, yet success is still
                // reported.
                val width = DimensionUtils.rpxToPx(param.optInt("width", 0), host.activity)
                val height = DimensionUtils.rpxToPx(param.optInt("height", 0), host.activity)
                (host as? ComponentHost)?.callback?.onContentSizeChanged(width, height)
                callback.onSuccess(null)
            }
        }
    }
}
