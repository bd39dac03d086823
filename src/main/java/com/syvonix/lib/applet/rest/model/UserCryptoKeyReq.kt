package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.sign.SignUtils
import com.syvonix.lib.applet.modules.ext.StringUtils

data class UserCryptoKeyReq(
    private val appId: String,
    private val userId: String?,
    private val encryptedUserId: String?
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // A non-empty encryptedUserId is signed in place of userId, never both.
        if (StringUtils.isNotEmpty(encryptedUserId)) {
            // Pairs are listed alphabetically by key name; keep this order in both branches if
            // adding fields.
            sign = SignUtils.calculateSign(
                sdkSecret, encryptionType,
                arrayOf(
                    "appId=$appId",
                    "encryptedUserId=$encryptedUserId",
                    "timestamp=$timestamp",
                    "uuid=$uuid"
                )
            )
        } else {
            sign = SignUtils.calculateSign(
                sdkSecret, encryptionType,
                arrayOf(
                    "appId=$appId",
                    "timestamp=$timestamp",
                    "userId=$userId",
                    "uuid=$uuid"
                )
            )
        }
    }
}
