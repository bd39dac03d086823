/*
 * Gets device positions from the Android LocationManager and reports them through the
 * LocationCallback handed to AbstractLocationClient. startLocation registers locationListener with
 * the network provider and, for high-accuracy or continuous requests, with GPS too. Each fix is
 * ranked with isBetterLocation into lastLocation, which carries over between fixes of one session.
 * Continuous mode reports after every fix. Single mode stops and reports once a qualifying fix
 * arrives, or when the 25-second timeoutTask fires, which falls back to last known locations.
 * stopLocation unregisters the listener and cancels the timeout, and convertLocation turns a
 * platform fix into the SDK model, converting coordinates if asked.
 */
package com.syvonix.mop.plugins.modules.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.mop.plugins.R
import java.util.Locale

class LocationClient(
    private val context: Context,
    singleUpdate: Boolean,
    useLastKnown: Boolean,
    highAccuracy: Boolean,
    type: CoordType?,
    callback: LocationCallback
) : AbstractLocationClient(singleUpdate, useLastKnown, highAccuracy, type, callback) {

    /**
     * Null when the system service is absent or is not a LocationManager; startLocation returns
     * early in that case, so the non-null assertions in the listener and timeout only run after
     * that check passed.
     */
    private val locationManager: LocationManager? by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }

    /**
     * Best fix of the current session as ranked by isBetterLocation; startLocation clears it so a
     * new request does not begin from an earlier session's fix.
     */
    private var lastLocation: Location? = null

    /**
     * Used only on the timeout fallback, to choose between a message asking the user to turn on
     * location services and a generic failure.
     */
    private fun isAnyProviderEnabled(locationManager: LocationManager) =
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)


    @SuppressLint("MissingPermission")
    override fun startLocation() {
        if (locationManager == null) {
            FLog.e("LocationClient", "location service is null!")
            callback.onFailure("location service is null!")
            return
        }

        // Cleared before listeners are registered, so the first fix of this run is accepted
        // unconditionally by isBetterLocation.
        lastLocation = null

        // Tracks whether onStartLocation was sent, so it fires at most once even when both
        // providers are registered.
        var startedLocation = false

        // The network provider is requested in every mode whenever the device has it, with updates
        // every second and no minimum distance.
        if (locationManager!!.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            startedLocation = true
            callback.onStartLocation()
            locationManager!!.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                1000L,
                0.0f,
                locationListener
            )
        }

        //如果是高精度定位或连续定位则请求gps的定位结果
        if ((highAccuracy || !singleUpdate)
            && locationManager!!.allProviders.contains(LocationManager.GPS_PROVIDER)
        ) {
            if (!startedLocation) {
                startedLocation = true
                callback.onStartLocation()
            }
            // Single requests poll GPS every 2 s and continuous ones every 1 s; for example,
            // highAccuracy true with singleUpdate true gives 2000 ms.
            val gpsMinTime = if (singleUpdate) {
                2000L
            } else {
                1000L
            }
            locationManager!!.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                gpsMinTime,
                0.0f,
                locationListener
            )
        }

        // Only single requests get a timeout; continuous ones run until stopLocation. If no
        // provider was registered, for example a single low-accuracy request on a device without
        // the network provider, the request fails at once even if GPS exists.
        if (startedLocation) {
            if (singleUpdate) {
                timeoutHandler.postDelayed(
                    timeoutTask,
                    25000L
                )
            }
        } else {
            callback.onFailure("all location providers not supported!")
        }
    }

    @SuppressLint("MissingPermission")
    override fun stopLocation() {
        super.stopLocation()
        // Removing updates and the pending timeout means no further fixes or fallback results
        // reach the callback after a stop; the listener and the timeout both call this before
        // reporting.
        locationManager?.removeUpdates(locationListener)
        timeoutHandler.removeCallbacks(timeoutTask)
    }

    //超时定位处理
    private val timeoutHandler = Handler()
    /**
     * Posted on timeoutHandler, which the no-argument Handler constructor binds to the Looper of
     * the thread that created this client. Fires 25 s after a single request starts without a
     * qualifying fix, stops updates first, then reports the best fix seen, or the system's last
     * known locations if no fix arrived.
     */
    private val timeoutTask = object : Runnable {
        override fun run() {
            stopLocation()
            if (lastLocation != null) {
                FLog.d("LocationClient", "定位超时，取最优结果返回")
                callback.onLocationResult(convertLocation(lastLocation!!))
            } else {
                //直接从系统LastKnownLocation获取
                FLog.d("LocationClient", "定位超时，从LastKnownLocation取结果")
                // Non-null here because the task is only posted after startLocation passed its
                // null check.
                val locationManager = locationManager!!
                callbackLastKnownLocation(locationManager)
            }
        }
    }

    //定位信息回调
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
            FLog.d(
                "LocationClient", "locationResult: provider:${location?.provider}, latitude:${location?.latitude}," +
                        " longitude:${location?.longitude}, accuracy:${location?.accuracy}, altitude:${location?.altitude}," +
                        " speed:${location?.speed}" +
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ", verticalAccuracyMeters:${location?.verticalAccuracyMeters}" else ""
            )

            // A null fix is only logged and otherwise ignored.
            if (location == null) {
                return
            }

            // Example: the best is a 40 m network fix from 30 s ago and a 12 m GPS fix arrives; it
            // is more accurate, so it replaces lastLocation. A fix more than two minutes newer
            // replaces the best regardless of accuracy.
            if (isBetterLocation(location, lastLocation)) {
                lastLocation = location
            }
            //新结果来自GPS而最优结果不是时，用GPS结果补全最优结果的altitude、speed、verticalAccuracyMeters
            if (location.provider == LocationManager.GPS_PROVIDER
                && lastLocation!!.provider != LocationManager.GPS_PROVIDER
            ) {
                if (location.hasAltitude()) {
                    lastLocation!!.altitude = location.altitude
                }
                if (location.hasSpeed()) {
                    lastLocation!!.speed = location.speed
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && location.hasVerticalAccuracy()
                ) {
                    lastLocation!!.verticalAccuracyMeters = location.verticalAccuracyMeters
                }
            }

            // Continuous mode reports the best fix after every update, so the same best can be
            // reported again when a new fix does not win.
            if (!singleUpdate) {
                //循环定位，直接回调定位信息，不停止定位
                callback.onLocationResult(convertLocation(lastLocation!!))
            } else {
                var apiGetLocationResult = false

                when {
                    highAccuracy -> {
                        // With GPS on the device, a high-accuracy single request ends only on a
                        // GPS fix with accuracy below 30 m; weaker fixes just update lastLocation,
                        // and the timeout may deliver that instead.
                        if (locationManager!!.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                            //单次定位&&高精度&&支持GPS，GPS精度达标时返回最优结果
                            if (location.provider == LocationManager.GPS_PROVIDER
                                && location.hasAccuracy() && location.accuracy < 30
                            ) {
                                FLog.d("LocationClient", "onLocationChanged，高精度模式定位，GPS定位成功，终止定位")
                                stopLocation()
                                callback.onLocationResult(convertLocation(lastLocation!!))
                            }
                        } else {
                            //单次定位&&高精度&&不支持GPS
                            apiGetLocationResult = true
                            // Without GPS only the network provider was registered, so its first
                            // fix ends the request.
                            FLog.d(
                                "LocationClient",
                                "onLocationChanged，高精度模式定位，设备不支持GPS定位，网络定位成功，终止定位"
                            )
                        }
                    }

                    else -> {
                        //单次定位&&非高精度
                        apiGetLocationResult = true
                        // Low-accuracy single requests end on the first fix from any provider.
                        FLog.d("LocationClient", "onLocationChanged，非高精度模式定位，定位成功，终止定位")
                    }
                }

                if (apiGetLocationResult) {
                    //停止定位，避免多次回调
                    stopLocation()
                    // This path reports the fix just received rather than lastLocation, while the
                    // GPS path above reports lastLocation.
                    callback.onLocationResult(convertLocation(location))
                }
            }
        }

        // Provider status and enable or disable events are ignored; single requests are still
        // ended by the timeout.
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String?) {
        }

        override fun onProviderDisabled(provider: String?) {
        }

    }

    /**
     * Reads each provider's cached fix separately and swallows exceptions, so a failure for one
     * provider does not stop the other from being used.
     */
    @SuppressLint("MissingPermission")
    private fun callbackLastKnownLocation(locationManager: LocationManager) {
        var networkLocation: Location? = null
        var gpsLocation: Location? = null
        try {
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            FLog.d("LocationClient", "callbackLastKnownLocation networkLocation:${networkLocation}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            FLog.d("LocationClient", "callbackLastKnownLocation gpsLocation:${gpsLocation}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // With no cached fix, the enable-location message is sent only when both network and GPS
        // are disabled; otherwise onFailure is called with no message.
        if (networkLocation == null && gpsLocation == null) {
            FLog.d("LocationClient", "callbackLastKnownLocation failure!")
            if (!isAnyProviderEnabled(locationManager)) {
                val error = context.getString(
                    R.string.fin_mop_plugins_open_location_service_tip
                )
                FLog.d("LocationClient", error)
                callback.onFailure(error)
            } else {
                callback.onFailure()
            }
        } else {
            // With both present, isBetterLocation ranks them. If the network fix exists and the
            // GPS one is null, isBetterLocation gets null and returns true, so the network fix is
            // chosen.
            val bastLocation = if (networkLocation == null) gpsLocation!! else {
                if (isBetterLocation(networkLocation, gpsLocation)) {
                    networkLocation
                } else {
                    gpsLocation!!
                }
            }
            FLog.d("LocationClient", "callbackLastKnownLocation bastLocation:${bastLocation}")
            callback.onLocationResult(convertLocation(bastLocation))
        }
    }

    /**
     * Missing accuracy, altitude, speed or vertical accuracy become INITIAL_STATE, 0, so a zero in
     * the result can mean unknown or a real zero; vertical accuracy also needs API 26.
     */
    private fun convertLocation(location: Location): com.syvonix.lib.applet.sdk.location.model.Location {
        val accuracy = if (location.hasAccuracy()) location.accuracy else INITIAL_STATE.toFloat()
        val altitude = if (location.hasAltitude()) location.altitude else INITIAL_STATE.toDouble()
        val speed = if (location.hasSpeed()) location.speed else INITIAL_STATE.toFloat()
        val verticalAccuracy =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
                location.verticalAccuracyMeters.toDouble()
            } else {
                INITIAL_STATE.toDouble()
            }

        //原始坐标为wgs84，如果需要转换，在这里面判断type转换坐标系
        var coordinate = Coordinate(location.latitude, location.longitude)
        // Platform fixes are treated as WGS84 and converted only when a target coordType was
        // given.
        if (coordType != null) {
            coordinate = convertCoordinate(coordinate, CoordType.WGS84, coordType!!)
        }

        // Labels the result with the lowercased coordType name, or wgs84 when none was given and
        // the raw coordinates are returned.
        val type = coordType?.name?.lowercase(Locale.getDefault()) ?: "wgs84"

        // The horizontal accuracy is passed twice, right after longitude and as the last argument.
        return com.syvonix.lib.applet.sdk.location.model.Location(
            type,
            coordinate.latitude,
            coordinate.longitude,
            accuracy.toDouble(),
            altitude,
            speed.toDouble(),
            verticalAccuracy,
            accuracy.toDouble()
        )
    }

    companion object {
        /**
         * Placeholder for readings the platform fix does not have.
         */
        const val INITIAL_STATE = 0

    }

}
