package com.syvonix.lib.applet.sdk.model

import serialization.JsonKeyName

/**
 * Every field is nullable, so readers must handle each one being absent.
 */
data class FetchMenuInfoItem(
    @field:JsonKeyName("id")
    val id: String?,
    @field:JsonKeyName("name")
    val name: String?,
    @field:JsonKeyName("image")
    val image: String?,
    @field:JsonKeyName("darkImage")
    val darkImage: String?,
    @field:JsonKeyName("isBuiltin")
    val isBuiltin: Boolean?
)
