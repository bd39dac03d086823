package com.syvonix.lib.applet.ipc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.EXTRA_APP_ID
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.HostRegistry
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.component.ComponentHolder

/**
 * Opens an applet's screen, FinAppHomeActivity, with the applet's info, or with the error that
 * stopped its start so that the screen shows it; with a component callback, shows it as a view in
 * the host's layout instead. Its screen keeps the applet in RunningAppletManager from when it has
 * it until it finishes.
 */
class AppletLauncher private constructor() {

    companion object {
        /** Read back by the screen through Intent.finAppInfo. */
        private const val EXTRA_FIN_APP_INFO = "EXTRA_FIN_APP_INFO"
        const val EXTRA_ERROR = "error"

        @JvmStatic
        val instance = AppletLauncher()

        /**
         * Sends an event to a running applet's service, on its screen or shown as a component; the
         * callback gets the script's result, or an error when the applet's host is not found.
         */
        @JvmStatic
        fun sendToServiceJSBridge(
            applet: RunningAppletManager.RunningApplet, event: String, params: String, viewId: Int, callback: FinCallback<String>?
        ) {
            ((FinAppEnv.getAppletActivity(applet.appId) as? FinAppHomeActivity)?.getAppHost() ?: HostRegistry.getHost(applet.appId))
                ?.sendToServiceJSBridge(event, params, viewId) { callback?.onSuccess(it) }
                ?: callback?.onError(-1, "applet ${applet.appId} not running")
        }
    }

    @JvmOverloads
    fun startApplet(
        context: Context,
        finAppInfo: FinAppInfo,
        options: Bundle?,
        error: Error?,
        singleTask: Boolean,
        singleProcess: Boolean,
        enableMultiSameApplet: Boolean,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback? = null,
        enableMultiComponent: Boolean = false
    ) {
        if (componentCallback != null && context is FragmentActivity) {
            startComponent(context, finAppInfo, error, componentCallback, enableMultiComponent)
            return
        }
        val intent = Intent(context, FinAppHomeActivity::class.java)
            .putExtra(EXTRA_APP_ID, finAppInfo.appId)
            .putExtra(EXTRA_FIN_APP_INFO, gSon.toJson(finAppInfo))
            .putExtra(EXTRA_ERROR, error)
        if (context !is Activity || singleTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (!enableMultiSameApplet) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        context.startActivity(intent, options)
    }

    /**
     * Shows the applet as a view in the host's own layout: a new ComponentHost whose view goes to
     * the host through componentCallback before it starts, or, without multi-component, the
     * applet's running ComponentHost started again in its place.
     */
    private fun startComponent(
        activity: FragmentActivity, finAppInfo: FinAppInfo, error: Error?, componentCallback: ComponentCallback,
        enableMultiComponent: Boolean
    ) {
        val config = gSon.toJson(FinAppEnv.finAppConfig)
        val info = gSon.toJson(finAppInfo)
        val running = if (enableMultiComponent) null else HostRegistry.getHost(finAppInfo.appId)
        if (running != null) {
            running.handleNewStart(activity, finAppInfo, false, false, null, error, config, info, componentCallback)
            return
        }
        val host = HostRegistry.create(activity, finAppInfo, false, false, null, error, config, info, componentCallback)
        componentCallback.onComponentCreated(ComponentHolder(host.getHostView(), host.sessionId))
        host.start()
    }
}
