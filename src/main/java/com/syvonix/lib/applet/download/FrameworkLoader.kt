package com.syvonix.lib.applet.download

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.framework.FrameworkUtils
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File

/**
 * Installs the framework and unpacks the applet of an applet started from local package files.
 * The framework goes under the local store name at version "0.0.0". Results come on the main
 * thread; failures carry an error code and a message resource.
 */
object FrameworkLoader {

    private const val TAG = "FrameworkLoader"
    private const val LOCAL_FRAMEWORK_VERSION = "0.0.0"

    interface Callback {
        fun onSuccess()

        fun onFailure(errorCode: Int, messageRes: Int)
    }

    fun loadLocalFramework(context: Context, frameworkPath: String?, callback: Callback) {
        val archive = frameworkPath?.takeIf { it.isNotBlank() }?.let { File(it) }
        if (archive == null || !archive.exists()) {
            callback.onFailure(13015, R.string.fin_applet_path_null)
            return
        }
        val storeConfig = FinStoreConfig("", "", "localApplets", "localApplets", "", "", "MD5")
        doAsync {
            val installed = FrameworkUtils.installFramework(context, storeConfig, archive, FrameworkInfo(LOCAL_FRAMEWORK_VERSION))
            FLog.d(TAG, "loadLocalFramework $frameworkPath installed=$installed")
            MainThreadHandler.runOnUiThread {
                if (installed) callback.onSuccess() else callback.onFailure(13004, R.string.fin_applet_unzip_failed)
            }
        }
    }

    /**
     * Unpacks the applet archive into the applet's source dir (password from appletPassword, else
     * the applet default) and records it; with appletUseCache an applet already unpacked is used
     * as it is. frameworkPath only names the framework the applet runs on.
     */
    fun loadLocalApplet(
        context: Context,
        appletPath: String?,
        frameworkPath: String?,
        info: FinAppInfo,
        appId: String,
        appletPassword: String?,
        appletUseCache: Boolean?,
        onStart: () -> Unit,
        onFail: (code: Int, msgRes: Int) -> Unit
    ) {
        val storeName = info.finStoreConfig.storeName
        val frameworkVersion = info.frameworkVersion
        val sourceDir = StorageUtil.getMiniAppSourceDir(context, storeName, frameworkVersion, appId)
        if (appletUseCache == true && sourceDir.exists() &&
            StorageUtil.getUnzippedInfo(context, storeName, frameworkVersion, appId) != null
        ) {
            onStart()
            return
        }
        if (appletPath.isNullOrBlank() || !File(appletPath).exists()) {
            onFail(13015, R.string.fin_applet_path_null)
            return
        }
        FLog.d(TAG, "loadLocalApplet $appletPath on framework $frameworkPath")
        doAsync {
            FileUtils2.delete(sourceDir.absolutePath)
            val unzipped = ZipUtils.unzip(
                appletPath, sourceDir.absolutePath,
                appletPassword ?: MD5Utils.md5("miniprogram$appId"), null, null
            )
            if (unzipped) {
                AppletSyncManager.saveUnzippedInfo(
                    context, appId, info.appType.orEmpty(), info.appVersion.orEmpty(), info.md5.orEmpty(),
                    info.ftpkgSha256.orEmpty(), storeName, frameworkVersion, false
                )
            }
            MainThreadHandler.runOnUiThread {
                if (unzipped) onStart() else onFail(13004, R.string.fin_applet_unzip_failed)
            }
        }
    }
}
