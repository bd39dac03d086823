/*
 * Computes a compass heading from the accelerometer and magnetic field sensors and passes it to
 * one CompassListener. While reporting is on, each sensor event stores the latest reading from its
 * sensor, and the two stored vectors give a rotation matrix whose azimuth is turned into degrees
 * in [0, 360) and sent with the current accuracy label. register attaches both sensors at the
 * normal rate, pause detaches them, resume reattaches them only after a pause with a listener
 * still set, and release also drops the listener.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import org.json.JSONException

class CompassHandler(private val activity: Activity) : SensorEventListener {

        private var sensorManager: SensorManager? =
                activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        private var listener: CompassListener? = null
        private var reporting = false
        private var paused = false
        /**
         * Both arrays start as zeros, so getRotationMatrix fails and no heading is sent until both
         * sensors have reported.
         */
        private var accelerometerValues = FloatArray(3)
        private var magneticValues = FloatArray(3)
        /**
         * Shared by both sensors: whichever last reported an accuracy change sets it, and it stays
         * empty until the first report.
         */
        private var accuracy = ""

        override fun onSensorChanged(event: SensorEvent) {
            // Readings that arrive while reporting is off are discarded, so the stored vectors
            // keep their older values until new events come in.
            if (reporting) {
                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    // Cloned because the platform may reuse the event's array for later events.
                    accelerometerValues = event.values.clone()
                } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    magneticValues = event.values.clone()
                }

                val r = FloatArray(9)
                val values = FloatArray(3)
                // Returns false, for example in free fall or when the magnetic vector is parallel
                // to gravity, and the event then yields no heading.
                if (!SensorManager.getRotationMatrix(r, null, accelerometerValues, magneticValues)) {
                    return
                }
                SensorManager.getOrientation(r, values)
                // values[0] is the azimuth in radians between -π and π; normalizeAngle maps -π/2
                // to 3π/2, which becomes 270 degrees.
                val degree = Math.toDegrees(normalizeAngle(values[0].toDouble()))

                listener?.onOrientationChanged(degree, accuracy)
            }
        }

        private fun normalizeAngle(angle: Double): Double {
            return if (angle >= 0) angle else 2 * Math.PI + angle
        }

        fun setReporting(isReporting: Boolean) {
            this.reporting = isReporting
        }

        fun setListener(compassListener: CompassListener) {
            this.listener = compassListener
        }

        fun isSupported(): Boolean {
            return sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
        }

        fun release() {
            pause()
            listener = null
        }

        interface CompassListener {

            @Throws(JSONException::class)
            fun onOrientationChanged(direction: Double, accuracy: String)
        }

        fun register() {
            // Unregistering first stops repeated calls from adding duplicate registrations for the
            // same sensors.
            sensorManager?.unregisterListener(this)
            sensorManager?.registerListener(
                    this,
                    sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL
            )
            sensorManager?.registerListener(
                    this,
                    sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_NORMAL
            )
            paused = false
        }

        /**
         * The sensor argument is not checked, so an accuracy change from either sensor overwrites
         * the one label.
         */
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            when (accuracy) {
                SensorManager.SENSOR_STATUS_UNRELIABLE -> this.accuracy = "unreliable"
                SensorManager.SENSOR_STATUS_ACCURACY_LOW -> this.accuracy = "low"
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> this.accuracy = "medium"
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> this.accuracy = "high"
                SensorManager.SENSOR_STATUS_NO_CONTACT -> this.accuracy = "no-contact"
                else -> this.accuracy = "unknow"
            }
        }

        fun pause() {
            sensorManager?.unregisterListener(this)
            paused = true
        }

        fun resume() {
            // Not after release(), which drops the listener.
            if (paused && listener != null) {
                register()
            }
        }
}
