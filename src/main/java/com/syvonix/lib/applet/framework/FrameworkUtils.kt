/*
 * Installs a downloaded framework archive into a directory keyed by store name and framework
 * version, and records the installed framework's info as JSON in one file per store. The blocking
 * and callback install paths share the same order: call deleteFramework on the target directory,
 * derive the unzip password, unzip, then on success write the marker file followed by the info
 * file, or on failure delete the archive. loadFrameworkInfo reads that JSON back, and
 * getFrameworkVersion uses it when an applet names no version. isFrameworkArchive checks whether a
 * file name belongs to a given version.
 */
package com.syvonix.lib.applet.framework

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import com.syvonix.lib.applet.modules.ext.orDefault

internal object FrameworkUtils {

    private const val TAG = "FrameworkUtils"

    fun installFramework(
        context: Context,
        finStoreConfig: FinStoreConfig,
        archiveFile: File,
        frameworkInfo: FrameworkInfo
    ): Boolean {
        val storeName = finStoreConfig.storeName
        val frameworkVersion: String = frameworkInfo.version
        deleteFramework(context, storeName, frameworkVersion)
        val desDir = StorageUtil.getFrameworkDir(context, storeName, frameworkVersion)
        val desPath = desDir.absolutePath
        val password = frameworkInfo.password
        // The fallback password is the MD5 of "miniprogram" followed by the version, for example
        // md5("miniprogram1.2.3") for version "1.2.3".
        val passwordFinal = password.orDefault(
            MD5Utils.md5("miniprogram$frameworkVersion")
        )
        val unzipResult = ZipUtils.unzip(
            archiveFile.absolutePath, desPath, passwordFinal,
            null, null
        )
        // The marker and the info file are written only after unzip reports success, so here they
        // exist only for a version whose extraction succeeded.
        if (unzipResult) {
            createMarkerFile(context, storeName, frameworkVersion, desPath)
            saveFrameworkInfo(context, storeName, frameworkInfo)
        } else {
            // Only the archive is removed on failure; anything already extracted into the
            // directory stays where it is.
            archiveFile.delete()
        }
        return unzipResult
    }

    /**
     * Same steps as installFramework, but the result arrives through UnzipCallback. The listener
     * may be null, and the failure message from the callback is not passed on to it.
     */
    fun installFrameworkAsync(
        context: Context,
        finStoreConfig: FinStoreConfig,
        archiveFile: File,
        frameworkInfo: FrameworkInfo,
        listener: InstallListener?
    ) {
        val storeName = finStoreConfig.storeName
        val frameworkVersion: String = frameworkInfo.version
        deleteFramework(context, storeName, frameworkVersion)
        val desDir = StorageUtil.getFrameworkDir(context, storeName, frameworkVersion)
        val desPath = desDir.absolutePath
        val password = frameworkInfo.password
        val passwordFinal = password.orDefault(
            MD5Utils.md5("miniprogram$frameworkVersion")
        )
        ZipUtils.unzip(
            archiveFile.absolutePath, desPath, passwordFinal,
            null, null, object : UnzipCallback {
                override fun onSuccess() {
                    createMarkerFile(context, storeName, frameworkVersion, desPath)
                    saveFrameworkInfo(context, storeName, frameworkInfo)
                    listener?.onSuccess()
                }

                override fun onFailure(errorMsg: String) {
                    archiveFile.delete()
                    listener?.onFailure()
                }
            })
    }

    fun createMarkerFile(
        context: Context,
        storeName: String,
        frameworkVersion: String,
        frameworkDirPath: String?
    ) {
        // A null path is rebuilt from the store and version, which gives the same directory the
        // install methods extract into.
        val frameworkDirPath = frameworkDirPath ?: StorageUtil.getFrameworkDir(context, storeName, frameworkVersion).absolutePath
        val markFile: File =
            File(frameworkDirPath, StorageUtil.getFrameworkMarkFileName())
        // createNewFile returns false without error if the marker already exists, so calling this
        // twice is harmless.
        markFile.createNewFile()
    }


    /**
     * There is one info file per store, not per version, so each successful install overwrites the
     * previous version's info. Write errors are logged and swallowed.
     */
    fun saveFrameworkInfo(
        context: Context,
        storeName: String,
        frameworkInfo: FrameworkInfo
    ) {
        try {
            val path = StorageUtil.getFrameworkInfoFile(context, storeName).absolutePath
            val file = File(path)
            val json: String = gSon.toJson(frameworkInfo)
            file.writeText(json)
        } catch (e: Exception) {
            FLog.e(TAG, "saveFrameworkInfoToFile error", e)
        }
    }

    /**
     * Returns null when the file is missing, and also when reading or parsing throws, because the
     * exception is only printed.
     */
    fun loadFrameworkInfo(
        context: Context,
        storeName: String
    ): FrameworkInfo? {
        val file: File = StorageUtil.getFrameworkInfoFile(
            context, storeName)
        if (!file.exists()) {
            return null
        }
        var info: FrameworkInfo? = null
        try {
            val json: String = file.readText(Charsets.UTF_8)
            info = gSon.fromJson(json, FrameworkInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return info
    }

    /**
     * Resolution order is: offline web applets always get "0.0.0"; otherwise the applet's own
     * version, then the stored info's version. An empty applet version is not null, so it skips
     * the stored fallback and also yields "0.0.0".
     */
    fun getFrameworkVersion(finApplet: FinApplet, context: Context, storeName: String): String {
        val frameworkVersion: String?
        val version = if (finApplet.isOfflineWeb) {
            "0.0.0"
        } else {
            frameworkVersion = finApplet.frameworkVersion
                ?: loadFrameworkInfo(context, storeName)?.version
            if (frameworkVersion.isNullOrEmpty()) {
                "0.0.0"
            } else {
                frameworkVersion
            }
        }
        return version
    }

    fun deleteFramework(context: Context, finAppletStoreName: String, frameworkVersion: String) {
        val frameworkPathFile: File =
            StorageUtil.getFrameworkDir(
                context, finAppletStoreName, frameworkVersion
            )
        if (frameworkPathFile.exists()) {
            frameworkPathFile.delete()
        }
    }

    /**
     * With version "1.2.3", both "framework-1.2.3.zip" and "framework-1.2.3-abc.zip" match, since
     * cutting at the last "-" gives "framework-1.2.3". "framework-1.2.4.zip" does not match.
     */
    fun isFrameworkArchive(fileName: String, frameworkVersion: String): Boolean {
        // Also accepts names carrying an extra "-" suffix after the version
        val isFramework = fileName.endsWith(".zip")
                && (fileName == "framework-$frameworkVersion.zip"
                || "${fileName.substringBeforeLast("-")}.zip" == "framework-$frameworkVersion.zip")
        return isFramework
    }

    interface InstallListener {
        fun onFailure()
        fun onSuccess()
    }

}
