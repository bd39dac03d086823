package com.syvonix.lib.applet.sdk.model

import serialization.JsonKeyName

/**
 * Both fields are nullable; a null isLazyLoading is neither true nor false.
 */
data class FetchPackageConfig(
    @field:JsonKeyName("isLazyLoading")
    val isLazyLoading: Boolean?,
    @field:JsonKeyName("entryPagePath")
    val entryPagePath: String?
)
