package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Starts an applet from a framework package and an applet package on this device. A null applet
 * (or appletPath) starts from files unpacked earlier. appApiWhiteList limits the extension APIs
 * the applet may call.
 */
class LocalFinAppletRequest(
    val apiServer: String?,
    val appId: String,
    val appVersion: String,
    val frameworkPath: String?,
    val applet: LocalApplet?
) : IFinAppletRequest() {

    override val type: Type get() = Type.LOCAL

    var appType: String? = null
    var appApiWhiteList: List<String>? = null
    var frameworkUseCache = false
    var startParams: FinAppInfo.StartParams? = null

    /** The applet package: its path, zip password, and whether unpacked files may be reused. */
    class LocalApplet(
        val appletPath: String?,
        val appletPassword: String?,
        val appletUseCache: Boolean? = null
    )

    internal override fun toFinAppInfo(): FinAppInfo {
        return super.toFinAppInfo().also {
            it.appId = appId
            it.appType = appType
            it.appVersion = appVersion
            it.frameworkVersion = "0.0.0"
            it.startParams = startParams
        }
    }
}
