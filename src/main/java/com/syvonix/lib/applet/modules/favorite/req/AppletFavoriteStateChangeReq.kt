/*
 * Holds an applet ID and two user IDs, and signs them together with the inherited timestamp and
 * uuid through SignUtils.
 */
package com.syvonix.lib.applet.modules.favorite.req

import com.syvonix.lib.applet.utils.SignUtils
import com.syvonix.lib.applet.rest.model.BaseReq

data class AppletFavoriteStateChangeReq(
        val appId: String,
        val currentUserId: String,
        val encryptedUserId: String
): BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // Set before the array is built, so the signature covers the same timestamp the request
        // carries.
        timestamp = System.currentTimeMillis()
        val array = arrayOf(
                "appId=$appId",
                "currentUserId=$currentUserId",
                "encryptedUserId=$encryptedUserId",
                "timestamp=$timestamp",
                "uuid=${this.uuid}"
        )
        sign = SignUtils.sign(sdkSecret, encryptionType, array)
    }
}
