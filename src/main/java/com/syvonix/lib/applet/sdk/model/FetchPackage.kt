package com.syvonix.lib.applet.sdk.model

import serialization.JsonKeyName

/**
 * fileUrl is the only var, so it alone can be replaced after parsing; fileMd5 and ftpkgSha256 pair
 * with their URLs.
 */
data class FetchPackage(
    @field:JsonKeyName("fileMd5")
    val fileMd5: String?,
    @field:JsonKeyName("fileUrl")
    var fileUrl: String?,
    @field:JsonKeyName("filename")
    val filename: String?,
    @field:JsonKeyName("ftpkgUrl")
    val ftpkgUrl: String?,
    @field:JsonKeyName("ftpkgSha256")
    val ftpkgSha256: String?,
    @field:JsonKeyName("independent")
    val independent: Boolean?,
    @field:JsonKeyName("name")
    val name: String?,
    @field:JsonKeyName("pages")
    val pages: List<String>?,
    @field:JsonKeyName("root")
    val root: String?
)
