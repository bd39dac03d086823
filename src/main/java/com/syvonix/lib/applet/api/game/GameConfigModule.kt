/*
 * Reports device rotation changes to the game as onDeviceOrientationChange events and lets the
 * game request an orientation. Two sources feed one stored rotation: an ActivityHooker
 * configuration callback, registered from onCreate to onDestroy, and a sensor listener, enabled
 * from onResume to onPause, both only for game apps. Each source sends an event only when the
 * display rotation differs from the stored one and then stores it, so a turn seen by both is
 * reported once.
 */
package com.syvonix.lib.applet.api.game

import android.content.res.Configuration
import android.view.OrientationEventListener
import android.view.Surface
import com.syvonix.lib.applet.adaptive.ActivityHooker
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.ApiEntry
import com.syvonix.lib.applet.interfaces.api.ApiHandler
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

internal class GameConfigModule(activity: FinAppHomeActivity) : BaseGameModule(activity) {
    /**
     * Last rotation seen by either listener; it starts as the display rotation when the module is
     * built.
     */
    private var rotation = activity.windowManager.defaultDisplay.rotation
    private val hooker by lazy { ActivityHooker.obtain(activity) }
    private val hookerCallback by lazy {
        object : ActivityHooker.ActivityHookerCallback {
            private var lastOrientation = activity.resources.configuration.orientation

            override fun onConfigurationChanged(newConfig: Configuration) {
                // Only portrait/landscape switches pass this check; a flip between ROTATION_90 and
                // ROTATION_270 keeps the orientation landscape and is left to the sensor listener
                // below.
                if (newConfig.orientation != lastOrientation) {
                    val newRotation = activity.windowManager.defaultDisplay.rotation
                    if (newRotation != rotation) {
                        sendOrientationEvent(newRotation)
                        rotation = newRotation
                    }
                    lastOrientation = newConfig.orientation
                }
            }
        }
    }
    private val orientationEventListener by lazy {
        object : OrientationEventListener(activity) {
            override fun onOrientationChanged(orientation: Int) {
                // ORIENTATION_UNKNOWN readings, as when the device lies flat, are skipped;
                // otherwise the display rotation, not the sensor angle, decides whether an event
                // is sent.
                if (orientation != ORIENTATION_UNKNOWN) {
                    val newRotation = activity.windowManager.defaultDisplay.rotation
                    if (newRotation != rotation) {
                        sendOrientationEvent(newRotation)
                        rotation = newRotation
                    }
                }
            }
        }
    }

    override val supportedActions: Map<String, ApiEntry> by lazy {
        mapOf<String, ApiEntry>(
                "setDeviceOrientation" to object : ApiHandler() {
                    override fun handle(event: String, data: JSONObject, callback: ICallback) {
                        try {
                            // The value string goes to GameManager as given; success is reported
                            // only from its completion lambda, while a synchronous throw becomes a
                            // failure result.
                            gameManager.setDeviceOrientation(data.optString("value")) { callback.onSuccess(apiOk(event)) }
                        } catch (t: Throwable) {
                            t.printStackTrace()
                            callback.onFail(apiFail(event, t))
                        }
                    }
                }
        )
    }

    override fun onCreate() {
        super.onCreate()
        if (isGameApp()) {
            hooker.addCallback(hookerCallback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isGameApp()) {
            hooker.removeCallback(hookerCallback)
        }
    }

    override fun onPause() {
        super.onPause()
        if (isGameApp()) {
            orientationEventListener.disable()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isGameApp()) {
            orientationEventListener.enable()
        }
    }

    /**
     * Callers store the new rotation even when no event goes out, so turning from 90 to 180 and
     * back to 90 reports landscape again.
     */
    private fun sendOrientationEvent(rotation: Int) {
        // ROTATION_180 has no matching orientation and is not reported
        val direction = when (rotation) {
            Surface.ROTATION_0 -> "portrait"
            Surface.ROTATION_90 -> "landscape"
            Surface.ROTATION_270 -> "landscapeReverse"
            else -> return
        }
        val param = JSONObject().put("value", direction).toString()
        gameManager.sendEvent("onDeviceOrientationChange", param)
    }
}
