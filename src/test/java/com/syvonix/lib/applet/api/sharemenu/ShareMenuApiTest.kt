/*
 * Checks how showShareMenu and hideShareMenu set the page core's forward-menu flag through the
 * bridge.
 */
package com.syvonix.lib.applet.api.sharemenu

import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareMenuApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun showsAndHidesTheForwardMenuOfThePage() {
        runtime.launch()
        val pageCore = runtime.host.pageView!!.pageCore
        assertEquals("showShareMenu:ok", runtime.invoke("showShareMenu", """{"menus":["shareTimeline"]}""").getString("errMsg"))
        assertEquals(true, pageCore.showForwardMenuByAppletApi)
        // Hiding with shareTimeline listed leaves the flag on; only the later hide call with
        // another menu name turns it off.
        runtime.invoke("hideShareMenu", """{"menus":["shareTimeline"]}""")
        assertEquals(true, pageCore.showForwardMenuByAppletApi)
        assertEquals("hideShareMenu:ok", runtime.invoke("hideShareMenu", """{"menus":["unknown"]}""").getString("errMsg"))
        assertEquals(false, pageCore.showForwardMenuByAppletApi)
    }
}
