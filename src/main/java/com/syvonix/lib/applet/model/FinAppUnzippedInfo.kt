package com.syvonix.lib.applet.model

/** What was unpacked into an applet's directory, to tell whether the copy is still current. */
data class FinAppUnzippedInfo(
    val appId: String?,
    val appType: String?,
    val appVersion: String?,
    val appMd5: String?,
    val appFtpkgSha256: String?,
    val isSubpackagesLoad: Boolean
)
