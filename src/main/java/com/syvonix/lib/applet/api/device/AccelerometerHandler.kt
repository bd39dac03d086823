/*
 * Wraps the platform SensorManager for the default accelerometer and forwards scaled readings to
 * one AccelerometerListener. Three flags shape delivery: samplingDelay sets the rate used at the
 * next registration, reporting gates whether onSensorChanged forwards anything, and paused records
 * that pause unregistered the sensor so resumeSensor may register it again. start sets the rate
 * and registers, and release pauses and also drops the listener.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class AccelerometerHandler(private val mActivity: Activity) :
        SensorEventListener {

    /**
     * Null when the service is unavailable; every use goes through safe calls, so the handler then
     * does nothing and isSupported returns false.
     */
    private var sensorManager: SensorManager? =
            mActivity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private var listener: AccelerometerListener? = null
    /**
     * False until setReporting(true), so registration alone delivers no readings.
     */
    private var reporting = false
    private var paused = false
    private var samplingDelay = SensorManager.SENSOR_DELAY_NORMAL

    private fun setInterval(type: String) {
        samplingDelay = when (type) {
            "normal" -> SensorManager.SENSOR_DELAY_NORMAL
            "game" -> SensorManager.SENSOR_DELAY_GAME
            "ui" -> SensorManager.SENSOR_DELAY_UI
            else -> SensorManager.SENSOR_DELAY_NORMAL
        }
    }

    private fun registerSensor() {
        // Unregistering first keeps a repeated start from leaving an older registration active, so
        // the new samplingDelay takes effect.
        sensorManager?.unregisterListener(this)
        sensorManager?.registerListener(
                this,
                sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                samplingDelay
        )
        paused = false
    }

    fun setReporting(isReporting: Boolean) {
        this.reporting = isReporting
    }

    fun resumeSensor() {
        // Re-registers after a pause(), but not after release(), which drops the listener.
        if (paused && listener != null) {
            registerSensor()
        }
    }

    fun release() {
        pause()
        listener = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (reporting) {
            // A missing or short values array yields 0 for each absent axis instead of failing.
            val x = event.values?.getOrNull(0) ?: 0f
            val y = event.values?.getOrNull(1) ?: 0f
            val z = event.values?.getOrNull(2) ?: 0f
            // Each axis is divided by 10, so 9.81 is passed on as 0.981.
            listener?.onChanged(x / 10f, y / 10f, z / 10f)
        }
    }

    fun isSupported(): Boolean {
        return sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
    }

    fun start(interval: String) {
        setInterval(interval)
        registerSensor()
    }

    fun setListener(accelerometerListener: AccelerometerListener) {
        this.listener = accelerometerListener
    }

    interface AccelerometerListener {
        fun onChanged(x: Float, y: Float, z: Float)
    }

    fun pause() {
        sensorManager?.unregisterListener(this)
        // Set even if nothing was registered; resumeSensor still needs a listener before it
        // registers.
        paused = true
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
