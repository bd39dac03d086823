/*
 * Exposes accelerometer control to the applet script: invoke routes startAccelerometer,
 * stopAccelerometer and enableAccelerometer to a lazily built AccelerometerHandler, and readings
 * return as onAccelerometerChange messages through the host's service bridge. The lifecycle hooks
 * act only once the handler exists, pausing the sensor on onPause and re-registering it on
 * onResume. Readings flow only after startAccelerometer has registered the sensor and
 * enableAccelerometer has set reporting to true, in either order.
 */
package com.syvonix.lib.applet.api.device

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class AccelerometerApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * Kept as a separate Lazy object so the lifecycle hooks can test isInitialized without
     * building the handler through the delegate below.
     */
    private val accelerometerHandlerLazy = lazy { AccelerometerHandler(host.activity) }
    private val accelerometerHandler by accelerometerHandlerLazy

    override fun apis(): Array<String> {
        return arrayOf(
            "startAccelerometer",
            "stopAccelerometer",
            "enableAccelerometer"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "event: $event")
        when (event) {
            "startAccelerometer" -> startAccelerometer(param, callback)
            "stopAccelerometer" -> {
                accelerometerHandler.release()
                // Reports success even if the sensor was never started, since release only
                // unregisters and clears the listener.
                callback.onSuccess(null)
            }
            "enableAccelerometer" -> accelerometerHandler.setReporting(param.optBoolean("enable"))
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (accelerometerHandlerLazy.isInitialized()) {
            accelerometerHandler.release()
        }
    }

    override fun onPause() {
        super.onPause()
        if (accelerometerHandlerLazy.isInitialized()) {
            accelerometerHandler.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (accelerometerHandlerLazy.isInitialized()) {
            accelerometerHandler.resumeSensor()
        }
    }

    private fun pushAccelerometerChanges() {
        accelerometerHandler.setListener(object : AccelerometerHandler.AccelerometerListener {
            override fun onChanged(x: Float, y: Float, z: Float) {
                val param = JSONObject()
                // Each axis is sign-flipped here after the handler has already divided it by 10;
                // for example a raw z of 9.81 becomes 0.981 in the handler and is sent as -0.981.
                param.put("x", -x)
                param.put("y", -y)
                param.put("z", -z)
                host.sendToServiceJSBridge("onAccelerometerChange", param.toString(), 0, null)
            }
        })
    }

    private fun startAccelerometer(param: JSONObject, callback: ICallback) {
        if (accelerometerHandler.isSupported()) {
            // The interval string picks the sampling delay; any value other than normal, game or
            // ui falls back to the normal rate in the handler.
            val interval = param.optString("interval") ?: "normal"
            accelerometerHandler.start(interval)
            // The listener is attached after registration, so events arriving in between reach the
            // previous listener, or none on a first start.
            pushAccelerometerChanges()
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    companion object {
        private const val TAG = "InnerApi"
    }
}
