package com.syvonix.lib.applet.modules.offline_package

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.FileUtil
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Supplied by the host app (class name in FinAppConfig.offlinePackageFactoryClass): hands the SDK
 * the subpackage files of local applets. The SDK checks each file and may ask again on failure.
 */
abstract class AbsOfflinePackageFactory {

    /** Result of checking a supplied file; failed is null or false when the file is good. */
    class VerifyResult(val failed: Boolean?, val code: Int, val message: String?)

    companion object {
        private const val TAG = "AbsOfflinePackageFactory"

        @JvmStatic
        fun create(className: String): AbsOfflinePackageFactory? {
            return try {
                Class.forName(className).newInstance() as AbsOfflinePackageFactory
            } catch (e: Exception) {
                FLog.e(TAG, "create $className failed: ${e.localizedMessage}")
                null
            }
        }
    }

    private val retryCounts = ConcurrentHashMap<String, Int>()

    abstract fun getPackageFile(activity: Activity, finAppInfo: FinAppInfo, pack: Package, callback: FinCallback<File>)

    /** Whether a failed or bad file is asked for again (up to 3 times). */
    open fun retryIfError(): Boolean = true

    /** The file must exist and match the package's sha256 (ftpkg) or md5 when those are given. */
    open fun verifyPackageFile(pack: Package, file: File): VerifyResult {
        if (!file.exists()) {
            return VerifyResult(true, 13019, "file not exist: ${file.absolutePath}")
        }
        val sha256 = pack.ftpkgSha256
        val md5 = pack.fileMd5
        val matched = when {
            !sha256.isNullOrEmpty() && file.name.endsWith(".ftpkg.z") -> FileUtil.getFileSha256(file) == sha256
            !md5.isNullOrEmpty() -> FileUtil.getFileMd5(file) == md5
            else -> true
        }
        return if (matched) {
            VerifyResult(false, 0, null)
        } else {
            VerifyResult(true, 13019, "package ${pack.name} check failed")
        }
    }

    fun getPackageRetryCount(pack: Package): Int = retryCounts[pack.name.orEmpty()] ?: 0

    fun recordPackageRetryCount(pack: Package) {
        retryCounts[pack.name.orEmpty()] = getPackageRetryCount(pack) + 1
    }

    fun removePackageRetryCount(pack: Package) {
        retryCounts.remove(pack.name.orEmpty())
    }
}
