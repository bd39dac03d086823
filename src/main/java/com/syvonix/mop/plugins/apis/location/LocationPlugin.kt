/*
 * Answers getLocation in three steps: it asks the applet scope manager for scope.userLocation,
 * then requests fine and coarse location permission, and then starts a location request through
 * LocationModule. Each scope or permission outcome is first reported back with authResultCallback,
 * and only then is the page callback answered. When the plugin is destroyed, onDestroy stops any
 * requests the module is still running.
 */
package com.syvonix.mop.plugins.apis.location

import android.Manifest
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.modules.location.LocationModule
import org.json.JSONObject

/** getLocation on the device's own location providers, after the scope and the permission. */
class LocationPlugin(private val host: Host) : AppletApi(host.activity) {

    /**
     * Each plugin instance has its own module, so onDestroy stops only the requests this plugin
     * started.
     */
    private val locationModule = LocationModule(host)
    private val scopeManager = AppletScopeManager(context, host.appId)

    override fun apis(): Array<String> = arrayOf("getLocation")

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        // Any type other than gcj02 (compared ignoring case) gives WGS84, and so does a missing
        // type. isHighAccuracy is false when it is absent.
        val coordType = if (param.optString("type").equals("gcj02", true)) CoordType.GCJ02 else CoordType.WGS84
        val highAccuracy = param.optBoolean("isHighAccuracy")
        scopeManager.requestScope(host, ScopeRequest().apply { addScope("scope.userLocation") }) { allowed ->
            if (!allowed) {
                // A refused scope ends the call here with authDeny, so the runtime permission
                // prompt is never shown.
                scopeManager.authResultCallback("scope.userLocation", false)
                authDeny(callback, event)
                return@requestScope
            }
            // Each of the three branches below records its scope result before answering. The
            // scope manager therefore learns the outcome even when it is the OS permission that
            // was refused.
            askForPermissions(host.activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .onGranted {
                    scopeManager.authResultCallback("scope.userLocation", true)
                    locationModule.requestLocation(highAccuracy, coordType, object : LocationCallback {
                        // The start notification is ignored, so the page hears back only on a
                        // result or a failure.
                        override fun onStartLocation() = Unit

                        override fun onLocationResult(location: Location) {
                            callback.onSuccess(location.toJSONObject())
                        }

                        override fun onFailure(error: String?) {
                            // The message reads "getLocation:fail " followed by the error, with
                            // nothing after the space when the error is null.
                            callback.onFail(JSONObject().put("errMsg", "$event:fail ${error ?: ""}"))
                        }
                    })
                }
                .onDenied {
                    scopeManager.authResultCallback("scope.userLocation", false)
                    unauthorized(callback, event, it)
                }
                .onDisallowByApplet {
                    scopeManager.authResultCallback("scope.userLocation", false)
                    disableAuthorized(callback, event)
                }
                .go()
        }
    }

    override fun onDestroy() {
        locationModule.stopAllLocation()
    }
}
