/*
 * Builds location clients and checks whether location support can be used. The location plugin's
 * classes are reached in three ways: isLocationSdkPresent reads a constant directly,
 * newLocationClient calls LocationClient's constructor through reflection, and
 * createLocationClient and isLocationClientUsable call static methods on LocationUtils, which is
 * looked up by name at runtime.
 */
package com.syvonix.lib.applet.api.location

import android.content.Context
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.mop.plugins.modules.location.LocationClient

/**
 * Reading a constant forces LocationClient to be resolved. Only ClassNotFoundException or
 * NoClassDefFoundError maps to false; any other error from that lookup propagates.
 */
internal fun isLocationSdkPresent(): Boolean {
    return try {
        LocationClient.INITIAL_STATE
        true
    } catch (e: ClassNotFoundException) {
        false
    } catch (e: NoClassDefFoundError) {
        false
    }
}

/**
 * The parameter types passed to getDeclaredMethod must match the target exactly, with the three
 * flags given as primitive boolean. A missing class or method throws here, and an exception thrown
 * inside the target arrives wrapped in InvocationTargetException.
 */
internal fun createLocationClient(
    context: Context,
    enableGps: Boolean,
    enableAGPS: Boolean,
    needAddress: Boolean,
    coordType: CoordType?,
    callback: LocationCallback,
): ILocationClient {
    return Class.forName("com.syvonix.mop.plugins.maps.location.LocationUtils")
        .getDeclaredMethod(
            "createLocationClient",
            Context::class.java,
            Boolean::class.javaPrimitiveType!!,
            Boolean::class.javaPrimitiveType!!,
            Boolean::class.javaPrimitiveType!!,
            CoordType::class.java,
            LocationCallback::class.java,
        ).invoke(null, context, enableGps, enableAGPS, needAddress, coordType, callback) as ILocationClient
}

fun newLocationClient(
    context: Context,
    enableGps: Boolean,
    enableAGPS: Boolean,
    needAddress: Boolean,
    coordType: CoordType?,
    callback: LocationCallback,
): ILocationClient {
    // LocationClient is referenced directly, but its six-argument constructor is found by
    // reflection. A constructor with any other parameter list makes getDeclaredConstructor throw
    // NoSuchMethodException.
    return (LocationClient::class.java.getDeclaredConstructor(
        Context::class.java,
        Boolean::class.javaPrimitiveType!!,
        Boolean::class.javaPrimitiveType!!,
        Boolean::class.javaPrimitiveType!!,
        CoordType::class.java,
        LocationCallback::class.java
    ).newInstance(context, enableGps, enableAGPS, needAddress, coordType, callback) as ILocationClient)
}

/**
 * Only a missing class or a missing method maps to false. An exception thrown by the method itself
 * propagates, and so does a null result, because it fails the cast to non-null Boolean.
 */
fun isLocationClientUsable(context: Context): Boolean {
    return try {
        Class.forName("com.syvonix.mop.plugins.maps.location.LocationUtils")
            .getDeclaredMethod("hasLocationClientCanUse", Context::class.java)
            .invoke(null, context) as Boolean
    } catch (e: ClassNotFoundException) {
        false
    } catch (e: NoSuchMethodException) {
        false
    }
}
