/*
 * Supplies the "store" area for an applet. Writes go to a per-user folder under the app directory.
 * Reads also fall back to the same relative folder inside the mini-app source directory for the
 * framework version.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

class AppletStoreDirProvider(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String
) : AbsAppletDirProvider(context, finAppletStoreName, frameworkVersion, appId) {
    companion object {
        private const val DIR_NAME = "store"

        /**
         * Builds a provider from the store name, framework version and app id held in appConfig.
         */
        @JvmStatic
        fun createByAppConfig(context: Context, appConfig: AppConfig): AppletStoreDirProvider {
            val finAppletStoreName = appConfig.finAppletStoreName
            val frameworkVersion = appConfig.frameworkVersion
            val appId = appConfig.appId
            return AppletStoreDirProvider(context, finAppletStoreName, frameworkVersion, appId)
        }
    }

    /**
     * Recomputed on each access and created if missing, so the directory exists even before any
     * file is written into it.
     */
    override val dirForWrite: File
        get() {
            // appDir/store/userDir
            val parentDir = File(StorageUtil.getAppDir(context, finAppletStoreName, appId), DIR_NAME)
            val dir = File(parentDir, userDir)
            if (!dir.exists()) dir.mkdirs()
            return dir
        }

    /**
     * List order sets priority, so a file in the app directory shadows one with the same name in
     * the source directory.
     */
    override val dirsForRead: List<File>
        get() {
            val dirs = mutableListOf<File>()
            dirs.add(File(StorageUtil.getAppDir(context, finAppletStoreName, appId), "${DIR_NAME}/${userDir}"))
            dirs.add(File(StorageUtil.getMiniAppSourceDir(context, finAppletStoreName, frameworkVersion, appId), "${DIR_NAME}/${userDir}"))

            return dirs
        }
}
