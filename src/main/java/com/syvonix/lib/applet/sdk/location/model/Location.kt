package com.syvonix.lib.applet.sdk.location.model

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
)
