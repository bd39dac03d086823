package com.syvonix.lib.applet.main.state.applet

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.callback.FinAppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.StorageUtil

/**
 * Base of the states that bring the applet's files in before its start.
 */
abstract class BaseState(host: Host, private val eventCallback: FinAppletEventCallback) : AbsFinAppletState(host) {

    /**
     * The framework (base library) an applet runs on. Frameworks are unpacked into the store's
     * framework directory when the applet is fetched; the launch finds it there.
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
            if (StorageUtil.isFrameworkExists(activity, finStoreConfig.storeName, version)) {
                onSuccess(FrameworkInfo(version))
            } else {
                onFailure("framework $version not found", 12023)
            }
        }
    }

    val frameworkDownloader = FrameworkDownloader()

    /** Ends the launch with the error. */
    fun showLaunchError(code: Int, title: String, message: String?) {
        eventCallback.onError(Error(code, title, message), false)
    }
}
