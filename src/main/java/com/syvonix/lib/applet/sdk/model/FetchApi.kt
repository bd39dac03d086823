package com.syvonix.lib.applet.sdk.model

import serialization.JsonKeyName

/**
 * Both fields are nullable, so either key may be missing from the JSON.
 */
data class FetchApi(
        @JsonKeyName("apiName")
        val apiName: String?,
        @JsonKeyName("url")
        val url: String?
)
