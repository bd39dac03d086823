package com.syvonix.lib.applet.modules.report.model

/**
 * 小程序启动事件数据模型
 */
data class AppletLaunchEvent(
        override val timestamp: Long,
        override val applet_id: String,
        override var applet_ver: String?,
        override var applet_sequence: Int?,
        override var is_gray: Boolean?,
        override var basic_pack_version: String?,
        override var organ_id: String?,
        override val api_url: String,
        override val payload: EventPayload,
        override val from: Int
) : Event<EventPayload>("applet_launch", "小程序启动调用", timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload, from = from)
