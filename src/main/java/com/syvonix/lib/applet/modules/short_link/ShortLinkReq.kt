/*
 * Builds the request body for short-link generation: the long link plus the inherited timestamp
 * and uuid, signed with the SDK secret.
 */
package com.syvonix.lib.applet.modules.short_link

import com.syvonix.lib.applet.utils.SignUtils
import com.syvonix.lib.applet.rest.model.BaseReq

internal data class ShortLinkReq(
        val lUrl: String
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // The signature covers only lUrl, timestamp and uuid, passed as key=value strings in this
        // order.
        sign = SignUtils.sign(sdkSecret, encryptionType, arrayOf("lUrl=${lUrl}", "timestamp=${timestamp}", "uuid=${uuid}"))
    }
}
