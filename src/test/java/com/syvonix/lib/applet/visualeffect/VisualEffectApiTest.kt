/*
 * Checks that setVisualEffectOnCapture sets FLAG_SECURE on the applet's window for "hidden",
 * clears it for "none" and refuses any other value.
 */
package com.syvonix.lib.applet.visualeffect

import android.view.WindowManager
import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisualEffectApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Masks the window flags with FLAG_SECURE and checks for a nonzero result, since other flags
     * share the field.
     */
    private fun secure() = runtime.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun hidesTheScreenFromCapturesAndShowsItAgain() {
        runtime.launch()
        assertEquals("setVisualEffectOnCapture:ok", runtime.invoke("setVisualEffectOnCapture", """{"visualEffect":"hidden"}""").getString("errMsg"))
        assertEquals(true, secure())
        runtime.invoke("setVisualEffectOnCapture", """{"visualEffect":"none"}""")
        assertEquals(false, secure())
        assertEquals("setVisualEffectOnCapture:fail invalid request data",
            runtime.invoke("setVisualEffectOnCapture", """{"visualEffect":"blur"}""").getString("errMsg"))
    }
}
