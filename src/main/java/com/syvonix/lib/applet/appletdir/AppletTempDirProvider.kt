/*
 * Supplies the "temp" area for an applet. Writes go to a per-user folder under the app directory.
 * Reads search that folder, then the per-user temp folder in the mini-app source directory, and
 * last that source directory's temp folder without a user folder.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

class AppletTempDirProvider(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String
) : AbsAppletDirProvider(context, finAppletStoreName, frameworkVersion, appId) {
    companion object {
        private const val DIR_NAME = "temp"

        /**
         * Builds a provider from the store name, framework version and app id held in appConfig.
         */
        @JvmStatic
        fun createByAppConfig(context: Context, appConfig: AppConfig): AppletTempDirProvider {
            val finAppletStoreName = appConfig.finAppletStoreName
            val frameworkVersion = appConfig.frameworkVersion
            val appId = appConfig.appId
            return AppletTempDirProvider(context, finAppletStoreName, frameworkVersion, appId)
        }
    }

    override val dirForWrite: File
        get() {
            // appDir/temp/userDir
            val parentDir = File(StorageUtil.getAppDir(context, finAppletStoreName, appId), DIR_NAME)
            val dir = File(parentDir, userDir)
            if (!dir.exists()) dir.mkdirs()
            return dir
        }

    /**
     * Order sets priority: the per-user copies come first, and the shared temp folder is only
     * consulted when neither per-user folder has the file.
     */
    override val dirsForRead: List<File>
        get() {
            val dirs = mutableListOf<File>()
            dirs.add(File(File(StorageUtil.getAppDir(context, finAppletStoreName, appId), DIR_NAME), userDir))

            // frameworkDir 下寻找
            val frameworkDir = StorageUtil.getMiniAppSourceDir(context, finAppletStoreName, frameworkVersion, appId)
            dirs.add(File(File(frameworkDir, DIR_NAME), userDir))
            // 不带用户目录的 temp 目录
            dirs.add(File(frameworkDir, DIR_NAME))

            return dirs
        }

}
