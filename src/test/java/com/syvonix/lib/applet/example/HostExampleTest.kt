package com.syvonix.lib.applet.example

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storeserver.AppletStoreServer
import java.nio.file.Files

/**
 * The host's part: initialise the SDK with a store on this machine and start an applet. The
 * SDK-key check is in force, so the SDK refuses the start and opens the applet screen with the
 * error.
 */
@RunWith(RobolectricTestRunner::class)
class HostExampleTest {

    private val server = AppletStoreServer(Files.createTempDirectory("store").toFile(), 0)

    @After
    fun stopServer() = server.stop()

    @Test
    fun startsAnAppletAndShowsTheSdkRefusal() {
        val application = RuntimeEnvironment.getApplication()
        val apiServer = "http://127.0.0.1:${server.start()}"
        val config = FinAppConfig().apply {
            sdkKey = "host-sdk-key"
            sdkSecret = "host-sdk-secret"
            apiPrefix = "/api/v1/mop/"
            isDisableTbs = true // pages on the platform WebView, no X5 core
            finStoreConfigs = listOf(
                FinStoreConfig(sdkKey, sdkSecret, apiServer, apiServer, apiPrefix, "", "MD5")
            )
        }
        FinAppClient.init(application, config)

        var answer: Pair<Int, String?>? = null
        FinAppClient.finAppManager.startApplet(application, RemoteFinAppletRequest(apiServer, "demo-applet"),
            object : FinCallback<String> {
                override fun onSuccess(result: String?) = Unit
                override fun onError(code: Int, error: String?) {
                    answer = code to error
                }
            })

        println("SDK answered: ${answer?.first} ${answer?.second}")
        assertEquals(11002, answer?.first)
        val started = shadowOf(application).nextStartedActivity
        assertEquals(FinAppHomeActivity::class.java.name, started.component?.className)
        assertEquals(11002, (started.getSerializableExtra("error") as Error).errCode)
    }
}
