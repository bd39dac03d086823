/*
 * Checks getMenuButtonBoundingClientRect against the capsule's button container: the width and
 * height are the container's pixel sizes divided by density and truncated, right equals left plus
 * width, and the right edge lies within 20 dp of the screen width.
 */
package com.syvonix.lib.applet.api.menu

import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuButtonRectApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun givesTheRectOfTheCapsulesButtons() {
        runtime.launch()
        val rect = runtime.invoke("getMenuButtonBoundingClientRect")
        val density = runtime.activity.resources.displayMetrics.density
        val button = runtime.host.capsuleView.buttonContainer
        // For example, a 176 px wide container at density 2 must report a width of 88.
        assertEquals((button.width / density).toInt(), rect.getInt("width"))
        assertEquals((button.height / density).toInt(), rect.getInt("height"))
        assertEquals(rect.getInt("left") + rect.getInt("width"), rect.getInt("right"))
        val screenWidth = (runtime.activity.resources.displayMetrics.widthPixels / density).toInt()
        // The range allows for a margin of up to 20 dp between the button and the screen edge.
        assertEquals(true, rect.getInt("right") in (screenWidth - 20)..screenWidth)
    }
}
