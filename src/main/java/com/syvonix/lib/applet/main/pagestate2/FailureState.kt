/*
 * Handles a launch failure. onCreate resolves a title and notifies the main process and event
 * recorder. It then shows the error either as a blocking dialog or on the loading page's failure
 * layout, depending on showDialog. The dialog is tied to the host lifecycle through an observer,
 * which dismisses it when the host is destroyed and is removed once the dialog closes. The reload
 * button clears cached applet files and the database record, for error codes that call for it,
 * before asking the host to retry.
 */
package com.syvonix.lib.applet.main.pagestate2

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R as AppResources
import com.syvonix.lib.applet.framework.FrameworkUtils
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.StorageUtil
import androidx.appcompat.app.AlertDialog
import com.syvonix.lib.applet.modules.ext.orElseGet
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.nullToEmpty

/**
 * 小程序启动时的错误状态
 */
internal class FailureState(
        host: Host,
        private val error: Error,
        private val showDialog: Boolean
) : AbsFinAppletState(host) {

    /**
     * Set only while a dialog may be showing, so that host destruction dismisses it. It is removed
     * again by the dialog's dismiss listener.
     */
    private var lifecycleObserver: LifecycleObserver? = null
    private var dialog: AlertDialog? = null

    /**
     * Title and message of the current dialog. showDialog reuses the dialog only when both match.
     */
    private var lastTitle: String? = null
    private var lastMessage: String? = null

    override fun onCreate() {
        super.onCreate()
        activity.runOnUiThread {
            // The title falls back in order: a code-specific title, then the error's own title,
            // then the ApiError title for the code, then an empty string.
            val title = getFailureTitle(error.errCode)
                ?: error.title.orElseGet {
                    val tempErrorInfo = ApiError.getTitleError(error.errCode)
                    tempErrorInfo?.title ?: ""
                }
            val message = error.message.nullToEmpty()
            // The failure is reported before the destroyed check, so it is recorded even when no
            // UI can be shown.
            notifyAppFailure(error.errCode, message)

            if (activity.isDestroyed || activity.isFinishing) return@runOnUiThread

            if (showDialog) {
                showDialog(title, "$message(${error.errCode})")
            } else {
                loadingPage?.run {
                    loadingLayout.visibility = View.GONE
                    // The screen's capsule, over the failure: only its close button stays enabled.
                    this@FailureState.capsuleView?.updateButtons(false, true)
                    // When title and message are equal the title is dropped, so the same text does
                    // not appear twice.
                    if (title != message) {
                        onLoadingFailure(title, "$message(${error.errCode})")
                    } else {
                        onLoadingFailure("", "$message(${error.errCode})")
                    }
                    failureLayout.visibility = View.VISIBLE
                    val button = failureLayout.findViewById<TextView>(AppResources.id.btnFailReload)
                    failedNavigationBar.visibility = View.VISIBLE
                    failedNavigationBar.title = ""
                    button?.setOnClickListener {
                        // Cached data is cleared first, when the error code calls for it, so that
                        // the retry does not reuse it.
                        clearAppletCache()
                        host.retry()
                    }
                }
            }
        }

        // runOnUiThread posts the block when it is called off the UI thread. In that case this
        // check and the Keep restore below may run before the block does.
        if (activity.isDestroyed || activity.isFinishing) return

        // 如果启动失败，恢复启动时自动 Keep 的操作
        val applet = stateHolder.getAppletCache()
            .findApplet(finAppInfo.appId, finAppInfo.appType)
        if (applet != null && stateHolder.needRestoreKeep()) {
            keepManager.restoreKeep(applet, stateHolder.getOriginalKeep())
            stateHolder.setNeedRestoreKeep(false)
        }
        // Only an AppHost is told that the launch failed.
        if (host is AppHost) {
            host.onLaunchFailed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This also runs from the lifecycle observer when the host is destroyed.
        dialog?.dismiss()
        dialog = null
    }

    private fun registerObserver() {
        // Any earlier observer is removed first, so repeated dialogs never register two.
        unregisterObserver()
        lifecycleObserver = object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                this@FailureState.onDestroy()
            }

        }
        host.lifecycleRegistry.addObserver(lifecycleObserver as LifecycleObserver)
    }

    private fun unregisterObserver() {
        lifecycleObserver?.let {
            host.lifecycleRegistry.removeObserver(it)
        }
        lifecycleObserver = null
    }

    private fun showDialog(title: String, message: String) {
        registerObserver()
        // A new dialog is built only when none exists or the text has changed. The old one is
        // dismissed first so two dialogs never stack.
        if (dialog == null || this.lastTitle != title || this.lastMessage != message) {
            dialog?.dismiss()
            lastTitle = title
            lastMessage = message
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(title)
            builder.setMessage(message)
            // Confirm closes the applet. Because the dialog is not cancelable, this button is the
            // only way to leave it.
            builder.setPositiveButton(AppResources.string.fin_applet_confirm,
                DialogInterface.OnClickListener { _, _ -> host.closeApplet() })
            builder.setCancelable(false)
            // Dismissal detaches the lifecycle observer, so it does not outlive the dialog.
            builder.setOnDismissListener(DialogInterface.OnDismissListener { unregisterObserver() })
            dialog = builder.create()
        }
        dialog?.show()
    }

    fun clearAppletCache() {
        // Only errors that Error.shouldClearDiskCacheWithErrorCode accepts clear anything. Any
        // other error leaves all caches untouched.
        if (!Error.shouldClearDiskCacheWithErrorCode(error)) {
            return
        }

        // 清除APP
        val context = host.activity.application
        val finApplet = finAppInfo.toFinApplet()
        var appletId = finApplet.id
        val finStoreName = finApplet.finStoreName.nullToEmpty()
        // The framework version is part of the source directory path, so it is resolved before the
        // three deletions below.
        val appletVersion = FrameworkUtils.getFrameworkVersion(finApplet, context, finStoreName)
        // 清除小程序解档、下载信息
        val appendixFilesDir = StorageUtil.getAppletDirWithoutFramework(context, finStoreName, appletId)
        FLog.d(TAG, "clearPartAppletCache appletDirWithoutFramework:${appendixFilesDir.absolutePath}")
        FileUtils2.delete(appendixFilesDir.absolutePath)
        val fileDir = StorageUtil.getAppletArchiveDir(context, finStoreName, appletId)
        FLog.d(TAG, "clearPartAppletCache appArchive:${fileDir.absolutePath}")
        FileUtils2.delete(fileDir.absolutePath)
        val appPath = StorageUtil.getMiniAppSourceDir(context, finStoreName, appletVersion, appletId).absolutePath
        FLog.d(TAG, "clearPartAppletCache appPath:${appPath}")
        FileUtils2.delete(appPath)
        // 清除ImageLoader的缓存
        val imageLoader = ImageLoader[context]
        // Icon and thumbnail entries are removed from both the memory and the disk cache, so
        // neither cache keeps the old image.
        if (finApplet.icon.isNotEmpty()) {
            val oldCacheFile = imageLoader.getDiskCacheFile(finApplet.icon)
            imageLoader.removeMemoryCache(finApplet.icon)
            FileUtils2.delete(oldCacheFile.absolutePath)
        }
        if (finApplet.thumbnail.isNotEmpty()) {
            val oldCacheFile = imageLoader.getDiskCacheFile(finApplet.thumbnail)
            imageLoader.removeMemoryCache(finApplet.thumbnail)
            FileUtils2.delete(oldCacheFile.absolutePath)
        }
        // 清除DB
        val db2 = StoreManager.init(context, false)
        // The stored applet record is deleted by id last, after the files.
        val appletStore = db2.appletStore
        appletStore.deleteById(appletId)
    }

    private fun notifyAppFailure(code: Int, message: String) {
        // The launch is marked as failed before the main process and the event recorder are told.
        stateHolder.updateLaunchState("failure", sync = false)
        host.callMainProcess("onAppFailure") {
            onAppFailure(false, finAppInfo.appId, code, message)
        }
        reportFailureEvent(message)
    }

    private fun reportFailureEvent(errMsg: String) {
        val appId = finAppInfo.appId
        eventRecorder.recordLaunchFailed(
            appId, finAppInfo.appVersion, finAppInfo.sequence,
            finAppInfo.isGrayVersion, finAppInfo.frameworkVersion, finAppInfo.groupId,
            finAppInfo.finStoreConfig.apiServer, errMsg, System.currentTimeMillis(), finAppInfo.from
        )
    }

    /**
     * Only codes 12023 and 12024 have their own titles. Returning null lets onCreate fall back to
     * the error's title.
     */
    private fun getFailureTitle(errCode: Int): String? {
        return when (errCode) {
            12023 -> activity.getString(AppResources.string.fin_applet_error_code_download_framework_file_failed_title)
            12024 -> activity.getString(AppResources.string.fin_applet_error_code_download_applet_file_failed_title)
            else -> null
        }
    }

    companion object {
        private const val TAG = "FailureState"
    }
}
