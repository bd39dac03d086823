/*
 * Exposes compass control to the applet script: startCompass, stopCompass and enableCompass are
 * routed to a lazily created CompassHandler, and headings return as onCompassChange messages
 * carrying direction and accuracy through the host's service bridge. The lifecycle hooks touch the
 * handler only once it exists, pausing both sensors on onPause and re-registering them on onResume
 * if a listener is still attached. Headings are sent only after startCompass succeeds and
 * enableCompass has turned reporting on.
 */
package com.syvonix.lib.applet.api.device

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONException
import org.json.JSONObject

class CompassApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * Kept as a separate Lazy object so the lifecycle hooks can check isInitialized without
     * creating the handler.
     */
    private val compassHandlerLazy = lazy { CompassHandler(host.activity) }
    private val compassHandler by compassHandlerLazy

    override fun apis(): Array<String> {
        return arrayOf(
            "startCompass",
            "stopCompass",
            "enableCompass"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "event: $event")
        when (event) {
            "startCompass" -> startCompass(callback)
            "stopCompass" -> {
                // Unregisters both sensors and drops the listener; a later onResume leaves them off.
                compassHandler.release()
                callback.onSuccess(null)
            }
            "enableCompass" -> compassHandler.setReporting(param.optBoolean("enable"))
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (compassHandlerLazy.isInitialized()) {
            compassHandler.release()
        }
    }

    override fun onPause() {
        super.onPause()
        if (compassHandlerLazy.isInitialized()) {
            compassHandler.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (compassHandlerLazy.isInitialized()) {
            compassHandler.resume()
        }
    }

    private fun registerCompassCallback() {
        compassHandler.setListener(object : CompassHandler.CompassListener {
            @Throws(JSONException::class)
            override fun onOrientationChanged(direction: Double, accuracy: String) {
                val param = JSONObject()
                // direction is in degrees from 0 up to but not including 360; accuracy is the
                // label last set by onAccuracyChanged, or empty before any report.
                param.put("direction", direction)
                param.put("accuracy", accuracy)
                host.sendToServiceJSBridge("onCompassChange", param.toString(), 0)
            }
        })
    }

    private fun startCompass(callback: ICallback) {
        // Needs both an accelerometer and a magnetic field sensor; if either is missing the call
        // fails and nothing is registered.
        if (compassHandler.isSupported()) {
            compassHandler.register()
            // The listener is attached after registration, so readings from a first start are
            // dropped until this call.
            registerCompassCallback()
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    companion object {
        private const val TAG = "InnerApi"
    }
}
