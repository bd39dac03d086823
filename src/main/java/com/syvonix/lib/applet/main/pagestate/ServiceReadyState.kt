/*
 * Handles the service-ready signal: it reports the event and initializes the app config from
 * initData, then notifies the JS listener before the service context.
 */
package com.syvonix.lib.applet.main.pagestate

import com.syvonix.lib.applet.jsbridge.JsEventListener
import com.syvonix.lib.applet.main.host.Host

internal class ServiceReadyState(
    host: Host,
    private val jsEventListener: JsEventListener,
    private val initData: String?
) : LoadState(host) {

    private fun onServiceReady() {
        stateHolder.reportEvent("on_service_ready", upload = false)
        appConfig.initConfig(activity, host, initData)
        jsEventListener.onServiceReady()
        serviceContext.notifyServiceReady()
    }

    override fun onCreate() {
        super.onCreate()
        onServiceReady()
    }

}
