/*
 * Gson model pairing an authorization status code with its update time; both can be reassigned.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class TemplateAuthInfo(
        @SerializedName(value = "authorizationStatus")
        var authorizationStatus: Int,
        @SerializedName(value = "updateTime")
        var updateTime: Long
)
