/*
 * Groups a version with two download URLs, each paired with its own checksum.
 */
package com.syvonix.lib.applet.sdk.model

data class FetchFrameworkInfo(
    val version: String,
    val downUrl: String,
    val downMd5: String,
    val ftpkgUrl: String,
    val ftpkgSha256: String
)
