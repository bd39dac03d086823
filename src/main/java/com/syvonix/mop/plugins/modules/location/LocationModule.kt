/*
 * Runs single-shot location requests for a host, each on its own LocationClient kept in
 * locationClients until it reports. An AppHost host is told location is in use under this module's
 * token when a client starts, and that is withdrawn once the list empties or stopAllLocation runs.
 */
package com.syvonix.mop.plugins.modules.location

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location

class LocationModule(private val host: Host) {
    private val locationClients by lazy { ArrayList<LocationClient>() }
    /**
     * Per-instance token that pairs this module's notify and cancel calls.
     */
    private val usageToken = hashCode().toString()

    private fun notifyUsingLocation() {
        (host as? AppHost)?.notifyUsingLocation(usageToken)
    }

    private fun cancelUsingLocation() {
        (host as? AppHost)?.cancelUsing(usageToken)
    }

    fun requestLocation(highAccuracy: Boolean, coordType: CoordType, callback: LocationCallback) {
        // Assigned before startLocation runs, so a result or failure raised inside that call still
        // removes the right client.
        var client: LocationClient? = null
        val clientCallback = object : LocationCallback {
            override fun onStartLocation() {
                callback.onStartLocation()
                notifyUsingLocation()
            }

            override fun onLocationResult(location: Location) {
                locationClients.remove(client)
                callback.onLocationResult(location)
                if (locationClients.isEmpty()) cancelUsingLocation()
            }

            override fun onFailure(error: String?) {
                locationClients.remove(client)
                callback.onFailure(error)
                if (locationClients.isEmpty()) cancelUsingLocation()
            }
        }
        // Single update with no last-known shortcut; accuracy and coordinate type come from the
        // caller.
        client = LocationClient(
            host.activity,
            true,
            false,
            highAccuracy,
            coordType,
            clientCallback
        )
        locationClients.add(client)
        client.startLocation()
    }

    fun stopAllLocation() {
        locationClients.forEach {
            it.destroy()
        }
        locationClients.clear()
        cancelUsingLocation()
    }
}
