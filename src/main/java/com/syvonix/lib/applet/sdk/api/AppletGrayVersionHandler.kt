package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

/**
 * Host hook giving the extra key/value pairs sent with an applet's gray-release query.
 */
interface AppletGrayVersionHandler {
    fun getGrayAppletVersionConfigs(appletId: String): List<GrayAppletVersionConfig>?
}
