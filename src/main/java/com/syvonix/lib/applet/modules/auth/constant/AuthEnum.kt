/*
 * Translates permission and scope identifiers into a small set of authorization categories.
 * Android permission names and "scope." strings are matched exactly, several inputs fold into one
 * category, and any unmatched string gives AUTH_UNKNOWN.
 */
package com.syvonix.lib.applet.modules.auth.constant

import android.Manifest

enum class AuthEnum {
    AUTH_USERINFO,
    AUTH_USER_LOCATION,
    AUTH_RECORD,
    AUTH_READ_EXTERNAL_STORAGE,
    AUTH_WRITE_EXTERNAL_STORAGE,
    AUTH_CAMERA,
    AUTH_BLUETOOTH,
    AUTH_CONTACT,
    AUTH_PHONE_NUMBER,
    AUTH_ADD_CALENDAR,
    /**
     * Fallback category for every string the lookup does not list.
     */
    AUTH_UNKNOWN;

    companion object {
        @JvmStatic
        fun getAuthEnumFromValue(value: String): AuthEnum {
            return when (value) {
                Manifest.permission.ACCESS_FINE_LOCATION -> AUTH_USER_LOCATION
                Manifest.permission.ACCESS_COARSE_LOCATION -> AUTH_USER_LOCATION
                Manifest.permission.READ_EXTERNAL_STORAGE -> AUTH_READ_EXTERNAL_STORAGE
                Manifest.permission.READ_MEDIA_IMAGES -> AUTH_READ_EXTERNAL_STORAGE
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> AUTH_WRITE_EXTERNAL_STORAGE
                Manifest.permission.CAMERA -> AUTH_CAMERA
                "scope.userInfo" -> AUTH_USERINFO
                "scope.userLocation" -> AUTH_USER_LOCATION
                "scope.record" -> AUTH_RECORD
                "scope.writePhotosAlbum" -> AUTH_WRITE_EXTERNAL_STORAGE
                "scope.camera" -> AUTH_CAMERA
                "scope.bluetooth" -> AUTH_BLUETOOTH
                "scope.addPhoneContact" -> AUTH_CONTACT
                "scope.addPhoneCalendar" -> AUTH_ADD_CALENDAR
                "scope.getPhoneNumber" -> AUTH_PHONE_NUMBER
                "scope.userLocationBackground" -> AUTH_USER_LOCATION
                else -> AUTH_UNKNOWN
            }
        }
    }
}
