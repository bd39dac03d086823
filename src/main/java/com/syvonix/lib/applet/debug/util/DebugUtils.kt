package com.syvonix.lib.applet.debug.util

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo

object DebugUtils {
    /** Debugging (vConsole, __enableDebug) is on in the SDK's debug mode and for remote-debug applets. */
    @JvmStatic
    fun isDebugEnabled(context: Context, finAppConfig: FinAppConfig, finAppInfo: FinAppInfo?): Boolean =
        finAppConfig.isDebugMode || finAppInfo?.appType == "remoteDebug"
}
