package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.ipc.RunningAppletManager

/**
 * Answers questions about the applets running in this process.
 */
class AppletApiManager {

    /** The applet whose screen was shown last. */
    var currentAppletId: String? = null

    fun getAppletInfoFromRunning(appId: String): FinAppInfo? {
        return RunningAppletManager.instance.getByAppId(appId)?.finAppInfo
    }
}
