/*
 * Checks that getFinstoreConfig answers ok and reports the same apiServer that the runtime
 * launched the applet with.
 */
package com.syvonix.lib.applet.api.finstoreconfig

import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinstoreConfigApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun givesTheStoreConfigOfTheApplet() {
        runtime.launch()
        val result = runtime.invoke("getFinstoreConfig")
        assertEquals("getFinstoreConfig:ok", result.getString("errMsg"))
        assertEquals(runtime.apiServer, result.getString("apiServer"))
    }
}
