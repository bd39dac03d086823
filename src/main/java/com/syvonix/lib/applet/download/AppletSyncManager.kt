/*
 * Brings an applet's unpacked files on disk in line with the package described by the host's
 * FinAppInfo, then reports the result to a FinSimpleCallback on the activity's UI thread.
 * syncApplet reads the app info inside doAsync and asks needsUpdate whether the stored unzip
 * record still matches. It then reports success at once, refreshes the record for sub-package
 * loading, hands local-asset sub-packages to the package manager, or extracts the archive (native
 * decompression for ftpkg app ids, ZipUtils otherwise). After a sub-package refresh or a
 * successful extraction, saveUnzippedInfo writes a new record, which the next needsUpdate call
 * compares against.
 */
package com.syvonix.lib.applet.download

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.appid.AppIdUtils
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.IOException
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed

class AppletSyncManager {
    companion object {
        /**
         * Stores a FinAppUnzippedInfo for appId under the store name and framework version.
         * needsUpdate reads it back by the same three keys and compares its isSubpackagesLoad
         * against the z it is given, so callers here pass true for the sub-package layout and
         * false after a full extraction.
         */
        fun saveUnzippedInfo(
            context: Context,
            appId: String,
            appType: String,
            appVersion: String,
            appMd5: String,
            appFtpkgSha256: String,
            finAppStoreName: String,
            frameworkVersion: String,
            z: Boolean
        ) {
            StorageUtil.saveUnzippedInfo(
                context,
                finAppStoreName,
                frameworkVersion,
                appId,
                FinAppUnzippedInfo(
                    appId,
                    appType,
                    appVersion,
                    appMd5,
                    appFtpkgSha256,
                    z
                )
            )
        }
    }

    fun syncApplet(
        host: Host,
        callback: FinSimpleCallback<Any>
    ) {
        val activity = host.activity

        // Every result passes through here. It hops to the UI thread and drops the result if the
        // activity is finishing or destroyed. Otherwise success maps to onSuccess(null), a failure
        // with both code and message to onError(code, message), and any other failure to
        // onError(-1, "").
        val resultCallback: (Boolean, Int?, String?) -> Unit = fun(success: Boolean, code: Int?, message: String?) {
            activity.runOnUiThread {
                if (activity.isFinishingOrDestroyed()) {
                    return@runOnUiThread
                }
                if (success) {
                    callback.onSuccess(null)
                    return@runOnUiThread
                }
                if (code != null && message != null) {
                    callback.onError(code, message)
                    return@runOnUiThread
                }
                callback.onError(-1, "")
            }
        }
        doAsync {
            val finAppInfo = host.finAppInfo
            // Missing fields become empty strings, so needsUpdate compares against "" rather than
            // null. For example, a null ftpkgSha256 counts as having no hash at all.
            val appId = finAppInfo.appId ?: ""
            val appType = finAppInfo.appType ?: ""
            val appVersion = finAppInfo.appVersion ?: ""
            val appMd5 = finAppInfo.md5 ?: ""
            val appFtpkgSha256 = finAppInfo.ftpkgSha256 ?: ""
            var unzipPath = finAppInfo.appPath
            val finAppStoreName = finAppInfo.finStoreConfig.getStoreName()
            val localAssetsApplet = finAppInfo.isLocalAssetsApplet
            val frameworkVersion = finAppInfo.frameworkVersion
            val packages = finAppInfo.packages
            val applet = host.finContext.packageManager

            // Directory holding the unpacked applet for this store, framework version and app id.
            // It is deleted before each re-extraction and when a stale sub-package record is
            // refreshed.
            val file = StorageUtil.getMiniAppSourceDir(
                activity,
                finAppStoreName,
                frameworkVersion,
                appId
            )
            val appletDirPath = file.absolutePath
            if (applet.isSubPackageEnabled()) {
                if (!packages.isNullOrEmpty()) {
                    // Local-asset sub-packages are passed to the package manager together with
                    // resultCallback. This branch reports nothing itself and saves no record.
                    if (localAssetsApplet) {
                        applet.getLocalAssetsPackages(packages, resultCallback)
                    } else {
                        // With sub-packages nothing is extracted here. A stale record only clears
                        // the old unpacked directory and saves a record with the sub-package flag
                        // true, and both outcomes report success.
                        if (needsUpdate(
                                activity,
                                appId,
                                appType,
                                appVersion,
                                appMd5,
                                appFtpkgSha256,
                                finAppStoreName,
                                frameworkVersion,
                                true
                            )
                        ) {
                            FileUtils2.delete(appletDirPath)
                            saveUnzippedInfo(
                                activity, appId, appType, appVersion, appMd5, appFtpkgSha256, finAppStoreName, frameworkVersion,
                                true
                            )
                            resultCallback(true, null, null)
                        } else {
                            resultCallback(true, null, null)
                        }
                    }
                } else {
                    // Sub-packages are enabled but the package list is null or empty, so the sync
                    // fails with 13017.
                    resultCallback(
                        false,
                        13017,
                        activity.getString(R.string.fin_applet_package_json_null)
                            .orDefault("")
                    )
                }
            } else {
                if (!needsUpdate(
                        activity,
                        appId,
                        appType,
                        appVersion,
                        appMd5,
                        appFtpkgSha256,
                        finAppStoreName,
                        frameworkVersion,
                        false
                    )
                ) {
                    resultCallback(true, null, null)
                } else {
                    // A bundled applet is read from assets/<appId>.zip and copied under the
                    // mini-app root directory. An IOException sets unzipPath to null, so the check
                    // below fails with 13015 instead of extracting.
                    if (localAssetsApplet) {
                        try {
                            val localPak = "$appId.zip"
                            val inputStream = activity.assets.open(localPak)
                            unzipPath = StorageUtil.getMiniAppRootDir(activity, finAppInfo) + localPak
                            FileUtils2.copyStreamToFile(inputStream, unzipPath)
                        } catch (e: IOException) {
                            unzipPath = null
                            e.printStackTrace()
                        }
                    }
                    // Covers a missing appPath as well as a failed asset copy.
                    if (unzipPath == null || unzipPath.isBlank()) {
                        resultCallback(false, 13015,
                            activity.getString(R.string.fin_applet_path_null)
                                .orDefault("")
                        )
                    } else {
                        val unzipTargetDir = applet.streamLoadDir
                        // There are two extraction routes. ftpkg app ids decompress a downloaded
                        // archive into streamLoadDir, while other ids unzip unzipPath into
                        // appletDirPath.
                        if (AppIdUtils.isFtpkgApp(appId)) {
                            FileUtils2.delete(appletDirPath)
                            // 103: unzip started
                            callback.onProgress(103, null)
                            // The ftpkg archive is looked up in the download directory derived
                            // from store, id, type, version and md5, not at unzipPath. unzipPath
                            // only supplies the size reported with progress 104.
                            val miniAppArchiveDir = StorageUtil.getDownloadingAppletDir(
                                activity,
                                finAppStoreName,
                                appId,
                                appType,
                                appVersion,
                                appMd5
                            )
                            val filePath =
                                miniAppArchiveDir + FileUtil.getDownloadedAppletArchiveFileName(appId, true)
                            val ftpkg = File(filePath)
                            // A return value of 0 counts as success; any other value fails with
                            // 13004 and saves no record.
                            if (AppIdUtils.getNativeZipper()
                                    .makeDecompress(
                                        ftpkg.absolutePath,
                                        unzipTargetDir.absolutePath
                                    ) == 0
                            ) {
                                // 104: unzip finished
                                callback.onProgress(
                                    104,
                                    File(unzipPath).length().toString()
                                )
                                resultCallback(true, null, null)
                                // Saving with false marks a full extraction, so a later
                                // needsUpdate with the same info and false returns false and skips
                                // this work.
                                saveUnzippedInfo(
                                    activity, appId, appType, appVersion, appMd5, appFtpkgSha256, finAppStoreName, frameworkVersion,
                                    false
                                )
                            } else {
                                resultCallback(false, 13004, activity.getString(R.string.fin_applet_unzip_failed))
                            }
                        } else {
                            FileUtils2.delete(appletDirPath)
                            // Both the applet directory and the stream-load directory are cleared
                            // before extraction starts.
                            if (unzipTargetDir.exists()) {
                                FileUtils2.delete(unzipTargetDir.absolutePath)
                            }
                            callback.onProgress(103, null)
                            // The third argument is the MD5 of "miniprogram" followed by appId, so
                            // it differs for each applet.
                            ZipUtils.unzip(
                                unzipPath,
                                appletDirPath,
                                MD5Utils.md5("miniprogram$appId"),
                                null,
                                null,
                                object : UnzipCallback {
                                    // A failure is only logged and reported as 13004. No record is
                                    // saved, so the next sync still finds an update needed.
                                    override fun onFailure(errorMsg: String) {
                                        FLog.d(
                                            "FinAppSyncManager",
                                            "onFailure : $errorMsg"
                                        )
                                        resultCallback(
                                            false,
                                            13004,
                                            activity.getString(R.string.fin_applet_unzip_failed)
                                        )
                                    }

                                    override fun onSuccess() {
                                        FLog.d(
                                            "FinAppSyncManager",
                                            "onSuccess"
                                        )
                                        // File.length() returns 0 when unzipPath does not exist,
                                        // so the reported size is then "0".
                                        callback.onProgress(
                                            104,
                                            File(unzipPath)
                                                .length()
                                                .toString()
                                        )
                                        resultCallback(true, null, null)
                                        saveUnzippedInfo(
                                            activity,
                                            appId,
                                            appType,
                                            appVersion,
                                            appMd5,
                                            appFtpkgSha256,
                                            finAppStoreName,
                                            frameworkVersion,
                                            false
                                        )
                                    }
                                })
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the stored unzip record does not match the given applet info.
     */
    private fun needsUpdate(
        context: Context,
        appId: String,
        appType: String,
        appVersion: String,
        appMd5: String,
        appFtpkgSha256: String,
        finAppStoreName: String,
        frameworkVersion: String,
        z: Boolean
    ): Boolean {
        // A missing record always forces an update.
        var updateRequired: Boolean = true
        val unzippedInfo = StorageUtil.getUnzippedInfo(
            context,
            finAppStoreName,
            frameworkVersion,
            appId
        )
        if (unzippedInfo == null) {
            updateRequired = true
        } else {
            val sha256 = unzippedInfo.appFtpkgSha256
            var sha256ok = false
            // The hash comparison only counts when at least one side has a hash; if both are
            // empty, sha256ok stays false and the md5 alone must match. Example: stored md5 "a"
            // and sha "x" against current md5 "b" and sha "x" gives sha256ok true, so the
            // differing md5 alone does not force an update.
            if (!sha256.isNullOrEmpty() || appFtpkgSha256.isNotEmpty()) {
                sha256ok = unzippedInfo.appFtpkgSha256 == appFtpkgSha256
            }
            // Any change of version, type or sub-package flag forces an update, while content is
            // accepted if either the md5 or the hash matches. Example: a record saved with z false
            // and checked with z true returns true even when everything else matches.
            updateRequired = unzippedInfo.appVersion != appVersion || unzippedInfo.appType != appType || !(unzippedInfo.appMd5 == appMd5 || sha256ok) || unzippedInfo.isSubpackagesLoad != z
        }
        return updateRequired
    }
}
