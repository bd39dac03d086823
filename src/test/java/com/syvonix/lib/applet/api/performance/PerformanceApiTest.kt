/*
 * Checks the performance APIs through the bridge. Entries added by addPerformance are kept in a
 * buffer whose size can be set, and can be queried by type or name. When an observer is enabled
 * for their type, new entries are pushed to the service.
 */
package com.syvonix.lib.applet.api.performance

import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PerformanceApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    private val entry = """{"entryType":"render","name":"firstRender","duration":5,"startTime":1}"""

    @Test
    fun keepsAndGivesPerformanceEntries() {
        runtime.launch()
        // With a buffer of one, adding two entries leaves only the later render entry, so the
        // older script entry named old can no longer be found.
        runtime.invoke("setPerformanceBufferSize", """{"size":1}""")
        runtime.invoke("addPerformance", """{"performances":[{"entryType":"script","name":"old"},$entry]}""")
        val entries = runtime.invoke("getPerformanceEntries", """{"entryType":"render"}""").getJSONArray("data")
        assertEquals(1, entries.length())
        assertEquals("firstRender", entries.getJSONObject(0).getString("name"))
        assertEquals(0, runtime.invoke("getPerformanceEntries", """{"name":"old"}""").getJSONArray("data").length())
    }

    @Test
    fun sendsNewEntriesOfTheObservedTypesToTheService() {
        runtime.launch()
        // Only render is observed, so of the two entries added only the render one is sent, in a
        // single event whose data array holds it.
        runtime.invoke("enablePerformanceObserver", """{"enable":true,"entryTypes":["render"]}""")
        runtime.invoke("addPerformance", """{"performances":[{"entryType":"script","name":"s"},$entry]}""")
        val sent = runtime.serviceEvents("onPerformanceObserver")
        assertEquals(1, sent.size)
        assertEquals("firstRender", JSONObject(sent.single()).getJSONArray("data").getJSONObject(0).getString("name"))
    }
}
