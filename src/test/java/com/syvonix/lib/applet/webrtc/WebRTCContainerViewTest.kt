package com.syvonix.lib.applet.webrtc

import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A page's WebRTC calls reach its WebRTC container, which answers them. */
@RunWith(RobolectricTestRunner::class)
class WebRTCContainerViewTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun aWebRTCVideoCallIsAnsweredByThePagesContainer() {
        runtime.launch()
        val insert = runtime.pageInvoke("insertWebRTCVideo", """{"viewId":"r1"}""")
        // No host WebRTC engine hands the container a video surface, so the insert fails.
        assertEquals("insertWebRTCVideo:fail", insert.getString("errMsg"))
        assertEquals(runtime.host.pageView!!.pageCore, runtime.host.pageView!!.pageCore.webRTCContainerView.parent)
    }
}
