/*
 * Each start first asks for the applet's location scope, then for the system location permissions,
 * then replaces any running client with a new one. Scope refusal, permission denial and disabling
 * by the applet each end the call with their own failure. Only a granted start answers through the
 * client's callback, and the client then sends each fix to the service as onLocationChange.
 * stopLocationUpdate and onDestroy share the same teardown.
 */
package com.syvonix.lib.applet.api.location

import android.Manifest
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import org.json.JSONObject

/**
 * Continuous location: startLocationUpdate runs a client of the location plug-in that sends each
 * fix to the service as onLocationChange, until stopLocationUpdate.
 */
class LocationApi(private val host: Host) : BaseApi(host.activity) {

    private val scopeManager = AppletScopeManager(context, host.appId)

    private var client: ILocationClient? = null

    override fun apis(): Array<String> = arrayOf("startLocationUpdate", "stopLocationUpdate")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Stopping succeeds even when no client is running.
        if (event == "stopLocationUpdate") {
            onDestroy()
            callback.onSuccess(null)
            return
        }
        scopeManager.requestScope(host, ScopeRequest().apply { addScope("scope.userLocation") }) { allowed ->
            if (!allowed) {
                authDeny(callback, event)
                return@requestScope
            }
            askForPermissions(host.activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .onGranted { start(event, param, callback) }
                .onDenied { unauthorized(callback, event, it) }
                .onDisallowByApplet { disableAuthorized(callback, event) }
                .go()
        }
    }

    private fun start(event: String, param: JSONObject, callback: ICallback) {
        // Destroys any earlier client first, so that only one client sends fixes at a time.
        onDestroy()
        // Any type other than gcj02, compared ignoring case, gives WGS84; a missing type gives
        // WGS84 too.
        val type = if (param.optString("type").equals("gcj02", true)) CoordType.GCJ02 else CoordType.WGS84
        // Makes the call answer once: a failure before the start fails it, and a later failure is
        // dropped while fixes keep going to the service.
        var answered = false
        // LocationClient's order: not a single update, no last-known fallback, high accuracy (GPS).
        client = newLocationClient(host.activity, false, false, true, type, object : LocationCallback {
            override fun onStartLocation() {
                answered = true
                callback.onSuccess(null)
            }

            override fun onLocationResult(location: Location) {
                host.sendToServiceJSBridge("onLocationChange", location.toJSONObject().toString())
            }

            override fun onFailure(error: String?) {
                if (!answered) {
                    answered = true
                    callback.onFail(apiFail(event, error))
                }
            }
        }).also { it.startLocation() }
    }

    override fun onDestroy() {
        client?.destroy()
        client = null
    }
}
