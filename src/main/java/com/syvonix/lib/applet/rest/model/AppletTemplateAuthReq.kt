/*
 * Signed request authorizing a mini app's template list.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.utils.SignUtils

data class AppletTemplateAuthReq(
    val miniAppId: String,
    val userId: String,
    val source: Int,
    val list: List<TemplateReportAuthInfo>
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        // Signs the pairs in alphabetical key order, using the timestamp just set; the template
        // list itself is not signed.
        sign = SignUtils.sign(sdkSecret, encryptionType, arrayOf("miniAppId=$miniAppId", "source=$source", "timestamp=$timestamp", "userId=$userId", "uuid=$uuid"))
    }

}
