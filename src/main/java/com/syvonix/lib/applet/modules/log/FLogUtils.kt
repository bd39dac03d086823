/*
 * Top-level helpers that write fixed-format log lines for downloads, offline packages, applet page
 * status changes and SDK initialisation through FLog. Each helper tags its line by topic and,
 * where known, includes the applet id.
 */
package com.syvonix.lib.applet.modules.log

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.state.PageStatus
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.xlog.XLogLevel

fun logDownloadRequest(appletId: String?, url: String) {
    FLog.i("download", "[appId=$appletId] will download url:$url")
}

fun logDownloadResponse(success: Boolean, appletId: String?, url: String, file: String?, errMsg: String?) {
    if(success) {
        FLog.i("download", "[appId=$appletId] download success url:$url fileName:$file")
    } else {
        // A failed download is logged at warning level, so it still appears when the level filters
        // out info lines.
        FLog.w("download", "[appId=$appletId] download fail url:$url fileName:$file error:$errMsg")
    }
}

fun logOfflinePackage(msg: String) {
    FLog.i("offlinePackage", msg)
}

fun logAppletStatus(appId: String?, from: PageStatus, to: PageStatus) {
    FLog.i("appletStatus", "[appId=$appId] from ${from.name} to ${to.name}")
}

fun logFinSdkInit(finAppConfig: FinAppConfig) {
    // The check runs first so that the config is serialised to JSON only when an info line would
    // actually be written.
    if (FLog.isEnableLog && FLog.logLevel <= XLogLevel.LEVEL_INFO) {
        val confStr = gSon.toJson(finAppConfig)
        FLog.i("sdkInit", confStr)
    }
}
