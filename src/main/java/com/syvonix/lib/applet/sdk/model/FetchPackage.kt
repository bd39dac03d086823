/*
 * Gson maps one package entry from JSON into this class, covering a file with its MD5 and an ftpkg
 * URL with its SHA-256.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable to allow for missing keys, and only fileUrl is var, so it can be
 * replaced after parsing.
 */
data class FetchPackage(
    @field:SerializedName("fileMd5")
    val fileMd5: String?,
    @field:SerializedName("fileUrl")
    var fileUrl: String?,
    @field:SerializedName("filename")
    val filename: String?,
    @field:SerializedName("ftpkgUrl")
    val ftpkgUrl: String?,
    @field:SerializedName("ftpkgSha256")
    val ftpkgSha256: String?,
    @field:SerializedName("independent")
    val independent: Boolean?,
    @field:SerializedName("name")
    val name: String?,
    @field:SerializedName("pages")
    val pages: List<String>?,
    @field:SerializedName("root")
    val root: String?
)
