package com.syvonix.lib.applet.main.component

import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AppState
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONArray

/**
 * The host's part facing the service: its API manager, its launch state, and the messages the
 * service publishes to the pages and web views.
 */
class AppAnyComponent(private val host: Host) {

    @get:JvmName("apiManagerValue")
    private val apiManager: ApiManager by lazy { ApiManager(host).also { host.registerApis(it) } }

    @get:JvmName("appStateValue")
    private val appState by lazy { AppState(host) }

    fun getApiManager(): ApiManager = apiManager

    fun getAppState(): AppState = appState

    fun onLaunchCalled() {
        FLog.d(TAG, "App onLaunch called ${host.appId}")
    }

    /** Publishes a service event to the pages whose web view ids are listed. */
    fun onServicePublish(event: String?, params: String?, viewIds: JSONArray?) {
        val ids = viewIds?.let { IntArray(it.length()) { i -> it.optInt(i, -1) } } ?: return
        host.getPageStack()?.pages?.forEach { it.publishToViews(event.orEmpty(), params.orEmpty(), ids) }
    }

    /** Publishes a service event to the web-view (HTML) pages listed. */
    fun onWebPublish(event: String?, params: String?, viewIds: JSONArray?) {
        viewIds ?: return
        for (i in 0 until viewIds.length()) {
            host.sendToWebJSBridge(event.orEmpty(), params, viewIds.optInt(i, -1))
        }
    }

    /** The applet's new version is downloaded: it restarts on it. */
    fun applyUpdate() {
        host.restartApplet(host.appId, host.appConfig.rootPath, "")
    }

    companion object {
        private const val TAG = "AppAnyComponent"
    }
}
