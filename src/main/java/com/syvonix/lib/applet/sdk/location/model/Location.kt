package com.syvonix.lib.applet.sdk.location.model

import org.json.JSONObject

/** A location fix in the coordinate system named by type; accuracies in metres, speed in m/s. */
data class Location(
    val type: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val altitude: Double,
    val speed: Double,
    val verticalAccuracy: Double,
    val horizontalAccuracy: Double
) {
    /** The fix as the applet's location APIs answer it. */
    fun toJSONObject(): JSONObject = JSONObject()
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("speed", speed)
        .put("accuracy", accuracy)
        .put("altitude", altitude)
        .put("verticalAccuracy", verticalAccuracy)
        .put("horizontalAccuracy", horizontalAccuracy)
}
