/*
 * Checks that memory warnings reach the service only while they are enabled: a trim after
 * onMemoryWarning with enable true sends one onMemoryWarningCallback with its level, and after
 * disabling, a second trim adds nothing.
 */
package com.syvonix.lib.applet.api.memory

import android.content.ComponentCallbacks2
import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryWarningModuleTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun sendsMemoryWarningsToTheServiceWhileEnabled() {
        runtime.launch()
        assertEquals("onMemoryWarning:ok", runtime.invoke("onMemoryWarning", """{"enable":true}""").getString("errMsg"))
        runtime.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // The warning is posted, so the looper must idle before the events are read.
        runtime.idle()
        assertEquals(listOf("""{"level":15}"""), runtime.serviceEvents("onMemoryWarningCallback"))
        runtime.invoke("onMemoryWarning", """{"enable":false}""")
        runtime.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        runtime.idle()
        // The count stays at 1, so the RUNNING_LOW trim sent after disabling was dropped.
        assertEquals(1, runtime.serviceEvents("onMemoryWarningCallback").size)
    }
}
