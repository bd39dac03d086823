/*
 * Checks that getGlobalVariables answers ok and reports the applet's launch options, whose path is
 * its start page.
 */
package com.syvonix.lib.applet.api.globalvariables

import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlobalVariablesApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun givesTheLaunchOptionsOfTheApplet() {
        runtime.launch()
        val result = runtime.invoke("getGlobalVariables")
        assertEquals("getGlobalVariables:ok", result.getString("errMsg"))
        // _launchOption comes as a JSON string, so it is parsed again before path is read.
        assertEquals("pages/index/index", JSONObject(result.getString("_launchOption")).getString("path"))
    }
}
