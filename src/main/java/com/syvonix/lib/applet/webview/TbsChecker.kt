/*
 * Decides whether the X5 engine from the Tencent SDK can back a web view. It returns true only
 * when both disable flags are unset, the SDK's WebView class can be loaded, and the installed TBS
 * version is above zero.
 */
package com.syvonix.lib.applet.webview

import android.content.Context
import com.syvonix.lib.applet.modules.log.FLog
import com.tencent.smtt.sdk.QbSdk

object TbsChecker {

    /**
     * Probes the class by name at run time. Any Exception from the lookup counts as not available,
     * so this never throws for a missing class.
     */
    fun isTbsAvailable(): Boolean {
        return try {
            Class.forName("com.tencent.smtt.sdk.WebView")
            true
        } catch(e: Exception) {
            false
        }
    }

    /**
     * A null flag counts as not set. Only an explicit true disables the engine.
     */
    fun canUseTbsWithX5(context: Context, disableTbs: Boolean?, disableTbsForAppInfo: Boolean?): Boolean {
        if (disableTbs == true) return false

        if (disableTbsForAppInfo == true) {
            return false
        }

        if (!isTbsAvailable()) return false

        val tbsVersion = QbSdk.getTbsVersion(context)
        // A version of zero or less is logged and treated as unusable, even though the class
        // itself is present.
        if (tbsVersion <= 0) {
            FLog.d("TbsChecker", "canUseTbsWithX5:false tbsVersion:$tbsVersion")
            return false
        }

        return true
    }
}
