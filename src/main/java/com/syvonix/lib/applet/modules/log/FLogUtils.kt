package com.syvonix.lib.applet.modules.log

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.state.PageStatus
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.xlog.XLogLevel

fun logDownloadRequest(appId: String?, url: String) {
    FLog.i("download", "[appId=$appId] will download url:$url")
}

fun logDownloadResponse(success: Boolean, appId: String?, url: String, fileName: String?, error: String?) {
    if(success) {
        FLog.i("download", "[appId=$appId] download success url:$url fileName:$fileName")
    } else {
        // Failures go out at warning level, so they still appear when the level is set above info.
        FLog.w("download", "[appId=$appId] download fail url:$url fileName:$fileName error:$error")
    }
}

fun logOfflinePackage(msg: String) {
    FLog.i("offlinePackage", msg)
}

fun logAppletStatus(appId: String?, from: PageStatus, to: PageStatus) {
    FLog.i("appletStatus", "[appId=$appId] from ${PageStatus.describe(from)} to ${PageStatus.describe(to)}")
}

/**
 * Checks the level before serialising, so converting the whole config with Gson is skipped when
 * info messages would be dropped anyway.
 */
fun logFinSdkInit(finAppConfig: FinAppConfig) {
    if (FLog.isEnableLog && FLog.logLevel <= XLogLevel.LEVEL_INFO) {
        val confStr = gSon.toJson(finAppConfig)
        FLog.i("sdkInit", confStr)
    }
}
