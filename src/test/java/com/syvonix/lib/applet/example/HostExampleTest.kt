/*
 * Runs the host's calls to the SDK against an AppletStoreServer on a temporary directory:
 * FinAppClient.init with a single store config, then startApplet with a RemoteFinAppletRequest.
 * Both tests expect code 11002 through the FinCallback. The first then finds FinAppHomeActivity
 * started with an Error extra of that code. The second passes a ComponentCallback and finds the
 * applet's view added to its own layout, with no activity started. The server is stopped after
 * each test.
 */
package com.syvonix.lib.applet.example

import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.component.ComponentHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storeserver.AppletStoreServer
import java.nio.file.Files

/**
 * The host's part: initialise the SDK with a store on this machine and start an applet, in the
 * SDK's applet screen or as a view in the host's own layout. The SDK-key check is in force, so the
 * SDK refuses the start and shows the error there.
 */
@RunWith(RobolectricTestRunner::class)
class HostExampleTest {

    /**
     * Created with port 0; the port that start() answers is the one used to build apiServer.
     */
    private val server = AppletStoreServer(Files.createTempDirectory("store").toFile(), 0)

    /**
     * Runs after every test, passed or failed, so no server is left running.
     */
    @After
    fun stopServer() = server.stop()

    /** Initialises the SDK with the store stand-in; answers its apiServer. */
    private fun initSdk(): String {
        val application = RuntimeEnvironment.getApplication()
        // The same URL is passed for both server addresses of the store config below.
        val apiServer = "http://127.0.0.1:${server.start()}"
        val config = FinAppConfig().apply {
            sdkKey = "host-sdk-key"
            sdkSecret = "host-sdk-secret"
            apiPrefix = "/api/v1/mop/"
            isDisableTbs = true // pages on the platform WebView, no X5 core
            // The store config repeats the config's key, secret and prefix, so the SDK and its
            // only store agree.
            finStoreConfigs = listOf(
                FinStoreConfig(sdkKey, sdkSecret, apiServer, apiServer, apiPrefix, "", "MD5")
            )
        }
        // Initialisation comes before any startApplet in both tests.
        FinAppClient.init(application, config)
        return apiServer
    }

    @Test
    fun startsAnAppletAndShowsTheSdkRefusal() {
        val application = RuntimeEnvironment.getApplication()
        val apiServer = initSdk()
        // Set by onError and read right after startApplet with no waiting, so the tests expect the
        // refusal to be reported before startApplet returns.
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
        // The refusal still opens the SDK's screen, found through the shadow application's record
        // of started activities.
        val started = shadowOf(application).nextStartedActivity
        assertEquals(FinAppHomeActivity::class.java.name, started.component?.className)
        // The Error extra carries the same code that the callback got.
        assertEquals(11002, (started.getSerializableExtra("error") as Error).errCode)
    }

    @Test
    fun startsAnAppletAsAViewInTheHostsLayoutAndShowsTheSdkRefusal() {
        val apiServer = initSdk()
        // A plain FragmentActivity set up through the Robolectric lifecycle plays the host; its
        // content is the FrameLayout that receives the applet's view.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val layout = FrameLayout(activity).also { activity.setContentView(it) }
        val component = object : ComponentCallback {
            // Adds the holder's view to the host layout when the SDK creates the component.
            override fun onComponentCreated(holder: ComponentHolder) = layout.addView(holder.view)
            override fun onError(code: Int, message: String?) = Unit
            override fun onContentSizeChanged(width: Int, height: Int) = Unit
        }
        var answer: Pair<Int, String?>? = null
        // Passing the ComponentCallback as the last argument asks for the applet as a view in the
        // host's layout.
        FinAppClient.finAppManager.startApplet(activity, RemoteFinAppletRequest(apiServer, "demo-applet"),
            object : FinCallback<String> {
                override fun onSuccess(result: String?) = Unit
                override fun onError(code: Int, error: String?) {
                    answer = code to error
                }
            }, component)

        println("SDK answered: ${answer?.first} ${answer?.second}")
        assertEquals(11002, answer?.first)
        assertEquals(1, layout.childCount) // the applet's view, showing the refused start
        // Nothing was started from the host activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
