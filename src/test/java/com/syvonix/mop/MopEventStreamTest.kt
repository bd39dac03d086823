/*
 * Checks that MopEventStream.send hands the sink given to onListen a map of channel, event and
 * body, and drops sends made before onListen or after onCancel.
 */
package com.syvonix.mop

import T3.i
import org.junit.Assert.assertEquals
import org.junit.Test

class MopEventStreamTest {

    @Test
    fun sendReachesTheListeningSinkAndIsDroppedWithNone() {
        val got = mutableListOf<Any?>()
        val stream = MopEventStream()
        stream.send("app", "dropped", null)
        stream.onListen(null, i { got += it })
        stream.send("app", "onShow", "body")
        stream.onCancel(null)
        stream.send("app", "dropped", null)
        assertEquals(listOf(mapOf("channel" to "app", "event" to "onShow", "body" to "body")), got)
    }
}
