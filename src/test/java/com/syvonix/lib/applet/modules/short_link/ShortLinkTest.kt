/*
 * Asks ShortLinkManager for a short link to a long URL. The test checks that the link lies under
 * /s/ on the runtime's API server and that the store kept the long URL in a file named after the
 * link's last path segment.
 */
package com.syvonix.lib.applet.modules.short_link

import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A short link for a long one, made by the applet's store. */
@RunWith(RobolectricTestRunner::class)
class ShortLinkTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun asksTheStoreForAShortLinkOnItsServer() {
        runtime.launch()
        var link: String? = null
        // Both the success and the error callback set link, so the wait ends either way. An error
        // then becomes the message of the failing assertion.
        ShortLinkManager.instance.requestShortLink("https://example.com/page?id=42", runtime.host, { link = it }, { link = "error $it" })
        runtime.waitUntil { link != null }
        assertTrue(link!!, link!!.startsWith("${runtime.apiServer}/s/"))
        // The link's id is everything after its last slash.
        assertEquals("https://example.com/page?id=42", File(runtime.dataDir, "shortlinks/" + link!!.substringAfterLast("/")).readText())
    }
}
