/*
 * Supplies the user data area, which lives on disk as "userdata" even though the path prefix is
 * "usr". Writes go to a per-user folder under the app directory. Reads also fall back to the same
 * relative folder inside the mini-app source directory.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

class AppletUsrDirProvider(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String
) : AbsAppletDirProvider(context, finAppletStoreName, frameworkVersion, appId) {

    companion object {
        private const val DIR_NAME = "userdata"

        /**
         * Builds a provider from the store name, framework version and app id held in appConfig.
         */
        @JvmStatic
        fun createByAppConfig(context: Context, appConfig: AppConfig): AppletUsrDirProvider {
            val finAppletStoreName = appConfig.finAppletStoreName
            val frameworkVersion = appConfig.frameworkVersion
            val appId = appConfig.appId
            return AppletUsrDirProvider(context, finAppletStoreName, frameworkVersion, appId)
        }
    }

    /**
     * Recomputed on each access and created if missing, so the returned directory always exists
     * when creation succeeds.
     */
    override val dirForWrite: File
        get() {
            // appDir/userdata/userDir
            val parentDir = File(StorageUtil.getAppDir(context, finAppletStoreName, appId), DIR_NAME)
            val dir = File(parentDir, userDir)
            if (!dir.exists()) dir.mkdirs()
            return dir
        }

    /**
     * List order sets priority, so data written under the app directory shadows a same-named file
     * in the source directory.
     */
    override val dirsForRead: List<File>
        get() {
            val dirs = mutableListOf<File>()
            dirs.add(File(StorageUtil.getAppDir(context, finAppletStoreName, appId), "${DIR_NAME}/${userDir}"))
            dirs.add(File(StorageUtil.getMiniAppSourceDir(context, finAppletStoreName, frameworkVersion, appId), "${DIR_NAME}/${userDir}"))

            return dirs
        }
}
