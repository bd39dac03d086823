package com.syvonix.lib.applet.sdk.model

import serialization.JsonKeyName

/**
 * Both fields are non-null; JSON keys match the property names.
 */
data class FinMediaInfo(
    @JsonKeyName("mediaType")
    val mediaType: FinMediaType,
    @JsonKeyName("mediaUrl")
    val mediaUrl: String
)
