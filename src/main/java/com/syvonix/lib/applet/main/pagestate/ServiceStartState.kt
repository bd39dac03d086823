/*
 * Handles the service-start signal: it reports the event and initializes the app config from
 * initData. It then applies screenshot protection, the config and the theme check, and notifies
 * the JS listener.
 */
package com.syvonix.lib.applet.main.pagestate

import android.view.WindowManager
import com.syvonix.lib.applet.jsbridge.JsEventListener
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.api.IAppJsonHandler
import com.syvonix.lib.applet.utils.AppConfigHelper
import com.syvonix.lib.applet.utils.ThemeModeUtil

internal class ServiceStartState(
    host: Host,
    private val jsEventListener: JsEventListener,
    private val initData: String?
) : LoadState(host) {

    private fun applyScreenshotFlag() {
        // FLAG_SECURE blocks screenshots of the window, so it is set only when the config disables
        // screenshots and is cleared otherwise.
        if (appConfig.enableScreenShot) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun onServiceStart() {
        stateHolder.reportEvent("on_service_start", upload = false)
        appConfig.initConfig(activity, host, initData)
        applyScreenshotFlag()
        AppConfigHelper.applyConfig(host, activity, finAppInfo, finAppConfig, appConfig)
        ThemeModeUtil.checkSystemThemeModeChange(activity, serviceContext, appConfig)
        jsEventListener.onServiceStart()
    }

    override fun onCreate() {
        super.onCreate()
        onServiceStart()
        // An optional IAppJsonHandler is created by reflection from its class name, which needs a
        // public no-argument constructor, and it is called only when initData is non-empty. Any
        // failure, such as an unknown class, a failed cast or an exception from the handler, is
        // printed and ignored, so it does not stop the state from starting.
        try {
            val jsonHandlerClass = finAppConfig.appJsonHandlerClass
            if (jsonHandlerClass != null) {
                val handlerObject = Class.forName(jsonHandlerClass).newInstance() as IAppJsonHandler
                if (!initData.isNullOrEmpty()) {
                    handlerObject.onAppJsonInit(finAppInfo, initData)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
