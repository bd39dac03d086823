/*
 * Converts applet metadata between the flat FetchAppletInfo model used by the SDK and the nested
 * FinStoreApp model, and rebuilds FetchAppletInfo from a stored FinApplet. toFinStoreApp copies
 * each Fetch* child object into its rest-model counterpart and puts package data in a single
 * SourceFile under CustomData. toFetchAppletInfo takes most fields straight from FinApplet. It
 * reads domain lists, menu items, API entries and extInfo from a FinStoreApp JSON string kept in
 * the applet's info map, so those fields come back only when that string exists and parses. Both
 * directions keep null children null rather than creating empty objects.
 */
package com.syvonix.lib.applet.convert

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Api
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.CustomData
import com.syvonix.lib.applet.rest.model.Domain
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.rest.model.MenuInfoItem
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PackageConfig
import com.syvonix.lib.applet.rest.model.SourceFile
import com.syvonix.lib.applet.rest.model.WechatLoginInfo
import com.syvonix.lib.applet.sdk.model.FetchApi
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchMenuInfoItem
import com.syvonix.lib.applet.sdk.model.FetchPackage
import com.syvonix.lib.applet.sdk.model.FetchPackageConfig
import com.syvonix.lib.applet.sdk.model.FetchWechatLoginInfo
import com.syvonix.lib.applet.modules.ext.nullToEmpty

object AppletInfoConverter {

    /**
     * Fills FinStoreApp by position, and each literal null or constant argument is a slot that
     * FetchAppletInfo gives no value for. The argument order must therefore match FinStoreApp's
     * constructor exactly, because swapping two neighbours of the same type would still compile.
     */
    @JvmStatic
    fun toFinStoreApp(fetchAppletInfo: FetchAppletInfo): FinStoreApp {
        // run lets the FetchAppletInfo properties be read without qualification, so bare names
        // such as fileMd5 and ftpkgUrl refer to the applet-level values, while inside the lambdas
        // it is the child item.
        return fetchAppletInfo.run {
            FinStoreApp(
                appId,
                null,
                appName,
                null,
                null,
                1,
                null,
                null,
                CustomData(
                    appDescription,
                    listOf(
                        SourceFile(
                            null,
                            null,
                            fileMd5,
                            packages?.map {
                                // Each FetchPackage becomes a Package with the same fields, and a
                                // null packages list stays null inside the SourceFile rather than
                                // becoming an empty list.
                                Package(
                                    fileMd5 = it.fileMd5,
                                    fileUrl = it.fileUrl,
                                    filename = it.filename,
                                    ftpkgUrl = it.ftpkgUrl,
                                    ftpkgSha256 = it.ftpkgSha256,
                                    independent = it.independent,
                                    name = it.name,
                                    pages = it.pages,
                                    root = it.root
                                )
                            },
                            packageConfig?.let {
                                PackageConfig(
                                    isLazyLoading = it.isLazyLoading,
                                    entryPagePath = it.entryPagePath
                                )
                            },
                            ftpkgUrl,
                            ftpkgSha256
                        )
                    ),
                    versionDescription,
                    if (whiteListDomains != null || blackListDomains != null) {
                        // An AppRuntimeDomain is built when either list is present. A non-null
                        // whitelist with a null blacklist gives a whitelist Domain and a null
                        // blacklist, while two null lists give no AppRuntimeDomain at all.
                        AppRuntimeDomain(
                            enable = null,
                            options = null,
                            whitelist = whiteListDomains?.let { Domain(it) },
                            blacklist = blackListDomains?.let { Domain(it) }
                        )
                    } else {
                        null
                    },
                    menuInfo?.let {
                        // Menu items are wrapped in a MenuInfo holder, and toFetchAppletInfo reads
                        // them back through its list property.
                        MenuInfo(
                            it.map { item ->
                                MenuInfoItem(
                                    id = item.id,
                                    name = item.name,
                                    image = item.image,
                                    darkImage = item.darkImage,
                                    isBuiltin = item.isBuiltin
                                )
                            }
                        )
                    },
                    null,
                    apiInfo?.map {
                        Api(
                            apiName = it.apiName,
                            url = it.url
                        )
                    }
                ),
                appVersion,
                null,
                logo,
                null,
                groupName,
                inGrayRelease,
                null,
                null,
                wechatLoginInfo?.let {
                    // The nested ext URL list is copied element by element into the rest-model
                    // WeChatLoginInfoExtUrls type, and a null list stays null.
                    WechatLoginInfo(
                        wechatOriginId = it.wechatOriginId,
                        profileUrl = it.profileUrl,
                        phoneUrl = it.phoneUrl,
                        paymentUrl = it.paymentUrl,
                        extUrls = it.extUrls?.map { urls ->
                            WechatLoginInfo.WeChatLoginInfoExtUrls(
                                fieldName = urls.fieldName,
                                pageUrl = urls.pageUrl
                            )
                        }
                    )
                },
                appTag,
                null,
                extInfo,
                projectType,
                preFetchUrl,
                backgroundFetchUrl
            )
        }
    }

    /**
     * Rebuilds the SDK model from a stored FinApplet. Values that FinApplet holds as its own
     * properties are copied directly, and the JSON snapshot in its info map supplies the rest.
     */
    @JvmStatic
    fun toFetchAppletInfo(finApplet: FinApplet): FetchAppletInfo {
        // Parsed once before the result is built, so the five snapshot lookups below share one
        // Gson decode. A null result makes whiteListDomains, blackListDomains, menuInfo, apiInfo
        // and extInfo all null.
        val finStoreApp = parseFinStoreApp(finApplet.info)

        return finApplet.run {
            FetchAppletInfo(
                appId = id.nullToEmpty(),
                appName = name,
                appDescription = description,
                fileMd5 = fileMd5,
                packages = packages?.map {
                    // Each page entry passes through nullToEmpty one at a time, while the pages
                    // list itself may stay null.
                    FetchPackage(
                        fileMd5 = it.fileMd5,
                        fileUrl = it.fileUrl,
                        filename = it.filename,
                        ftpkgUrl = it.ftpkgUrl,
                        ftpkgSha256 = it.ftpkgSha256,
                        independent = it.independent,
                        name = it.name,
                        pages = it.pages?.map { page -> page.nullToEmpty() },
                        root = it.root
                    )
                },
                packageConfig = packageConfig?.let {
                    FetchPackageConfig(
                        isLazyLoading = it.isLazyLoading,
                        entryPagePath = it.entryPagePath
                    )
                },
                versionDescription = versionDescription,
                whiteListDomains = finStoreApp?.customData?.appRuntimeDomain?.whitelist?.domains,
                blackListDomains = finStoreApp?.customData?.appRuntimeDomain?.blacklist?.domains,
                menuInfo = finStoreApp?.customData?.menuInfo?.list?.mapNotNull { item ->
                    item?.let {
                        // mapNotNull drops null entries of the stored menu list, so a list of
                        // three items with one null gives two FetchMenuInfoItem values.
                        FetchMenuInfoItem(
                            id = it.id,
                            name = it.name,
                            image = it.image,
                            darkImage = it.darkImage,
                            isBuiltin = it.isBuiltin
                        )
                    }
                },
                apiInfo = finStoreApp?.customData?.apiInfo?.map {
                    FetchApi(
                        apiName = it.apiName,
                        url = it.url
                    )
                },
                appVersion = version,
                logo = icon,
                groupName = groupName,
                inGrayRelease = inGrayRelease,
                wechatLoginInfo = wechatLoginInfo?.let {
                    FetchWechatLoginInfo(
                        wechatOriginId = it.wechatOriginId,
                        profileUrl = it.profileUrl,
                        phoneUrl = it.phoneUrl,
                        paymentUrl = it.paymentUrl,
                        extUrls = it.extUrls?.map { urls ->
                            FetchWechatLoginInfo.WeChatLoginInfoExtUrls(
                                fieldName = urls.fieldName,
                                pageUrl = urls.pageUrl
                            )
                        }
                    )
                },
                appTag = appTag,
                extInfo = finStoreApp?.extInfo,
                projectType = projectType,
                ftpkgUrl = ftpkgUrl,
                ftpkgSha256 = ftpkgSha256,
                preFetchUrl = preFetchUrl,
                backgroundFetchUrl = backgroundFetchUrl
            )
        }
    }

    /**
     * 解析FinStoreApp
     */
    private fun parseFinStoreApp(map: Map<String, Any?>?): FinStoreApp? {
        // A null map, a missing key or a value that is not a String all give null through the safe
        // cast instead of throwing.
        val finStoreApp = map?.get("finStoreApp") as? String
        return finStoreApp?.let {
            try {
                // Any decoding exception from malformed JSON is caught below, so a corrupt
                // snapshot only drops the snapshot-derived fields and the whole conversion still
                // succeeds.
                gSon.fromJson(it, FinStoreApp::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
