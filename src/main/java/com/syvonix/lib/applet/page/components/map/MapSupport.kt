package com.syvonix.lib.applet.page.components.map

import com.syvonix.lib.applet.sdk.map.CustomMapEventHelper

/**
 * Maps (and their controllers) can be shown only with a map the host registered.
 */
object MapSupport {
    fun isMapEnabled(): Boolean = CustomMapEventHelper.getEventHandler() != null

    fun isMapControllerEnabled(): Boolean = CustomMapEventHelper.getEventHandler() != null
}
