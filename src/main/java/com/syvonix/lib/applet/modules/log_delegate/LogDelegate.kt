package com.syvonix.lib.applet.modules.log_delegate

import android.util.Log
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.sdk.model.Performance

/**
 * The SDK's own log hook, asked before FLog's delegate. It takes no log lines itself, so FLog's
 * delegate writes them; performance entries go to the platform log.
 */
internal object LogDelegate {
    fun handleLog(level: String, tag: String, msg: String): Boolean = false

    fun recordPerformance(finAppInfo: FinAppInfo, performance: Performance) {
        Log.d("FinPerformance", "${finAppInfo.appId} ${performance.entryType} ${performance.name}")
    }
}
