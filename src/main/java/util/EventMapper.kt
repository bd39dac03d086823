package util

import collection.MapUtils
import plugin.EventPayload
import tuple.Pair2

object EventMapper {
    /** The event as the map sent on the event channel: its name and data. */
    @JvmStatic
    fun map(payload: EventPayload?): Map<String, Any?>? =
        payload?.let { MapUtils.mapOf(Pair2("name", it.name), Pair2("data", it.data)) }
}
