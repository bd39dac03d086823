/*
 * Checks that restartMiniProgram reopens the applet on the given page, with a one-page stack and
 * the query as launch params, and that a call without a path is refused.
 */
package com.syvonix.lib.applet.api.restart

import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestartAppApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun restartsTheAppletOnTheGivenPage() {
        runtime.launch()
        val result = runtime.invoke("restartMiniProgram", """{"path":"pages/detail/detail?x=1"}""")
        assertEquals("restartMiniProgram:ok", result.getString("errMsg"))
        // The page path is compared by prefix because the query part may stay on the path.
        runtime.waitUntil { runtime.host.pageView?.pagePath?.startsWith("pages/detail/detail") == true }
        assertEquals(1, runtime.host.getPageStack()!!.pages.size)
        // The part after the question mark becomes the launch params of the new start.
        assertEquals("x=1", runtime.host.finAppInfo.startParams!!.launchParams)
    }

    @Test
    fun refusesAnEmptyPath() {
        runtime.launch()
        assertEquals("restartMiniProgram:fail fail invalid path", runtime.invoke("restartMiniProgram", "{}").getString("errMsg"))
    }
}
