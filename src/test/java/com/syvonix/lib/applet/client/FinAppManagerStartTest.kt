package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starting applets through FinAppManager, past the SDK-key check, and the applets used since. */
@RunWith(RobolectricTestRunner::class)
class FinAppManagerStartTest {

    @get:Rule
    val runtime = AppletRuntime()

    private val manager get() = FinAppClient.finAppManager

    @Test
    fun aSecondStartWhileTheFirstIsStartingAnswers11009() {
        val application = RuntimeEnvironment.getApplication()
        var code = 0
        // An appId no other test runs, so no earlier screen has it.
        manager.dispatchToRemote(false, application, RemoteFinAppletRequest(runtime.apiServer, "twice"))
        manager.dispatchToRemote(false, application, RemoteFinAppletRequest(runtime.apiServer, "twice"), object : FinCallback<String> {
            override fun onSuccess(result: String?) = Unit
            override fun onError(error: Int, message: String?) { code = error }
        })
        assertEquals(11009, code)
        assertNotNull(shadowOf(application).nextStartedActivity)
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun listsAnAppletAsUsedOnceItHasRun() {
        assertFalse(manager.isUsedApplet("demo"))
        runtime.launch()
        assertTrue(manager.isUsedApplet("demo"))
        assertEquals(listOf("demo"), manager.getUsedApplets().map { it.id })
    }
}
