package com.syvonix.lib.applet.rest.model

import D2.b_2

/**
 * Fields are var, so status and time can be updated in place.
 */
data class TemplateAuthInfo(
        @b_2(value = "authorizationStatus")
        var authorizationStatus: Int,
        @b_2(value = "updateTime")
        var updateTime: Long
)
