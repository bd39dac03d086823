/*
 * Tests getLocation and startLocationUpdate against Robolectric's shadow LocationManager. @Before
 * grants both location permissions, launches the applet, turns on automatic authorization and
 * enables the GPS and network providers. call() sends a bridge event under a fresh callback id. It
 * returns a function that polls the recorded scripts for that id's callback, so a test can
 * simulate fixes between sending a call and reading its answer. fix() builds Location objects with
 * 20 m accuracy and current timestamps.
 */
package com.syvonix.lib.applet.api.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** getLocation and startLocationUpdate on Robolectric's LocationManager, through the bridge. */
@RunWith(RobolectricTestRunner::class)
class LocationApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Incremented before each use, so ids start at 1001 and never repeat within a test.
     */
    private var callbackId = 1000

    private val locations get() = shadowOf(runtime.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Before
    fun allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        runtime.launch()
        FinAppEnv.finAppConfig.isAppletAutoAuthorize = true
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /** Sends the call as the script does and gives a function that waits for its answer. */
    private fun call(event: String, params: String = "{}"): () -> JSONObject {
        val id = ++callbackId
        runtime.bridge.invokeHandler(event, params, id)
        runtime.idle()
        // The answer is found by this prefix among the scripts RecordingWebView recorded; its JSON
        // lies between the prefix and the last closing parenthesis.
        val prefix = "ServiceJSBridge.invokeCallbackHandler($id,"
        return {
            var answer: String? = null
            // Polls until the first matching script appears, keeping it in answer.
            runtime.waitUntil { RecordingWebView.scripts.firstOrNull { it.contains(prefix) }.also { answer = it } != null }
            JSONObject(answer!!.substringAfter(prefix).substringBeforeLast(")"))
        }
    }

    private fun fix(provider: String, latitude: Double, longitude: Double) = Location(provider).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 20f
        time = System.currentTimeMillis()
        // Both the wall-clock time and the elapsed-realtime stamp are set to now.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun getLocationAnswersTheFirstFix() {
        val answer = call("getLocation", """{"type":"wgs84"}""")
        // The fix is simulated after the call is sent, so the answer comes from a live update, not
        // from a stored location.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 31.2304, 121.4737))
        val result = answer()
        assertEquals(result.toString(), "getLocation:ok", result.getString("errMsg"))
        assertEquals(31.2304, result.getDouble("latitude"), 1e-9)
        assertEquals(121.4737, result.getDouble("longitude"), 1e-9)
        assertEquals(20.0, result.getDouble("accuracy"), 1e-9)
    }

    @Test
    fun getLocationAnswersTheLastKnownFixInGcj02AfterTheTimeout() {
        // Only a last-known GPS fix exists; no update is simulated.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 39.9087, 116.3975))
        val answer = call("getLocation", """{"type":"gcj02"}""")
        // Advances the main looper by 25 seconds so the pending timeout runs and the answer falls
        // back to the last-known fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        val result = answer()
        assertEquals(result.toString(), "getLocation:ok", result.getString("errMsg"))
        // GCJ-02 lies about 0.0014° north and 0.0062° east of WGS-84 in Beijing.
        assertEquals(39.9101, result.getDouble("latitude"), 3e-4)
        assertEquals(116.4037, result.getDouble("longitude"), 3e-4)
    }

    @Test
    fun getLocationFailsWithTheTipWhenLocationIsOffAndNothingIsKnown() {
        // With both providers off and no last-known location, the call fails with the user-facing
        // tip.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val answer = call("getLocation")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertEquals("getLocation:fail Please turn on location services", answer().getString("errMsg"))
    }

    @Test
    fun startLocationUpdateSendsEachFixUntilStopped() {
        // The returned function is invoked at once, since start answers without waiting for a fix.
        assertEquals("startLocationUpdate:ok", call("startLocationUpdate")().getString("errMsg"))
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 22.5431, 114.0579))
        // GPS is asked for a fix a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A second fix on the same provider gives a second onLocationChange, which carries the
        // newer latitude.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 22.5432, 114.0580))
        runtime.idle()
        val changes = runtime.serviceEvents("onLocationChange").map { JSONObject(it) }
        assertEquals(2, changes.size)
        assertEquals(22.5432, changes[1].getDouble("latitude"), 1e-9)

        assertEquals("stopLocationUpdate:ok", call("stopLocationUpdate")().getString("errMsg"))
        // After stop, a new fix adds no event, so the count stays at 2.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 22.6, 114.1))
        runtime.idle()
        assertEquals(2, runtime.serviceEvents("onLocationChange").size)
    }
}
