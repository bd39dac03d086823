/*
 * Base for applet lifecycle states, giving each one its Host and the collaborators the host owns.
 * Most properties are getters that read the host or its stateHolder again on every access, so they
 * follow changes to the host. gson, finAppInfoManager, capsuleView and keepManager are built
 * lazily, once per state. Subclasses extend onCreate and onDestroy, and use startApplet and
 * hideLoadingPage to move the UI along.
 */
package com.syvonix.lib.applet.main.state

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.TaskExecutor
import com.syvonix.lib.applet.main.events.EventQueueManager
import com.syvonix.lib.applet.main.holder.KeepManager
import com.syvonix.lib.applet.main.holder.StateHolder
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.sync.FinAppInfoManager
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.google.gson.Gson
import com.google.gson.GsonBuilder

abstract class AbsFinAppletState(@get:JvmName("hostOf") val host: Host) : PageStatus {

    /**
     * Captured once at construction, unlike the getters below.
     */
    val activity: Activity = host.activity

    internal val gson: Gson by lazy { GsonBuilder().create() }

    /**
     * Uses finAppConfig and finStoreConfig as they are at first use; later host updates do not
     * reach it.
     */
    internal val finAppInfoManager: FinAppInfoManager by lazy {
        FinAppInfoManager(
            activity.application,
            finAppConfig,
            finStoreConfig
        )
    }

    /**
     * Null for hosts that are not AppHost; the check runs once, on the first read.
     */
    internal val capsuleView: CapsuleView? by lazy {
        if (host is AppHost) {
            host.capsuleView
        } else {
            null
        }
    }

    init {
        FLog.d(TAG, "$name init")
    }

    override val name: String
        get() = PageStatus.surfaceMap.nameFor(this)

    val appConfig: AppConfig get() = host.appConfig

    val serviceContext: AppServiceView get() = stateHolder.serviceView

    val finAppConfig: FinAppConfig get() = host.finAppConfig

    val runtime: AppletDownloader get() = stateHolder.downloader

    val finAppInfo: FinAppInfo get() = host.finAppInfo

    internal val stateHolder: StateHolder get() = host.stateHolder

    val eventQueue: EventQueueManager get() = stateHolder.eventQueue

    val finContext: FinContext get() = host.finContext

    val finStoreConfig: FinStoreConfig get() = host.finStoreConfig

    fun getHost(): Host = host

    val loadingPage: IFinAppletLoadingPage? get() = host.loadingPage

    val coreContext: TaskExecutor get() = host.coreContext

    internal val keepManager by lazy { KeepManager(host) }

    open fun onCreate() {
        FLog.d(TAG, "$name onCreate")
    }

    open fun onDestroy() {
        FLog.d(TAG, "$name onDestroy")
    }

    fun hideLoadingPage() {
        loadingPage?.let {
            it.visibility = View.GONE
            // The view is hidden at once but only detached from its parent later, when the posted
            // runnable runs on the main thread.
            MainThreadHandler.getHandler().post {
                (it.parent as? ViewGroup)?.removeView(it)
            }
        }
    }

    fun loadApplet(applet: FinApplet) {
        // Asks the downloader to clean old archives kept for this applet.
        runtime.cleanOldArchives(applet)
    }

    fun startApplet(finAppInfo: FinAppInfo, action: () -> Unit) {
        host.updateFinAppInfo(finAppInfo)
        // On the UI thread, runOnUiThread runs this block at once, before action(); from another
        // thread it is posted, so action() may run before reset.
        activity.runOnUiThread {
            host.reset()
            if (host is AppHost) {
                host.refreshCapsule()
            }
        }
        action()
    }

    companion object {
        private const val TAG = "AbsFinAppletState"
    }

}
