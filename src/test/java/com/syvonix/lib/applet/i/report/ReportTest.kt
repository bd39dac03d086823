/*
 * Tests the applet event reporter against a store that keeps each batch it receives as a file in
 * the runtime's reports directory. Before launch, each test writes report-config.json with a count
 * threshold of 1 and its own list of reported types. It then sends events through the bridge as
 * the service script would, advances the main looper past the reporter's delay and reads the
 * batches back as JSON. The retry test first makes the store fail by putting a plain file where
 * the directory goes.
 */
package com.syvonix.lib.applet.i.report

import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** An applet's events, recorded, checked against the store's report settings and sent to it. */
@RunWith(RobolectricTestRunner::class)
class ReportTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Batch files are sorted by name and parsed as JSON; a missing directory gives an empty list,
     * and so does a plain file named reports, since listFiles answers null for it.
     */
    private fun reports(): List<JSONObject> =
        File(runtime.dataDir, "reports").listFiles()?.sortedBy { it.name }?.map { JSONObject(it.readText()) }.orEmpty()

    /** Sends an event the way the service script does; report APIs answer nothing on success. */
    private fun report(event: String, params: String) {
        // Calls the handler directly, then idles the main looper so any work it posts runs.
        runtime.bridge.invokeHandler(event, params, 900)
        runtime.idle()
    }

    /** Lets the reporter's random delay (up to 10 s) pass and waits for what it sends. */
    private fun awaitReports(count: Int): List<JSONObject> {
        // Each poll first moves the main looper 11 seconds ahead, then counts the batch files.
        runtime.waitUntil {
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
            reports().size >= count
        }
        return reports()
    }

    @Test
    fun sendsACustomEventOfAReportedTypeToTheStore() {
        // Written before launch so the reporter starts with these settings; with a count threshold
        // of 1, a single event is enough for a batch.
        File(runtime.dataDir, "report-config.json").writeText(
            """{"reportable":true,"reportCountThreshold":1,"reportInterval":60,"reportMsgSizeThreshold":100,"reportMsgTypes":["custom_event","js_error"]}""")
        runtime.launch()
        report("reportEvent", """{"eventId":"buy","data":{"price":3}}""")
        val event = awaitReports(1).single().getJSONObject("data").getJSONArray("event").getJSONObject(0)
        assertEquals(listOf("custom_event", "demo"), listOf(event.getString("type"), event.getString("applet_id")))
        assertTrue(event.toString(), event.toString().contains("buy"))
    }

    @Test
    fun sendsABatchAgainAfterTheStoreFailedIt() {
        File(runtime.dataDir, "report-config.json").writeText(
            """{"reportable":true,"reportCountThreshold":1,"reportInterval":60,"reportMsgSizeThreshold":100,"reportMsgTypes":["custom_event"]}""")
        // A file where the store keeps its batches: the store fails the first one.
        val store = File(runtime.dataDir, "reports").apply { writeText("") }
        runtime.launch()
        report("reportEvent", """{"eventId":"buy"}""")
        // Advances past the delay so the first send happens while reports is still a plain file;
        // the real-time sleep lets work not driven by the looper finish.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        Thread.sleep(3000)
        // Deleting the file lets the store keep the next batch it receives.
        store.delete()
        // single() requires exactly one batch, so the failed batch must arrive once, sent again,
        // with no duplicate.
        assertTrue(awaitReports(1).single().toString().contains("buy"))
    }

    @Test
    fun keepsEventsOfTypesTheStoreDoesNotWant() {
        // Only js_error is in the types the store wants, so the custom event must not reach it.
        File(runtime.dataDir, "report-config.json").writeText(
            """{"reportable":true,"reportCountThreshold":1,"reportInterval":60,"reportMsgSizeThreshold":100,"reportMsgTypes":["js_error"]}""")
        runtime.launch()
        report("reportEvent", """{"eventId":"buy"}""")
        // An APM event of eventType ErrorType reaches the store as type js_error, with the current
        // page's path added to its payload data.
        report("reportApmMonitor", """{"eventType":"ErrorType","eventName":"TypeError","payload":{"stack":"x"}}""")
        val event = awaitReports(1).single().getJSONObject("data").getJSONArray("event").getJSONObject(0)
        assertEquals("js_error", event.getString("type"))
        // pages/index/index is the page open after launch.
        assertEquals("pages/index/index", event.getJSONObject("payload").getJSONObject("data").getString("path"))
    }
}
