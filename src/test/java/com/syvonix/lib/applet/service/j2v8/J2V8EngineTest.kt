/*
 * Checks that an applet whose main package sets engine "v8" runs its service script on the V8
 * engine. The test writes a v8demo applet into the store's data folder and starts it once on the
 * web view engine, so its main package is fetched and unpacked. It then launches the applet again
 * without faked readiness. The real script must publish serviceReady, open the first page and
 * store that page in storage, which a bridge call then reads back.
 */
package com.syvonix.lib.applet.service.j2v8

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The V8 service engine, picked by the "engine" option of the applet's unpacked main package. */
@RunWith(RobolectricTestRunner::class)
class J2V8EngineTest {

    @get:Rule
    val runtime = AppletRuntime("v8demo")

    @Test
    fun runsTheAppletsServiceScriptAndAnswersItsApiCalls() {
        writeV8Applet()
        firstStart()
        // ready is false because here the service script itself, run by V8, sends
        // custom_event_serviceReady instead of the runtime publishing it.
        runtime.launch(ready = false)
        runtime.waitUntil { runtime.host.stateHolder.serviceViewOrNull != null }
        val service = runtime.host.stateHolder.serviceViewOrNull!!
        assertTrue(service.jsEngine is J2V8AsyncEngine)

        // The script publishes custom_event_serviceReady: the first page opens.
        runtime.waitUntil { runtime.host.pageView != null }
        runtime.pageLoaded()
        assertEquals("pages/index/index", runtime.host.pageView!!.pagePath)

        // On onAppRoute the script stores the page through setStorage; its getStorageSync call reads it back.
        runtime.waitUntil {
            var answer: String? = null
            service.executeJavaScript(
                "var answer = null; ServiceJSBridge.invoke('getStorageSync', {key: 'lastPage'}, function (r) { answer = r.data }); String(answer)"
            ) { answer = it.orEmpty() }
            runtime.waitUntil { answer != null }
            answer == "pages/index/index"
        }
    }

    /** The applet's first start runs on the web view engine and brings in its main package. */
    private fun firstStart() {
        val application = RuntimeEnvironment.getApplication()
        FinAppClient.finAppManager.dispatchToRemote(false, application, RemoteFinAppletRequest(runtime.apiServer, "v8demo"))
        // nextStartedActivity is the intent that dispatchToRemote started, so this builds the
        // activity the SDK asked for.
        val first = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(application).nextStartedActivity).setup()
        val host = first.get().getAppHost()!!
        runtime.waitUntil {
            host.finAppInfo.frameworkVersion != null && File(host.finContext.packageManager.miniAppSourceDir, "finUnZippedPackInfo___APP__").exists()
        }
        // Destroys the first activity so that the later launch builds a fresh one that reads the
        // unpacked package.
        first.pause().stop().destroy()
        runtime.idle()
    }

    private fun writeV8Applet() {
        val dir = File(runtime.dataDir, "applets/v8demo")
        fun write(path: String, text: String) = dir.resolve(path).apply { parentFile!!.mkdirs() }.writeText(text)
        write("applet.json", """{"name": "V8 demo", "version": "1.0.0", "sequence": 1, "sourceFile": {"packages": [
              {"name": "__APP__", "root": "", "pages": ["pages/index/index", "pages/detail/detail"]}]}}""")
        write("package/app.json", "{}")
        // The engine option chooses V8, and links names the service script that the engine loads.
        write("packages/__APP__/__subPackageConfig.json", """{"engine": "v8", "links": ["appservice.app.js"]}""")
        write("packages/__APP__/appservice.app.js", File(AppletRuntime.SAMPLE, "applets/demo/package/app-service.js").readText())
        write("packages/__APP__/pages/index/index.html", "index")
        write("packages/__APP__/pages/detail/detail.html", "detail")
    }
}
