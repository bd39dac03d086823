package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject

/** Payload of a report event; each event type has its own. */
open class EventPayload

/**
 * One APM event reported to the store server. The applet fields left null when the event is
 * recorded are filled in from the running applet's info. The fields are held by each event class
 * (serialised once, by their names); the constructor's values are for those classes to keep.
 */
@Suppress("UNUSED_PARAMETER")
abstract class Event<T>(
    val type: String,
    val desc: String,
    timestamp: Long,
    applet_id: String,
    applet_ver: String?,
    applet_sequence: Int?,
    is_gray: Boolean?,
    basic_pack_version: String?,
    organ_id: String?,
    api_url: String,
    payload: T,
    from: Int = 0,
    custom_data: JsonObject? = null
) {
    abstract val timestamp: Long
    abstract val applet_id: String
    abstract var applet_ver: String?
    abstract var applet_sequence: Int?
    abstract var is_gray: Boolean?
    abstract var basic_pack_version: String?
    abstract var organ_id: String?
    abstract val api_url: String
    abstract val payload: T
    abstract val from: Int
    open val custom_data: JsonObject? get() = null
}

/** An event of a type that has no class of its own. */
class TypedEvent<T>(
    type: String, desc: String, override val timestamp: Long, override val applet_id: String,
    override var applet_ver: String?, override var applet_sequence: Int?, override var is_gray: Boolean?,
    override var basic_pack_version: String?, override var organ_id: String?, override val api_url: String,
    override val payload: T, override val from: Int
) : Event<T>(type, desc, timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id,
    api_url, payload, from) {
    /** Set only when a stored custom event is read back. */
    override val custom_data: JsonObject? = null
}

/** An event that carries no applet version fields: the recorder fills them in. */
abstract class BareEvent(
    type: String, desc: String, override val timestamp: Long, override val applet_id: String,
    override val api_url: String, override val payload: EventPayload, override val from: Int
) : Event<EventPayload>(type, desc, timestamp, applet_id, null, null, null, null, null, api_url, payload, from) {
    override var applet_ver: String? = null
    override var applet_sequence: Int? = null
    override var is_gray: Boolean? = null
    override var basic_pack_version: String? = null
    override var organ_id: String? = null
}

class AppletCloseEvent(timestamp: Long, applet_id: String, api_url: String, payload: EventPayload, from: Int) :
    BareEvent("applet_close", "小程序关闭", timestamp, applet_id, api_url, payload, from)

class AppletStartFailEvent(timestamp: Long, applet_id: String, api_url: String, payload: EventPayload, from: Int) :
    BareEvent("applet_start_fail", "小程序启动失败", timestamp, applet_id, api_url, payload, from)

class AccessExceptionEvent(timestamp: Long, applet_id: String, api_url: String, payload: EventPayload, from: Int) :
    BareEvent("access_exception", "访问异常", timestamp, applet_id, api_url, payload, from)
