/*
 * Holds a bound applet's listing, turns its raw display status into an AppletStatus, and resolves
 * its logo against the server address once apiServer is assigned.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FetchBindAppletInfo(
    val miniAppId: String,
    val name: String,
    val appClass: String,
    @SerializedName("displayStatus") private var tmpStatus: Int,
    val desc: String,
    val detailDesc: String,
    var logo: String,
    val isForbidden: Boolean
) {

    /**
     * Matches tmpStatus against the enum ordinals: 1 gives the second declared constant, and
     * negative or out-of-range values give null.
     */
    fun getDisplayStatus(): AppletStatus? {
        for (value in AppletStatus.values()) {
            if (value.ordinal == tmpStatus){
                return value
            }
        }
        return null
    }

    // Drops a trailing slash and prefixes a relative logo path with the server address
    var apiServer: String = ""
        internal set(value) {
            var newValue = value
            if (newValue.endsWith("/")) {
                newValue = newValue.substring(0, newValue.length - 1)
            }
            field = newValue
            // A logo that already starts with http is left as it is.
            if (logo.startsWith("http").not()) {
                logo = field + logo
            }
        }
}
