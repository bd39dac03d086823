package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.ProcessUtils
import java.io.File

abstract class AbsAppletDirProvider(
    val context: Context,
    val finAppletStoreName: String,
    val frameworkVersion: String,
    val appId: String
) {
    companion object {

        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            appConfig: AppConfig,
            finFilePath: String
        ): String {
            // The non-null assertion holds because, with onlyExisting false, every branch of the
            // full overload returns a string; getFileCompat can still throw for an escaping name.
            return convertFinFilePath(
                context = context,
                finAppletStoreName = appConfig.finAppletStoreName,
                frameworkVersion = appConfig.frameworkVersion,
                appId = appConfig.appId,
                finFilePath = finFilePath,
                onlyExisting = false
            )!!
        }

        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            appConfig: AppConfig,
            finFilePath: String,
            onlyExisting: Boolean = false
        ): String? {
            return convertFinFilePath(
                context = context,
                finAppletStoreName = appConfig.finAppletStoreName,
                frameworkVersion = appConfig.frameworkVersion,
                appId = appConfig.appId,
                finFilePath = finFilePath,
                onlyExisting = onlyExisting
            )
        }

        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            finAppletStoreName: String,
            frameworkVersion: String,
            appId: String,
            finFilePath: String,
            onlyExisting: Boolean = false
        ): String? {

            // The providers are lazy, so only the branch taken builds one, and plain-path or
            // early-return cases build none.
            val usrDirProvider by lazy { AppletUsrDirProvider(context, finAppletStoreName, frameworkVersion, appId) }
            val tempDirProvider by lazy { AppletTempDirProvider(context, finAppletStoreName, frameworkVersion, appId) }
            val storeDirProvider by lazy { AppletStoreDirProvider(context, finAppletStoreName, frameworkVersion, appId) }

            // A path without the scheme passes through unchanged, unless onlyExisting asks for an
            // existing file, where null means no match.
            if (!finFilePath.startsWith("finfile://")) {
                if (!onlyExisting) return finFilePath

                return null
            }

            // A bare area root, with or without the trailing slash, maps to the write directory
            // itself, which dirForWrite creates if it is missing.
            if (finFilePath == "finfile://usr/" || finFilePath == "finfile://usr") {
                return usrDirProvider.dirForWrite.absolutePath
            }

            if (finFilePath == "finfile://temp/" || finFilePath == "finfile://temp") {
                return tempDirProvider.dirForWrite.absolutePath
            }

            if (finFilePath == "finfile://store/" || finFilePath == "finfile://store") {
                return storeDirProvider.dirForWrite.absolutePath
            }

            val filePath = extractFinFileRelativePath(finFilePath) ?: return finFilePath

            return when {
                finFilePath.startsWith("finfile://usr/") -> {
                    if (!onlyExisting) return usrDirProvider.getFileCompat(filePath).absolutePath

                    usrDirProvider.getExistsFileCompat(filePath)?.absolutePath
                }
                finFilePath.startsWith("finfile://temp/") || filePath.startsWith("tmp_") -> {
                    if (!onlyExisting) return tempDirProvider.getFileCompat(filePath).absolutePath

                    tempDirProvider.getExistsFileCompat(filePath)?.absolutePath
                }
                finFilePath.startsWith("finfile://store/") || filePath.startsWith("store_") -> {
                    if (!onlyExisting) return storeDirProvider.getFileCompat(filePath).absolutePath

                    storeDirProvider.getExistsFileCompat(filePath)?.absolutePath
                }
                else -> finFilePath
            }
        }

        private fun extractFinFileRelativePath(finFilePath: String): String? {
            // 'finfile://usr/xxx/sss' -> 'usr/xxx/sss'
            val prefixList = listOf("usr/", "temp/", "store/")
            var path = finFilePath.replace("finfile://", "")
            for (prefix in prefixList) {
                if (path.startsWith(prefix)) {
                    // usr/xxx/sss -> xxx/sss
                    path = path.replaceFirst(prefix, "")
                    break
                }
            }

            return path.ifEmpty { null }
        }

    }

    /**
     * Uses the MD5 of userId when it is set, otherwise productIdentification, otherwise
     * "finapplet". The config comes from FinAppClient in the main process, where it may be null,
     * and from FinAppEnv elsewhere. The value is recomputed on every access.
     */
    val userDir: String
        get() {
            val userId = if (ProcessUtils.isMainProcess(context)) {
                FinAppClient.finAppConfig?.userId
            } else {
                FinAppEnv.finAppConfig.userId
            }

            val productIdentification = if (ProcessUtils.isMainProcess(context)) {
                FinAppClient.finAppConfig?.productIdentification
            } else {
                FinAppEnv.finAppConfig.productIdentification
            }

            return when {
                userId.isNullOrEmpty() -> {
                    if (productIdentification.isNullOrEmpty()) {
                        "finapplet"
                    } else {
                        productIdentification
                    }
                }
                else -> MD5Utils.md5(userId)
            }
        }

    abstract val dirForWrite: File

    /**
     * Searched in list order, so the first directory holding a match wins.
     */
    abstract val dirsForRead: List<File>


    /**
     * Returns the first existing file across dirsForRead, skipping any candidate whose path
     * escapes its directory, such as "../x". Returns null when no directory holds the file.
     */
    fun getExistsFileCompat(fileName: String): File? {

        dirsForRead.forEach {
            val file = File(it, fileName)
            if (isWithinDir(it, file) && file.exists()) return file
        }

        return null
    }

    /**
     * Prefers an existing readable file. Otherwise it returns a path under dirForWrite without
     * creating the file, and throws IllegalArgumentException if the name escapes that directory.
     */
    fun getFileCompat(fileName: String): File {
        val file = getExistsFileCompat(fileName)
        if (file != null) return file

        val baseDir = dirForWrite
        val target = File(baseDir, fileName)
        require(isWithinDir(baseDir, target)) { "File path is outside of the applet directory: $fileName" }
        return target
    }

    /**
     * Normalizing removes "." and ".." before File.startsWith compares whole path components. So
     * "a/../../b" is caught, and a sibling named "store2" does not count as inside "store".
     */
    private fun isWithinDir(dir: File, file: File): Boolean {
        val base = dir.absoluteFile.normalize()
        val target = file.absoluteFile.normalize()
        return target.startsWith(base)
    }

}
