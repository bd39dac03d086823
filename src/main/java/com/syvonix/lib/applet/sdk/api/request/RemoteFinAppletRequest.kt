package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Starts a released applet from a store server. An empty apiServer means the default store.
 * With both offline paths set, the framework and applet packages there are preloaded first.
 */
class RemoteFinAppletRequest(val apiServer: String, val appId: String) : IFinAppletRequest() {

    override val type: Type get() = Type.REMOTE

    var offlineLibraryPath: String? = null
    var offlineAppletPath: String? = null
    var startParams: FinAppInfo.StartParams? = null
    /** The applet that opened this one (navigateToMiniProgram); navigateBackMiniProgram goes back to it. */
    var fromAppId: String? = null
    /** The host's data that goes with the applet's requests to the store. */
    var extraData: Map<String, Any>? = null

    internal override fun toFinAppInfo(): FinAppInfo {
        return super.toFinAppInfo().also {
            it.appId = appId
            it.appType = "release"
            it.startParams = startParams
            it.fromAppId = fromAppId
            it.extraData = extraData
        }
    }
}
