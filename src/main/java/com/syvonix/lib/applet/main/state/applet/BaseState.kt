/*
 * Gives launch states a shared way to end a launch with an error and to make sure the applet's
 * framework is installed before it starts. The downloader first checks the store's framework
 * directory. Otherwise it downloads the archive on a background thread, verifies and installs it,
 * then reports back on the UI thread.
 */
package com.syvonix.lib.applet.main.state.applet

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.callback.FinAppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.framework.FrameworkUtils
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.StorageUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Base of the states that bring the applet's files in before its start.
 */
abstract class BaseState(host: Host, private val eventCallback: FinAppletEventCallback) : AbsFinAppletState(host) {

    /**
     * The framework (base library) an applet runs on: downloaded from the store's record of it,
     * checked and unpacked into the store's framework directory unless it is there.
     */
    inner class FrameworkDownloader {
        fun download(
            from: Int,
            applet: FinApplet,
            finStoreConfig: FinStoreConfig,
            isPreload: Boolean,
            extraData: Map<String, Any>?,
            onSuccess: (FrameworkInfo) -> Unit,
            onFailure: (String?, Int) -> Unit
        ) {
            val version = applet.frameworkVersion.orEmpty()
            val info = applet.frameworkInfo
            // An installed copy wins even when the applet carries no download info; the result
            // then holds only the version.
            if (StorageUtil.isFrameworkExists(activity, finStoreConfig.storeName, version)) {
                onSuccess(FrameworkInfo(version))
                return
            }
            val url = info?.downUrl
            // A missing record or an empty URL fails at once, with the same code as the later
            // failures.
            if (info == null || url.isNullOrEmpty()) {
                onFailure("framework $version not found", 12023)
                return
            }
            doAsync {
                val archive = File(activity.cacheDir, "framework-$version.zip")
                val downloaded = try {
                    // A non-successful response, a failed copy or an IOException all count as not
                    // downloaded.
                    OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                        response.isSuccessful && FileUtils2.copyStreamToFile(response.body?.byteStream(), archive.absolutePath)
                    }
                } catch (e: IOException) {
                    false
                }
                // The checks run in order and the first failure wins. The MD5 check is skipped
                // when no hash is given, and it ignores letter case.
                val failure = when {
                    !downloaded -> "framework $version download failed"
                    !info.downMd5.isNullOrEmpty() && !FileUtil.getFileMd5(archive).equals(info.downMd5, true) ->
                        "framework $version md5 mismatch"
                    !FrameworkUtils.installFramework(activity, finStoreConfig, archive, info) -> "framework $version unzip failed"
                    else -> null
                }
                // The archive is removed whatever the outcome, success included.
                archive.delete()
                // Callers always get their callback on the UI thread, and every failure uses code
                // 12023.
                activity.runOnUiThread {
                    if (failure == null) onSuccess(info) else onFailure(failure, 12023)
                }
            }
        }
    }

    val frameworkDownloader = FrameworkDownloader()

    /** Ends the launch with the error. */
    fun showLaunchError(code: Int, title: String, message: String?) {
        // No dialog is asked for.
        eventCallback.onError(Error(code, title, message), false)
    }
}
