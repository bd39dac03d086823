package com.syvonix.lib.applet.modules.report.model

import json.JsonBuilder

/** Payload of a report event; each event type has its own. */
open class EventPayload

/**
 * One APM event reported to the store server. The applet fields left null when the event is
 * recorded are filled in from the running applet's info.
 */
open class Event<T>(
    open val type: String,
    open val desc: String,
    open val timestamp: Long,
    open val applet_id: String,
    open var applet_ver: String?,
    open var applet_sequence: Int?,
    open var is_gray: Boolean?,
    open var basic_pack_version: String?,
    open var organ_id: String?,
    open val api_url: String,
    open val payload: T,
    open val from: Int = 0,
    open val custom_data: JsonBuilder? = null
)

class AppletCloseEvent(timestamp: Long, applet_id: String, api_url: String, payload: EventPayload, from: Int) :
    Event<EventPayload>("applet_close", "小程序关闭", timestamp, applet_id, null, null, null, null, null, api_url, payload, from = from)

class AppletStartFailEvent(timestamp: Long, applet_id: String, api_url: String, payload: EventPayload, from: Int) :
    Event<EventPayload>("applet_start_fail", "小程序启动失败", timestamp, applet_id, null, null, null, null, null, api_url, payload, from = from)

class AccessExceptionEvent(timestamp: Long, applet_id: String, api_url: String, payload: EventPayload, from: Int) :
    Event<EventPayload>("access_exception", "访问异常", timestamp, applet_id, null, null, null, null, null, api_url, payload, from = from)
