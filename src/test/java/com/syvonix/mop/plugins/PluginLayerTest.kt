package com.syvonix.mop.plugins

import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The plug-ins of FinPluginClient answer an applet's calls through the host's API manager. */
@RunWith(RobolectricTestRunner::class)
class PluginLayerTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun thePluginsAnswerTheirEvents() {
        runtime.launch()
        assertEquals("stopRecord:ok", runtime.invoke("stopRecord").getString("errMsg"))
    }
}
