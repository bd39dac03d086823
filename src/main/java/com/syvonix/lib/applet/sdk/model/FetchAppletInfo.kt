/*
 * Describes one applet's fetched record as Gson reads it: identity, download package location and
 * hashes, domain allow and deny lists, menu and API entries, and version and release details. Each
 * JSON key matches its property name through @SerializedName. Every property except appId is
 * declared nullable, so callers must handle null for any key the response leaves out.
 */
package com.syvonix.lib.applet.sdk.model

import com.syvonix.lib.applet.rest.model.AppletExtInfo
import com.google.gson.annotations.SerializedName

/**
 * As a data class, two instances are equal when all twenty-three properties are equal.
 */
data class FetchAppletInfo(
    @SerializedName("appId") val appId: String,
    @SerializedName("appName") val appName: String?,
    @SerializedName("appDescription") val appDescription: String?,
    @SerializedName("fileMd5") val fileMd5: String?,
    @SerializedName("packages") val packages: List<FetchPackage>?,
    @SerializedName("ftpkgUrl") val ftpkgUrl: String?,
    @SerializedName("ftpkgSha256") val ftpkgSha256: String?,
    @SerializedName("packageConfig") val packageConfig: FetchPackageConfig?,
    @SerializedName("versionDescription") val versionDescription: String?,
    @SerializedName("whiteListDomains") val whiteListDomains: List<String>?,
    @SerializedName("blackListDomains") val blackListDomains: List<String>?,
    @SerializedName("menuInfo") val menuInfo: List<FetchMenuInfoItem>?,
    @SerializedName("apiInfo") val apiInfo: List<FetchApi>?,
    @SerializedName("appVersion") val appVersion: String?,
    @SerializedName("logo") val logo: String?,
    @SerializedName("groupName") val groupName: String?,
    @SerializedName("inGrayRelease") val inGrayRelease: Boolean?,
    @SerializedName("wechatLoginInfo") val wechatLoginInfo: FetchWechatLoginInfo?,
    @SerializedName("appTag") val appTag: List<String>?,
    @SerializedName("extInfo") val extInfo: AppletExtInfo?,
    @SerializedName("projectType") val projectType: Int?,
    @SerializedName("preFetchUrl") val preFetchUrl: String?,
    @SerializedName("backgroundFetchUrl") val backgroundFetchUrl: String?
)
