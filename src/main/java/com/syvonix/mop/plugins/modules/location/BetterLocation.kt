package com.syvonix.mop.plugins.modules.location

import android.location.Location

/**
 * The new fix wins if it is more than 2 minutes (120000 ms) newer, more accurate, newer and not
 * less accurate, or newer, at most 200 m less accurate and from the same provider. More than 2
 * minutes older always loses.
 */
fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
    if (currentBestLocation == null) {
        // A new location is always better than no location
        return true
    }
    // Check whether the new location fix is newer or older
    val timeDelta = location.time - currentBestLocation.time
    val isSignificantlyNewer = timeDelta > 1000 * 60 * 2
    val isSignificantlyOlder = timeDelta < -(1000 * 60 * 2)
    val isNewer = timeDelta > 0
    // If it's been more than two minutes since the current location, use the new location
    if (isSignificantlyNewer) {
        return true
        // If the new location is more than two minutes older, it must be worse
    } else if (isSignificantlyOlder) {
        return false
    }
    // Check whether the new location fix is more or less accurate
    val accuracyDelta = (location.accuracy - currentBestLocation.accuracy).toInt()
    val isLessAccurate = accuracyDelta > 0
    val isMoreAccurate = accuracyDelta < 0
    val isSignificantlyLessAccurate = accuracyDelta > 200

    // Check if the old and new location are from the same provider
    val isFromSameProvider =
        isSameProvider(location.provider, currentBestLocation.provider)
    if (isMoreAccurate) {
        return true
    } else if (isNewer && !isLessAccurate) {
        return true
    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
        return true
    }
    return false
}

/**
 * Two null providers count as the same.
 */
private fun isSameProvider(provider1: String?, provider2: String?): Boolean {
    return if (provider1 == null) {
        provider2 == null
    } else provider1 == provider2
}
