package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The game font calls from the service: a text's line height, and a font file that is missing. */
@RunWith(RobolectricTestRunner::class)
class FontModuleTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun measuresALineHeightAndFailsAMissingFont() {
        runtime.launch()
        val height = runtime.invoke("getTextLineHeight", """{"fontSize":20,"text":"Ag"}""")
        assertEquals("getTextLineHeight:ok", height.getString("errMsg"))
        assertTrue(height.getString("data").toInt() > 0)
        val font = runtime.invoke("loadFontSync", """{"path":"fonts/none.ttf"}""")
        assertEquals("loadFontSync:fail Font file not exists", font.getString("errMsg"))
    }
}
