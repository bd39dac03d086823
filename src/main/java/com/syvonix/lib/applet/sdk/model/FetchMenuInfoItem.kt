/*
 * Gson maps a menu entry from JSON into this class.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a key missing from the JSON arrives as null.
 */
data class FetchMenuInfoItem(
    @field:SerializedName("id")
    val id: String?,
    @field:SerializedName("name")
    val name: String?,
    @field:SerializedName("image")
    val image: String?,
    @field:SerializedName("darkImage")
    val darkImage: String?,
    @field:SerializedName("isBuiltin")
    val isBuiltin: Boolean?
)
