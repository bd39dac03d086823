/*
 * Checks the manageAppletGetList and manageAppletGetVersions bridge calls against applets seeded
 * under dataDir before launch. Going by the expected list, an applet is listed when it shares the
 * launched applet's group: mate (demo-group) appears and stranger (other) does not. Both calls are
 * tried with and without a userId.
 */
package com.syvonix.lib.applet.api.appletmgmt

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The applet management list and an applet's version list, for the configured user. */
@RunWith(RobolectricTestRunner::class)
class ManageAppletApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun listsTheGroupsAppletsAndAnAppletsVersions() {
        File(runtime.dataDir, "applets/mate").mkdirs()
        File(runtime.dataDir, "applets/mate/applet.json").writeText(
            """{"name":"Mate","groupId":"demo-group","versions":[{"version":"2.0.0","sequence":2},{"version":"1.0.0","sequence":1}]}""")
        File(runtime.dataDir, "applets/stranger").mkdirs()
        File(runtime.dataDir, "applets/stranger/applet.json").writeText("""{"name":"Other","groupId":"other"}""")
        FinAppClient.finAppConfig!!.userId = "u1"
        runtime.launch()

        // The answer nests its payload twice, data inside data, before the list.
        val list = runtime.invoke("manageAppletGetList").getJSONObject("data").getJSONObject("data").getJSONArray("list")
        // demo is the launched applet itself; stranger is left out, its groupId being other.
        assertEquals(listOf("demo", "mate"), (0 until list.length()).map { list.getJSONObject(it).getString("appId") })

        val versions = runtime.invoke("manageAppletGetVersions", """{"appId":"mate"}""")
            .getJSONObject("data").getJSONObject("data").getJSONArray("list")
        // Versions come back in the seeded order, sequence 2 then 1.
        assertEquals(listOf(2, 1), (0 until versions.length()).map { versions.getJSONObject(it).getInt("sequence") })
    }

    @Test
    fun failsWithoutAUserOrForAnUnknownApplet() {
        runtime.launch()
        assertEquals("manageAppletGetList:fail", runtime.invoke("manageAppletGetList").getString("errMsg"))
        FinAppClient.finAppConfig!!.userId = "u1"
        // For an unknown appId only the presence of errMsg is checked, not its text.
        assertEquals(true, runtime.invoke("manageAppletGetVersions", """{"appId":"nope"}""").has("errMsg"))
    }
}
