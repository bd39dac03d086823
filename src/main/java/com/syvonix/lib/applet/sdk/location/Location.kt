/*
 * Defines the location SDK's types: a Coordinate, the callback that receives fixes or failures,
 * and the start, stop and destroy lifecycle of ILocationClient. AbstractLocationClient holds a
 * client's request options and offers convertCoordinate. Every conversion passes through GCJ02:
 * the source is first turned into GCJ02, and that result is then turned into the target system.
 */
package com.syvonix.lib.applet.sdk.location

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Coordinate systems a location can be reported in. */
enum class CoordType {
    WGS84,
    GCJ02,
    BD09
}

/**
 * Both values are in degrees; the conversions divide latitude by 180 and multiply by PI to get
 * radians.
 */
data class Coordinate(val latitude: Double, val longitude: Double)

interface LocationCallback {
    /**
     * Optional: the default does nothing, and onFailure's error defaults to null.
     */
    fun onStartLocation() {}

    fun onLocationResult(location: com.syvonix.lib.applet.sdk.location.model.Location)

    fun onFailure(error: String? = null)
}

/** A source of device locations for the applets' location APIs. */
interface ILocationClient {
    fun startLocation()

    fun stopLocation()

    fun destroy()
}

/**
 * Base of the location clients: keeps the request options and callback, and converts coordinates
 * between systems.
 */
abstract class AbstractLocationClient(
    protected val singleUpdate: Boolean,
    protected val useLastKnown: Boolean,
    protected val highAccuracy: Boolean,
    protected val coordType: CoordType?,
    protected val callback: LocationCallback
) : ILocationClient {

    override fun stopLocation() {}

    /**
     * Because destroy calls stopLocation, a subclass that overrides stopLocation gets the same
     * cleanup on both paths.
     */
    override fun destroy() {
        stopLocation()
    }

    /**
     * Example: BD09 to WGS84 runs bdToGcj and then gcjToWgs. GCJ02 to BD09 skips the first step.
     * When from equals to, the same instance comes back.
     */
    protected fun convertCoordinate(coordinate: Coordinate, from: CoordType, to: CoordType): Coordinate {
        if (from == to) {
            return coordinate
        }
        val gcj = when (from) {
            CoordType.WGS84 -> wgsToGcj(coordinate)
            CoordType.BD09 -> bdToGcj(coordinate)
            CoordType.GCJ02 -> coordinate
        }
        return when (to) {
            CoordType.GCJ02 -> gcj
            CoordType.BD09 -> gcjToBd(gcj)
            CoordType.WGS84 -> gcjToWgs(gcj)
        }
    }

    private companion object {
        const val A = 6378245.0
        const val EE = 0.00669342162296594323
        const val X_PI = PI * 3000.0 / 180.0

        /**
         * This is a plain latitude/longitude rectangle. For example, longitude 2.35 lies outside
         * it, so wgsToGcj and gcjToWgs return the input unchanged. The BD09 transforms have no
         * such check.
         */
        fun outOfChina(c: Coordinate) = c.longitude !in 72.004..137.8347 || c.latitude !in 0.8293..55.8271

        /**
         * Returns a displacement, not a position. Polynomial and sine terms in the shifted values
         * x = lng − 105 and y = lat − 35 give raw amounts. These are then divided by
         * latitude-dependent radius terms built from A and EE to turn them into degrees.
         */
        fun offset(c: Coordinate): Coordinate {
            val x = c.longitude - 105.0
            val y = c.latitude - 35.0
            var lat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
                (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
                (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
                (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
            var lng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
                (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
                (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
                (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
            val radLat = c.latitude / 180.0 * PI
            val magic = 1 - EE * sin(radLat) * sin(radLat)
            val sqrtMagic = sqrt(magic)
            lat = lat * 180.0 / (A * (1 - EE) / (magic * sqrtMagic) * PI)
            lng = lng * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
            return Coordinate(lat, lng)
        }

        fun wgsToGcj(c: Coordinate): Coordinate {
            if (outOfChina(c)) return c
            val d = offset(c)
            return Coordinate(c.latitude + d.latitude, c.longitude + d.longitude)
        }

        /**
         * Subtracts the offset computed at the given point, which is the GCJ02 point, in a single
         * step.
         */
        fun gcjToWgs(c: Coordinate): Coordinate {
            if (outOfChina(c)) return c
            val d = offset(c)
            return Coordinate(c.latitude - d.latitude, c.longitude - d.longitude)
        }

        /**
         * Works in polar form: radius z and angle theta get small position-dependent tweaks, then
         * 0.006 is added to latitude and 0.0065 to longitude. Since theta is atan2(lat, lng),
         * z·sin(theta) is the latitude.
         */
        fun gcjToBd(c: Coordinate): Coordinate {
            val x = c.longitude
            val y = c.latitude
            val z = sqrt(x * x + y * y) + 0.00002 * sin(y * X_PI)
            val theta = atan2(y, x) + 0.000003 * cos(x * X_PI)
            return Coordinate(z * sin(theta) + 0.006, z * cos(theta) + 0.0065)
        }

        /**
         * Reverses gcjToBd: the fixed shift is removed first, then the radius and angle tweaks are
         * applied with opposite sign.
         */
        fun bdToGcj(c: Coordinate): Coordinate {
            val x = c.longitude - 0.0065
            val y = c.latitude - 0.006
            val z = sqrt(x * x + y * y) - 0.00002 * sin(y * X_PI)
            val theta = atan2(y, x) - 0.000003 * cos(x * X_PI)
            return Coordinate(z * sin(theta), z * cos(theta))
        }
    }
}
