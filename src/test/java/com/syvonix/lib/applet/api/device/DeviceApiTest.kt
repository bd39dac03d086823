/*
 * Tests the sensor and accessibility bridge calls against Robolectric's shadow SensorManager and
 * AccessibilityManager. Sensors are added to the shadow after launch. A start call registers
 * listeners, and the sensor tests then send the matching enable call. send() pushes a reading to
 * every registered listener and idles the runtime, so any resulting onAccelerometerChange or
 * onCompassChange event is recorded before it is read. Stopping, and pausing and resuming the
 * activity, are checked by counting the shadow's listeners.
 */
package com.syvonix.lib.applet.api.device

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.accessibility.AccessibilityManager
import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Accelerometer, compass and accessibility through the bridge, on Robolectric's sensors. */
@RunWith(RobolectricTestRunner::class)
class DeviceApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Looks the service up from the runtime's activity on each use, so the shadow is the one the
     * launched applet talks to.
     */
    private val sensors get() = shadowOf(runtime.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

    /**
     * A sensor from ShadowSensor.newInstance is only visible to the manager once addSensor
     * registers it.
     */
    private fun addSensor(type: Int): Sensor = ShadowSensor.newInstance(type).also { sensors.addSensor(it) }

    private fun send(sensor: Sensor, vararg values: Float) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())
        // Idling lets the work the listeners start finish, so the event is recorded before the
        // test reads it.
        runtime.idle()
    }

    /** enable* calls get no answer: they are sent as the script sends them, without waiting. */
    private fun enable(event: String) {
        runtime.bridge.invokeHandler(event, """{"enable":true}""", 0)
        runtime.idle()
    }

    @Test
    fun accelerometerSendsItsChangesUntilStopped() {
        runtime.launch()
        val accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER)
        // The "game" interval is passed as a script would pass it; only the :ok answer is checked.
        assertEquals("startAccelerometer:ok", runtime.invoke("startAccelerometer", """{"interval":"game"}""").getString("errMsg"))
        enable("enableAccelerometer")
        send(accelerometer, 1f, -2f, 9.8f)
        val change = JSONObject(runtime.serviceEvents("onAccelerometerChange").single())
        // Readings come out scaled by -1/10: 1, -2, 9.8 become -0.1, 0.2, -0.98, each within 1e-4.
        assertEquals(-0.1, change.getDouble("x"), 1e-4)
        assertEquals(0.2, change.getDouble("y"), 1e-4)
        assertEquals(-0.98, change.getDouble("z"), 1e-4)

        assertEquals("stopAccelerometer:ok", runtime.invoke("stopAccelerometer").getString("errMsg"))
        send(accelerometer, 0f, 0f, 1f)
        // After stop, the new reading adds no event, so the count stays at the single earlier
        // change.
        assertEquals(1, runtime.serviceEvents("onAccelerometerChange").size)
    }

    @Test
    fun compassSendsTheAzimuthOfBothSensors() {
        runtime.launch()
        val accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD)
        assertEquals("startCompass:ok", runtime.invoke("startCompass").getString("errMsg"))
        enable("enableCompass")
        send(accelerometer, 0f, 0f, 9.8f)
        // Lying flat, magnetic north along the device's x axis: the y axis points west.
        send(magnetometer, 30f, 0f, -40f)
        // Only the latest compass event is checked.
        val change = JSONObject(runtime.serviceEvents("onCompassChange").last())
        // Direction is in degrees; with the y axis pointing west it is expected at 270, within
        // 0.01.
        assertEquals(270.0, change.getDouble("direction"), 0.01)
        assertEquals("stopCompass:ok", runtime.invoke("stopCompass").getString("errMsg"))
    }

    @Test
    fun compassSendsNothingUntilBothSensorsHaveReported() {
        runtime.launch()
        val accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER)
        addSensor(Sensor.TYPE_MAGNETIC_FIELD)
        assertEquals("startCompass:ok", runtime.invoke("startCompass").getString("errMsg"))
        enable("enableCompass")
        send(accelerometer, 0f, 0f, 9.8f)
        // The magnetometer exists but has not reported, so no direction event is sent yet.
        assertEquals(0, runtime.serviceEvents("onCompassChange").size)
    }

    @Test
    fun stoppedSensorsStayOffWhenTheActivityResumes() {
        runtime.launch()
        addSensor(Sensor.TYPE_ACCELEROMETER)
        addSensor(Sensor.TYPE_MAGNETIC_FIELD)
        runtime.invoke("startAccelerometer")
        runtime.invoke("startCompass")
        runtime.controller.pause().resume()
        // distinct() counts each listener object once; two must still be registered after pause
        // and resume while both features run.
        assertEquals(2, sensors.listeners.distinct().size)
        runtime.invoke("stopAccelerometer")
        runtime.invoke("stopCompass")
        runtime.controller.pause().resume()
        // After both stops, pausing and resuming must not register anything again.
        assertEquals(0, sensors.listeners.size)
    }

    @Test
    fun compassFailsOnADeviceWithoutAMagnetometer() {
        runtime.launch()
        addSensor(Sensor.TYPE_ACCELEROMETER)
        // With only an accelerometer added, startCompass fails at once.
        assertEquals("startCompass:fail", runtime.invoke("startCompass").getString("errMsg"))
    }

    @Test
    fun accessibilityIsOpenOnlyWithASpokenFeedbackService() {
        runtime.launch()
        val manager = shadowOf(runtime.activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
        manager.setEnabled(true)
        manager.setTouchExplorationEnabled(true)
        // An enabled manager with touch exploration is not enough: open stays false until a
        // spoken-feedback service is in the enabled list.
        assertEquals(false, runtime.invoke("checkIsOpenAccessibility").getBoolean("open"))
        manager.setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply {
            feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN
        }))
        val result = runtime.invoke("checkIsOpenAccessibility")
        assertTrue(result.toString(), result.getBoolean("open"))
    }
}
