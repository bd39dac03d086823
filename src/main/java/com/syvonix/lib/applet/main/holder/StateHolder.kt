package com.syvonix.lib.applet.main.holder

import com.syvonix.lib.applet.download.AppletSyncManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.main.events.EventQueueManager
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.pagestate.ServiceLoadState
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.AppServiceView

/**
 * The launch's working parts for the states: the service view, the downloader, the event queue,
 * the launch state and the keep flag saved at launch.
 */
class StateHolder(private val host: Host) {

    /** Finds the applet's stored record. */
    inner class AppletCache {
        fun findApplet(appId: String?, appType: String?): FinApplet? {
            return StoreManager.init(host.activity.application).appletStore.getById(appId ?: return null)
                ?.takeIf { appType == null || it.appletType == appType }
        }
    }

    /** Loads the service again, in a new service view. */
    inner class EngineLoader {
        fun reload() {
            serviceViewOrNull?.let { (it.parent as? ViewGroup)?.removeView(it) }
            serviceViewOrNull = null
            ServiceLoadState(host).onCreate()
        }
    }

    var serviceViewOrNull: AppServiceView? = null
        private set

    /** The service view, made and attached (hidden) on first use. */
    val serviceView: AppServiceView
        get() = serviceViewOrNull ?: AppServiceView(host).also {
            serviceViewOrNull = it
            it.visibility = View.INVISIBLE
            (host.getHostView() as ViewGroup).addView(it, 0, ViewGroup.LayoutParams(1, 1))
        }

    val downloader: AppletDownloader by lazy {
        AppletDownloader(host.activity.application, host.finAppConfig, host.finStoreConfig)
    }

    val eventQueue: EventQueueManager by lazy { EventQueueManager(host.getAppAnyComponent().getAppState()) }

    private val appletCache = AppletCache()

    private val engineLoader = EngineLoader()

    private var launchState: String? = null

    private var needRestoreKeep = false

    private var originalKeep = host.getKeepPage()

    fun getAppletCache(): AppletCache = appletCache

    fun engineLoader(): EngineLoader = engineLoader

    /** The applet's package is here: it is unpacked (or its subpackages readied), then the service loads. */
    fun onAppletStarted(isHotStart: Boolean, fromCache: Boolean) {
        FLog.d(TAG, "onAppletStarted hot=$isHotStart cache=$fromCache")
        host.finContext.packageManager.setSubPackageEnabled(!host.finAppInfo.packages.isNullOrEmpty())
        serviceView
        AppletSyncManager().syncApplet(host, object : FinSimpleCallback<Any>() {
            override fun onSuccess(result: Any?) {
                // An offline web applet has no service: its entry page shows from its files.
                if (host.finAppInfo.isOfflineWeb) (host as? AppHost)?.startOfflineWeb() else ServiceLoadState(host).onCreate()
            }

            override fun onError(code: Int, error: String?) {
                eventQueue.onError(Error(code, "", error), false)
            }
        })
    }

    /** Shows the loading page until the launch ends. */
    fun showLoading(withProgress: Boolean) {
        host.loadingPage?.let {
            it.visibility = View.VISIBLE
            it.loadingLayout.visibility = View.VISIBLE
        }
    }

    fun onAppLaunch(url: String?, isReLaunch: Boolean) {
        FLog.d(TAG, "onAppLaunch $url relaunch=$isReLaunch")
    }

    fun sendToService(event: String, data: String?, viewId: Int) {
        host.sendToServiceJSBridge(event, data, viewId)
    }

    fun reportEvent(name: String, upload: Boolean) {
        FLog.d(TAG, "event $name upload=$upload")
    }

    fun needRestoreKeep(): Boolean = needRestoreKeep

    fun setNeedRestoreKeep(need: Boolean) {
        needRestoreKeep = need
    }

    fun getOriginalKeep(): Boolean = originalKeep

    /** "success" or "failure": the launch has ended. */
    fun updateLaunchState(state: String, sync: Boolean) {
        launchState = state
        host.onLoadFinished()
    }

    fun onDestroy() {
        serviceViewOrNull = null
    }

    companion object {
        private const val TAG = "StateHolder"
    }
}
