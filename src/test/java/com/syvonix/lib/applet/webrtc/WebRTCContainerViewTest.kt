/*
 * Checks that a page's WebRTC bridge calls reach its WebRTC container. Inserting a video adds a
 * SurfaceView placed by the request's position, and updating it resizes that same view. Removing
 * the video leaves the container hidden, even with an audio entry still inserted.
 */
package com.syvonix.lib.applet.webrtc

import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A page's WebRTC calls reach its WebRTC container, which places, moves and removes the video's surface. */
@RunWith(RobolectricTestRunner::class)
class WebRTCContainerViewTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun aWebRTCVideoIsPlacedMovedAndRemovedByThePagesContainer() {
        runtime.launch()
        val container = runtime.host.pageView!!.pageCore.webRTCContainerView
        val density = runtime.activity.resources.displayMetrics.density
        val insert = runtime.pageInvoke("insertWebRTCVideo", """{"viewId":"r1","position":{"left":10,"top":20,"width":100,"height":60}}""")
        assertEquals("insertWebRTCVideo:ok", insert.getString("errMsg"))
        val surface = container.getChildAt(0) as SurfaceView
        // Position values are scaled by display density and truncated, so width 100 at density 2.0
        // becomes 200 pixels.
        assertEquals(listOf(100, 60, 10).map { (it * density).toInt() }, (surface.layoutParams as FrameLayout.LayoutParams).let { listOf(it.width, it.height, it.leftMargin) })
        runtime.pageInvoke("updateWebRTCVideo", """{"viewId":"r1","position":{"left":10,"top":20,"width":50,"height":60}}""")
        // The update changes the layout of the existing surface rather than replacing it.
        assertSame(surface, container.getChildAt(0))
        assertEquals((50 * density).toInt(), surface.layoutParams.width)
        assertEquals("insertWebRTCAudio:ok", runtime.pageInvoke("insertWebRTCAudio", """{"viewId":"a1"}""").getString("errMsg"))
        assertEquals("removeWebRTCVideo:ok", runtime.pageInvoke("removeWebRTCVideo", """{"viewId":"r1"}""").getString("errMsg"))
        assertEquals(View.GONE, container.visibility)
    }
}
