/*
 * Computes the SDK's storage paths from the app's files and cache dirs and from store names, app
 * ids and framework versions. The paths nest: the storage dir holds applets/<store>, which holds
 * the app, applet, archive and framework subdirs, so changing one base moves everything below it.
 * Most functions only build paths; the unzipped-info functions and markFtpkgPackageUnzipped read
 * or write files. Readiness is kept in marker files: a framework version counts as present only
 * through ".framework_ready", and a package counts as unzipped through its own marker.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * Where applets, frameworks and their records live under the app's files dir:
 * finapplet/applets/<store>/ holds app/<appId> (usr, store, tmp), applet/<appId> (unzip records),
 * archive/<appId>/<type>/<version>/<md5>/ (downloaded archives) and framework/<version>/ (the
 * framework, with each applet's sources in <appId>/ and its stream packages in <appId>_stream/).
 */
object StorageUtil {

    const val ENCRYPTED_PACKAGE_SUFFIX = ".wpkg.js"

    private const val ROOT_DIR_NAME = "finapplet"

    fun getRootDirName(): String = ROOT_DIR_NAME

    /**
     * filesDir is internal app storage, which is removed together with the app's data.
     */
    fun getStorageDir(context: Context): String = File(context.filesDir, ROOT_DIR_NAME).absolutePath

    fun getMiniAppRootPath(context: Context): String = "${getStorageDir(context)}/applets"

    /**
     * This lives under cacheDir, not filesDir, so the system may clear it, including the image
     * loader dir below it.
     */
    fun getMiniAppCachePath(context: Context): String = File(context.cacheDir, ROOT_DIR_NAME).absolutePath

    fun getImageLoaderPath(context: Context): String = "${getMiniAppCachePath(context)}/image"

    fun getTbsDir(context: Context): File = File(getStorageDir(context), "tbs")

    fun getTbsCoreDownloadInfoCacheFile(context: Context): File =
        File(getTbsDir(context), "tbs_core_download_info.json")

    /**
     * The store name is used as a dir name as it stands, so each store's data is kept apart under
     * applets/.
     */
    private fun getStoreDir(context: Context, storeName: String): File = File(getMiniAppRootPath(context), storeName)

    fun getAppDir(context: Context, storeName: String, appId: String): File =
        File(getStoreDir(context, storeName), "app/$appId")

    fun getAppletDirWithoutFramework(context: Context, storeName: String, appId: String): File =
        File(getStoreDir(context, storeName), "applet/$appId")

    fun getAppletArchiveDir(context: Context, storeName: String, appId: String): File =
        File(getStoreDir(context, storeName), "archive/$appId")

    /**
     * Ends with "/", so a file name can be appended directly.
     */
    fun getDownloadingAppletDir(
        context: Context,
        storeName: String,
        appId: String,
        appType: String,
        appVersion: String,
        md5: String?
    ): String = "${getAppletArchiveDir(context, storeName, appId).absolutePath}/$appType/$appVersion/${md5.orEmpty()}/"

    /**
     * The archive dir of the applet this info describes, ending with "/".
     */
    fun getMiniAppRootDir(context: Context, info: FinAppInfo): String =
        getAppletArchiveDir(context, info.finStoreConfig.storeName, info.appId).absolutePath + "/"

    /**
     * For example, store "s", appId "a", type "release", version "1.0" and md5 null give
     * ".../applets/s/archive/a/release/1.0//". File normalises the trailing slashes to
     * ".../release/1.0".
     */
    fun getMiniAppPackageDir(context: Context, info: FinAppInfo): File = File(
        getDownloadingAppletDir(
            context, info.finStoreConfig.storeName, info.appId,
            info.appType.orEmpty(), info.appVersion.orEmpty(), info.md5
        )
    )

    /**
     * The package name is interpolated into the template, so a null pack gives the file name
     * "null.zip".
     */
    fun getPackageArchiveZipFile(context: Context, info: FinAppInfo, pack: Package?): File =
        File(getMiniAppPackageDir(context, info), "${pack?.name}.zip")

    /**
     * This is the compressed ftpkg form of the package, kept in the same dir as the zip.
     */
    fun getPackageArchiveFtpkgFile(context: Context, info: FinAppInfo, pack: Package?): File =
        File(getMiniAppPackageDir(context, info), "${pack?.name}.ftpkg.z")

    fun getFrameworkDir(context: Context, storeName: String, frameworkVersion: String): File =
        File(getStoreDir(context, storeName), "framework/$frameworkVersion")

    fun getFrameworkMarkFileName(): String = ".framework_ready"

    /**
     * Presence rests only on the mark file, so a version dir that is filled but has no mark counts
     * as absent.
     */
    fun isFrameworkExists(context: Context, storeName: String, frameworkVersion: String): Boolean =
        File(getFrameworkDir(context, storeName, frameworkVersion), getFrameworkMarkFileName()).exists()

    /**
     * frameworkInfo.json sits in framework/, beside the version dirs rather than inside one.
     */
    fun getFrameworkInfoFile(context: Context, storeName: String): File =
        File(getStoreDir(context, storeName), "framework/frameworkInfo.json")

    fun getServiceHtmlFile(context: Context, storeName: String, frameworkVersion: String): File =
        File(getFrameworkDir(context, storeName, frameworkVersion), "service.html")

    fun getMiniAppSourceDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getFrameworkDir(context, storeName, frameworkVersion), appId)

    /**
     * "<appId>_stream" lies beside the applet's source dir, inside the same framework version.
     */
    fun getStreamLoadDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getFrameworkDir(context, storeName, frameworkVersion), "${appId}_stream")

    /**
     * A null packName gives the stream dir itself.
     */
    fun getMiniAppStreamPackDir(
        context: Context,
        storeName: String,
        frameworkVersion: String,
        appId: String,
        packName: String?
    ): File = File(getStreamLoadDir(context, storeName, frameworkVersion, appId), packName.orEmpty())

    private fun getUnzippedInfoFile(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getAppletDirWithoutFramework(context, storeName, appId), "unzipped-$frameworkVersion.json")

    /**
     * A missing file and unparsable JSON both give null. A parse error is printed and swallowed,
     * so callers see a corrupt record the same as no record.
     */
    fun getUnzippedInfo(context: Context, storeName: String, frameworkVersion: String, appId: String): FinAppUnzippedInfo? {
        val file = getUnzippedInfoFile(context, storeName, frameworkVersion, appId)
        if (!file.exists()) {
            return null
        }
        return try {
            Gson().fromJson(file.readText(), FinAppUnzippedInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun saveUnzippedInfo(
        context: Context,
        storeName: String,
        frameworkVersion: String,
        appId: String,
        info: FinAppUnzippedInfo
    ) {
        // Each framework version has its own record, "unzipped-<version>.json" under
        // applet/<appId>. mkdirs covers the first save, and writeText replaces any earlier record.
        val file = getUnzippedInfoFile(context, storeName, frameworkVersion, appId)
        file.parentFile?.mkdirs()
        file.writeText(Gson().toJson(info))
    }

    /**
     * The marker left beside a package's unzipped files. In the shared source dir it is
     * "finUnZippedPackInfo_<name>", with "_independent" for an independent package (what
     * PackageManager2 looks for to skip the files those packages share).
     */
    fun getUnzippedPackInfoFileName(pack: Package, ftpkg: Boolean): String = when {
        // An ftpkg marker is a hidden file inside the package's own stream dir, for example
        // ".main.ftpkg.unzipped". The independent flag is checked only for the other kind of
        // marker.
        ftpkg -> ".${pack.name}.ftpkg.unzipped"
        pack.independent == true -> "finUnZippedPackInfo_${pack.name}_independent"
        else -> "finUnZippedPackInfo_${pack.name}"
    }

    /**
     * Only the non-ftpkg marker in the shared source dir is checked; a null pack gives false.
     */
    fun isPackageUnzipped(context: Context, info: FinAppInfo, pack: Package?): Boolean {
        pack ?: return false
        val sourceDir = getMiniAppSourceDir(context, info.finStoreConfig.storeName, info.frameworkVersion, info.appId)
        return File(sourceDir, getUnzippedPackInfoFileName(pack, false)).exists()
    }

    private fun getFtpkgMarkFile(context: Context, info: FinAppInfo, pack: Package): File {
        // An empty framework version becomes "0.0.0", so the path still has a version segment.
        // isPackageUnzipped makes no such replacement.
        val frameworkVersion = info.frameworkVersion.ifEmpty { "0.0.0" }
        val packDir = getMiniAppStreamPackDir(context, info.finStoreConfig.storeName, frameworkVersion, info.appId, pack.name)
        return File(packDir, getUnzippedPackInfoFileName(pack, true))
    }

    fun isFtpkgPackageUnzipped(context: Context, info: FinAppInfo, pack: Package): Boolean =
        getFtpkgMarkFile(context, info, pack).exists()

    fun markFtpkgPackageUnzipped(context: Context, info: FinAppInfo, pack: Package) {
        val file = getFtpkgMarkFile(context, info, pack)
        file.parentFile?.mkdirs()
        // mkdirs creates the pack dir if it is missing, and createNewFile leaves an existing
        // marker as it is.
        file.createNewFile()
    }
}
