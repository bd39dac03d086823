/*
 * Ties one store's config to its lazily built license and applet-info managers, and to helpers
 * that prepare applets ahead of their start. frameworkVersion is read from the installed framework
 * info on each access and falls back to the offline version. Preloaded applets therefore go into
 * the source dir of whichever framework is present when they are unpacked. Both preload methods do
 * their work on a background thread via doAsync and call onComplete on the UI thread.
 * downloadApplets fetches each applet's release info, downloads it, and gathers one result per
 * appId before calling back.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.framework.FrameworkUtils
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sync.FinAppInfoManager
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.util.Collections

/**
 * One applet store server: its config and the managers that talk to it.
 */
class FinStore(
    val application: Application,
    val finAppConfig: FinAppConfig,
    val finStoreConfig: FinStoreConfig
) {

    companion object {
        /** The version an offline framework, shipped with the host, is installed under. */
        private const val OFFLINE_FRAMEWORK_VERSION = "0.0.0"
    }

    /**
     * Created on first access and then reused for this store.
     */
    val licenseConfigManager: LicenseConfigManager by lazy {
        LicenseConfigManager(application, finStoreConfig)
    }

    val appletInfoManager: FinAppInfoManager by lazy {
        FinAppInfoManager(application, finAppConfig, finStoreConfig)
    }

    /**
     * Re-read on each access, so a framework installed later changes the source dir that later
     * unpacks and downloads use.
     */
    private val frameworkVersion: String
        get() = FrameworkUtils.loadFrameworkInfo(application, finStoreConfig.storeName)?.version
            ?: OFFLINE_FRAMEWORK_VERSION

    /** Installs the framework archive at [libPath] for this store, then calls [onComplete]. */
    fun preloadOfflineFramework(context: Context, apiServer: String, libPath: String, onComplete: () -> Unit) {
        doAsync {
            FrameworkUtils.installFramework(
                context, finStoreConfig, File(libPath), FrameworkInfo(OFFLINE_FRAMEWORK_VERSION)
            )
            // onComplete runs on the UI thread once installFramework returns.
            MainThreadHandler.runOnUiThread(onComplete)
        }
    }

    /** Unpacks the applet archive at [appletPath] as the applet's source, then calls [onComplete]. */
    fun preloadOfflineApplet(context: Context, appId: String, appletPath: String?, onComplete: () -> Unit) {
        doAsync {
            // With a null or missing path nothing is unpacked, but onComplete is still called.
            if (appletPath != null && File(appletPath).exists()) {
                val sourceDir = StorageUtil.getMiniAppSourceDir(context, finStoreConfig.storeName, frameworkVersion, appId)
                // Unpacks into the source dir for the current frameworkVersion. The third argument
                // is the MD5 of "miniprogram" joined with appId.
                ZipUtils.unzip(appletPath, sourceDir.absolutePath, MD5Utils.md5("miniprogram$appId"), null, null)
            }
            MainThreadHandler.runOnUiThread(onComplete)
        }
    }

    /**
     * Downloads the release version of each applet ahead of its start. The callback gets one
     * result per applet once all are done.
     */
    fun downloadApplets(
        context: Context,
        appIds: List<String>,
        needCheckNetwork: Boolean,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        // The network check is optional, and when it fails no applet is looked up.
        if (needCheckNetwork && !NetworkUtils.isConnected(context)) {
            callback.onError(10001, context.getString(R.string.fin_applet_network_cannot_connect))
            return
        }
        // Without this early return no callback would fire, since done only checks the count when
        // a result arrives.
        if (appIds.isEmpty()) {
            callback.onSuccess(emptyList())
            return
        }
        // Results can arrive on different threads, so the list is synchronized.
        val results = Collections.synchronizedList(mutableListOf<AppletDownLoadInfo>())
        // Adding a result and comparing the count happen under one lock, so only the last arrival
        // takes the snapshot and onSuccess runs once, outside the lock. For example, with three
        // appIds the third result triggers onSuccess with three entries, in completion order
        // rather than appIds order.
        val done = { info: AppletDownLoadInfo ->
            val all = synchronized(results) {
                results.add(info)
                if (results.size == appIds.size) results.toList() else null
            }
            if (all != null) {
                callback.onSuccess(all)
            }
        }
        // For each appId: on info success a new AppletDownloader fetches the applet for the
        // current frameworkVersion. On info error the appId is recorded as failed with the
        // message.
        appIds.forEach { appId ->
            appletInfoManager.getAppletInfo(0, false, false, appId, null, FinAppletType.RELEASE.value, "", null,
                { finApplet: FinApplet ->
                    AppletDownloader(application, finAppConfig, finStoreConfig).downloadApplet(
                        0, finApplet, frameworkVersion, object : FinCallback<File> {
                            // Both the success and the error branch add one entry for this appId.
                            override fun onSuccess(result: File?) = done(AppletDownLoadInfo(appId, true))
                            override fun onError(code: Int, error: String?) = done(AppletDownLoadInfo(appId, false, error))
                        })
                },
                { _: Int, message: String? -> done(AppletDownLoadInfo(appId, false, message)) }
            )
        }
    }
}
