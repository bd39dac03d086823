/*
 * Routes a page's native map calls to a host CustomMapEventHandler that records what it receives.
 * CustomMapEventHelper holds the handler globally, so the @After step clears it to keep it out of
 * later tests. The test checks the errMsg of each call, that a view tagged with the mapId is
 * added, and how many calls reached the handler.
 */
package com.syvonix.lib.applet.page.mapview

import android.view.View
import androidx.fragment.app.Fragment
import com.syvonix.lib.applet.sdk.map.CustomMapEventHandler
import com.syvonix.lib.applet.sdk.map.CustomMapEventHelper
import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A page's native map calls, drawn by the host's map handler. */
@RunWith(RobolectricTestRunner::class)
class NativeMapViewTest {

    @get:Rule
    val runtime = AppletRuntime()

    @After
    fun forgetHandler() = CustomMapEventHelper.setEventHandler(null)

    @Test
    fun insertsAndUpdatesAMapThroughTheHostsHandler() {
        val calls = mutableListOf<String>()
        CustomMapEventHelper.setEventHandler(object : CustomMapEventHandler {
            // Insert answers with a bare Fragment and records its params.
            override fun handleInsertMap(params: String) = CustomMapEventHandler.InsertResult(Fragment()).also { calls += params }
            // Remove and update return null and record their arguments. The checks below expect
            // ":ok" for both.
            override fun handleRemoveMap(mapIds: List<String>) = null.also { calls += mapIds }
            override fun handleUpdateMap(params: String) = null.also { calls += params }
            // A HandleResult with a message is answered as ":fail" followed by that message. This
            // handler records nothing.
            override fun handleUpdateMapMarkers(params: String) = CustomMapEventHandler.HandleResult("no markers")
        })
        runtime.launch()
        val insert = runtime.pageInvoke("insertNativeMap", """{"mapId":"m1","style":{"width":100,"height":80}}""")
        assertEquals("insertNativeMap:ok", insert.getString("errMsg"))
        assertNotNull(runtime.host.pageView!!.pageCore.nativeMapView.findViewWithTag<View>("m1"))
        assertEquals("updateNativeMap:ok", runtime.pageInvoke("updateNativeMap", """{"mapId":"m1"}""").getString("errMsg"))
        assertEquals("updateNativeMapMarkers:fail no markers", runtime.pageInvoke("updateNativeMapMarkers", """{"mapId":"m1"}""").getString("errMsg"))
        assertEquals("removeNativeMap:ok", runtime.pageInvoke("removeNativeMap", """{"mapId":"m1"}""").getString("errMsg"))
        // The three entries are the insert params, the update params and the single id "m1" from
        // remove. Here += adds every element of the id list.
        assertEquals(3, calls.size)
    }
}
