package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.syvonix.lib.applet.client.FinAppClient

/**
 * Facts about the host app, read from its package manager.
 */
object AppInfoUtils {

    private fun packageInfo(context: Context?): PackageInfo? = try {
        context?.packageManager?.getPackageInfo(context.packageName, 0)
    } catch (e: Exception) {
        null
    }

    fun getApplicationId(context: Context?): String? = context?.packageName

    fun getAppName(context: Context?): String? =
        context?.applicationInfo?.loadLabel(context.packageManager)?.toString()

    /**
     * The host's version name; without a context, the one of the application the SDK runs in.
     */
    fun getAppVersion(context: Context? = FinAppClient.application): String =
        packageInfo(context)?.versionName.orEmpty()

    fun getAppVersionCode(context: Context?): String? {
        val info = packageInfo(context) ?: return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toString()
        }
    }
}
