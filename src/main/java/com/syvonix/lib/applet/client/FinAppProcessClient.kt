package com.syvonix.lib.applet.client

import android.app.Activity
import com.syvonix.lib.applet.sdk.api.CapsuleHandler

/**
 * The applet-process side of the host's handlers: the hooks the host sets for the applets it
 * runs. Applets run in the host's process here, so the applet API manager is FinAppClient's.
 */
object FinAppProcessClient {

    /** Told when an applet has opened (cold start). */
    interface AppletOpenCallback {
        fun onAppletOpen(activity: Activity, appId: String?, finAppInfo: FinAppInfo)
    }

    /** Decides whether the host shows its own content over the loading page once an applet starts. */
    interface AppletLoadingCallback {
        fun shouldShowCustomContent(finAppInfo: FinAppInfo): Boolean
    }

    /** Scripts the host injects into an applet's service. */
    interface AppletCustomJSInjectionHandler {
        fun getJSContentList(activity: Activity, finAppInfo: FinAppInfo): List<String>?
    }

    @JvmStatic
    val appletProcessApiManager: AppletApiManager get() = FinAppClient.appletApiManager

    @JvmStatic
    var appletOpenCallback: AppletOpenCallback? = null

    @JvmStatic
    var appletLoadingCallback: AppletLoadingCallback? = null

    @JvmStatic
    var appletCustomJSInjectionHandler: AppletCustomJSInjectionHandler? = null

    private var capsuleHandler: CapsuleHandler? = null

    @JvmStatic
    fun getCapsuleHandler(): CapsuleHandler? = capsuleHandler

    @JvmStatic
    fun setCapsuleHandler(handler: CapsuleHandler?) {
        capsuleHandler = handler
    }
}
