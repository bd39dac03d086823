/*
 * Checks getSuperviseInfo: it reports the app's package name and the Android release, and it is
 * refused once the host config disables it.
 */
package com.syvonix.lib.applet.api.supervise

import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuperviseApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun givesTheSuperviseInfoOfTheDevice() {
        runtime.launch()
        val info = runtime.invoke("getSuperviseInfo")
        assertEquals("getSuperviseInfo:ok", info.getString("errMsg"))
        assertEquals(runtime.activity.packageName, info.getString("bundleId"))
        assertEquals(android.os.Build.VERSION.RELEASE, info.getString("systemVersion"))
    }

    @Test
    fun refusesWhenTheHostDisablesIt() {
        runtime.launch()
        // The flag is set after launch and still takes effect, so it is read when the call is
        // made.
        runtime.host.finAppConfig.isDisableGetSuperviseInfo = true
        assertEquals("getSuperviseInfo:fail disabled", runtime.invoke("getSuperviseInfo").getString("errMsg"))
    }
}
