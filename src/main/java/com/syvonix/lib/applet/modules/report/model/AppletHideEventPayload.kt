/*
 * Holds the optional page path and the duration reported when an applet goes to the background.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * 小程序切入后台事件负载数据模型
 */
data class AppletHideEventPayload(
        val path: String?,
        val duration: Long
) : EventPayload() {
    override fun toString(): String {
        return "AppletHideEventPayload(path=$path, duration=$duration)"
    }
}
