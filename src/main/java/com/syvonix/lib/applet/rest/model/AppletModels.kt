/*
 * Gives the Kotlin shapes of the store server's applet description, read from JSON. FinStoreApp is
 * the root. Its customData leads to the package files and subpackages, the allowed domains, the
 * menu items and the API list. FrameworkInfo describes a base library download on its own.
 */
package com.syvonix.lib.applet.rest.model

/**
 * extInfo is kept as a raw JSON object, with no typed fields.
 */
typealias AppletExtInfo = com.google.gson.JsonObject

// The applet as the store server describes it (FinStoreApp) and its parts.

data class FinStoreApp(
    val appId: String?,
    val codeId: String?,
    val name: String?,
    val coreDescription: String?,
    val developer: String?,
    val developerStatus: Int?,
    val groupId: String?,
    val thumbnail: String?,
    val customData: CustomData?,
    val version: String?,
    val sequence: Int?,
    val logo: String?,
    val url: String?,
    val groupName: String?,
    val inGrayRelease: Boolean?,
    val createdBy: String?,
    val createdTime: Long?,
    val wechatLoginInfo: WechatLoginInfo?,
    val appTag: List<String>?,
    val privacySettingType: Int?,
    val extInfo: AppletExtInfo?,
    val projectType: Int?,
    val preFetchUrl: String?,
    val backgroundFetchUrl: String?,
    val isOfflineWeb: Boolean? = null
)

/**
 * Extra applet details. sourceFile lists the package files to download.
 */
data class CustomData(
    val detailDescription: String?,
    val sourceFile: List<SourceFile>?,
    val versionDescription: String?,
    val appRuntimeDomain: AppRuntimeDomain?,
    val menuInfo: MenuInfo?,
    val developer: String?,
    val apiInfo: List<Api>?
)

/** The applet package: the whole archive and its subpackages. */
data class SourceFile(
    val url: String?,
    val name: String?,
    val fileMd5: String?,
    val packages: List<Package>?,
    val packageConfig: PackageConfig?,
    val ftpkgUrl: String?,
    val ftpkgSha256: String?
)

/** One subpackage; password is the zip password, set once known. */
data class Package(
    val fileMd5: String?,
    val fileUrl: String?,
    val filename: String?,
    val ftpkgUrl: String?,
    val ftpkgSha256: String?,
    val independent: Boolean?,
    val name: String?,
    val pages: List<String?>?,
    val root: String?,
    var password: String? = null
)

/** The domains an applet may reach, per kind of request. */
data class AppRuntimeDomain(
    val enable: Boolean?,
    val options: Any?,
    val whitelist: Domain?,
    val blacklist: Domain?,
    val business: Domain? = null,
    val service: Service? = null
) {
    // The allowed domains listed separately for downloads, requests, sockets and uploads.
    data class Service(
        val download: List<String>?,
        val request: List<String>?,
        val socket: List<String>?,
        val upload: List<String>?
    )
}

/**
 * A list of domains, used for the whitelist, the blacklist and the business domains.
 */
data class Domain(val domains: List<String>?)

/**
 * The menu entries the applet declares. Both the list and its items may be null.
 */
data class MenuInfo(val list: List<MenuInfoItem?>?)

/**
 * One menu entry. image and darkImage are the icons for the light and dark themes.
 */
data class MenuInfoItem(
    val id: String?,
    val name: String?,
    val image: String?,
    val darkImage: String?,
    val isBuiltin: Boolean?
)

/**
 * An API name paired with a url.
 */
data class Api(val apiName: String?, val url: String?)

/**
 * The WeChat login details. Its url fields and origin id are declared non-null.
 */
data class WechatLoginInfo(
    val wechatOriginId: String,
    val profileUrl: String,
    val phoneUrl: String,
    val paymentUrl: String,
    val extUrls: List<WeChatLoginInfoExtUrls>?
) {
    /**
     * A page url for the named field.
     */
    data class WeChatLoginInfoExtUrls(val fieldName: String, val pageUrl: String)
}

/** A base library (framework) version and where to download it; password unlocks its archive. */
data class FrameworkInfo(
    val version: String,
    val downUrl: String? = null,
    val downMd5: String? = null,
    val ftpkgUrl: String? = null,
    val ftpkgSha256: String? = null,
    val password: String? = null
)
