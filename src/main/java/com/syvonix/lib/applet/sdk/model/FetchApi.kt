/*
 * Gson-mapped pair of an API name and a URL, both nullable.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FetchApi(
        @SerializedName("apiName")
        val apiName: String?,
        @SerializedName("url")
        val url: String?
)
