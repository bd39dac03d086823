/*
 * Covers navigateToMiniProgram, navigateBackMiniProgram and exitMiniProgram through the bridge of
 * a launched demo applet. Opening another applet is checked by reading the activity intent that
 * gets started and the applet info JSON it carries. Going back is checked through the host's
 * finAppInfo.fromAppId and the activity finishing. The service events that a reopened opener
 * receives are checked as well.
 */
package com.syvonix.lib.applet.api.appletmgmt

import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Opening another applet, going back to the applet that opened this one, and exiting. */
@RunWith(RobolectricTestRunner::class)
class NavigationApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun opensAnotherAppletThroughTheMainProcess() {
        runtime.launch()
        // Extra data set on the host is expected to reach the info of the applet being opened.
        runtime.host.finAppInfo.extraData = mapOf("k" to "v")
        val result = runtime.invoke("navigateToMiniProgram", """{"appId":"other","path":"pages/index/index?x=1"}""")
        // The main process starts the other applet with the caller as referrer; without an SDK key
        // that start ends in the SDK's refusal.
        assertTrue(result.getString("errMsg"), result.getString("errMsg").startsWith("navigateToMiniProgram:fail"))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The intent carries the applet info as a JSON string, so it is parsed before reading
        // appId, fromAppId and extraData.
        val info = JSONObject(started.getStringExtra("EXTRA_FIN_APP_INFO")!!)
        assertEquals(listOf("other", "demo", "v"), listOf(info.getString("appId"), info.getString("fromAppId"), info.getJSONObject("extraData").getString("k")))
        val start = info.getJSONObject("startParams")
        // The path's query is split off: pages/index/index?x=1 gives pageURL pages/index/index and
        // launchParams x=1, with demo as the referrer.
        assertEquals(listOf("pages/index/index", "x=1", "demo"),
            listOf(start.getString("pageURL"), start.getString("launchParams"), start.getJSONObject("referrerInfo").getString("appId")))
        // The expected text, double space included, must match exactly.
        assertEquals("navigateToMiniProgram:fail can not navigate to  myself",
            runtime.invoke("navigateToMiniProgram", """{"appId":"demo"}""").getString("errMsg"))
    }

    @Test
    fun goesBackOnlyToTheAppletThatOpenedIt() {
        runtime.launch()
        // With no fromAppId set there is no opener, so going back fails.
        assertTrue(runtime.invoke("navigateBackMiniProgram", "{}").getString("errMsg").contains("fail"))
        runtime.host.finAppInfo.fromAppId = "caller"
        assertEquals("navigateBackMiniProgram:ok", runtime.invoke("navigateBackMiniProgram", """{"extraData":{"a":1}}""").getString("errMsg"))
        // A successful back clears fromAppId and finishes the activity.
        assertNull(runtime.host.finAppInfo.fromAppId)
        assertTrue(runtime.activity.isFinishing)
    }

    @Test
    fun givesTheExtraDataToTheAppletThatOpenedIt() {
        runtime.launch()
        // Copies demo's files so a second applet, other, can be launched from them with demo as
        // its opener.
        File(runtime.dataDir, "applets/demo").copyRecursively(File(runtime.dataDir, "applets/other"))
        runtime.launch(request = RemoteFinAppletRequest(runtime.apiServer, "other").apply { fromAppId = "demo" })
        assertEquals("navigateBackMiniProgram:ok", runtime.invoke("navigateBackMiniProgram", """{"extraData":{"a":1}}""").getString("errMsg"))
        // The opener, shown again, is relaunched with the returning applet as its referrer.
        assertEquals("""{"referrerInfo":{"appId":"other","extraData":{"a":1}}}""", runtime.serviceEvents("onServiceReadyDone").single())
    }

    @Test
    fun exitsTheApplet() {
        runtime.launch()
        assertEquals("exitMiniProgram:ok", runtime.invoke("exitMiniProgram").getString("errMsg"))
        assertTrue(runtime.activity.isFinishing)
        // Runs 600 ms of main-looper time so tasks posted during the exit get to run before the
        // test ends.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS)
    }
}
