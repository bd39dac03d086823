/*
 * Signed trace report carrying a mini app's device, screen, network and SDK details for one
 * record.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.utils.SignUtils

data class AppletTraceReportReq(
        val recordId: String,
        val miniAppId: String,
        val deviceId: String,
        val sdkVersion: String,
        val deviceOs: String,
        val screen: String,
        val netName: String,
        val userId: String
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        // All eight fields plus timestamp and uuid are signed in alphabetical key order, after the
        // timestamp refresh.
        sign = SignUtils.sign(sdkSecret, encryptionType, arrayOf("deviceId=$deviceId", "deviceOs=$deviceOs", "miniAppId=$miniAppId", "netName=$netName", "recordId=$recordId", "screen=$screen", "sdkVersion=$sdkVersion", "timestamp=$timestamp", "userId=$userId", "uuid=$uuid"))
    }
}
