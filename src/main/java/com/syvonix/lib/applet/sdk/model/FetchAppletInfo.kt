package com.syvonix.lib.applet.sdk.model

import com.syvonix.lib.applet.rest.model.AppletExtInfo
import D2.JsonKeyName

/**
 * Each property reads the JSON key named in its annotation. Only appId is non-null; every other
 * field may be null, so callers must handle missing values such as absent packages or domain
 * lists, and treat a null inGrayRelease apart from false.
 */
data class FetchAppletInfo(
    @JsonKeyName("appId") val appId: String,
    @JsonKeyName("appName") val appName: String?,
    @JsonKeyName("appDescription") val appDescription: String?,
    @JsonKeyName("fileMd5") val fileMd5: String?,
    @JsonKeyName("packages") val packages: List<FetchPackage>?,
    @JsonKeyName("ftpkgUrl") val ftpkgUrl: String?,
    @JsonKeyName("ftpkgSha256") val ftpkgSha256: String?,
    @JsonKeyName("packageConfig") val packageConfig: FetchPackageConfig?,
    @JsonKeyName("versionDescription") val versionDescription: String?,
    @JsonKeyName("whiteListDomains") val whiteListDomains: List<String>?,
    @JsonKeyName("blackListDomains") val blackListDomains: List<String>?,
    @JsonKeyName("menuInfo") val menuInfo: List<FetchMenuInfoItem>?,
    @JsonKeyName("apiInfo") val apiInfo: List<FetchApi>?,
    @JsonKeyName("appVersion") val appVersion: String?,
    @JsonKeyName("logo") val logo: String?,
    @JsonKeyName("groupName") val groupName: String?,
    @JsonKeyName("inGrayRelease") val inGrayRelease: Boolean?,
    @JsonKeyName("wechatLoginInfo") val wechatLoginInfo: FetchWechatLoginInfo?,
    @JsonKeyName("appTag") val appTag: List<String>?,
    @JsonKeyName("extInfo") val extInfo: AppletExtInfo?,
    @JsonKeyName("projectType") val projectType: Int?,
    @JsonKeyName("preFetchUrl") val preFetchUrl: String?,
    @JsonKeyName("backgroundFetchUrl") val backgroundFetchUrl: String?
)
