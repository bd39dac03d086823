/*
 * Gson maps package settings from JSON: a lazy-loading flag and an entry page path, both possibly
 * null.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FetchPackageConfig(
    @field:SerializedName("isLazyLoading")
    val isLazyLoading: Boolean?,
    @field:SerializedName("entryPagePath")
    val entryPagePath: String?
)
