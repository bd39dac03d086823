/*
 * Request for a user crypto key that carries an app id and a plain or encrypted user id.
 * generateSign builds the signature from these ids plus the inherited timestamp and uuid, using
 * SignUtils.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.utils.SignUtils
import com.syvonix.lib.applet.modules.ext.isNotEmpty

data class UserCryptoKeyReq(
    private val appId: String,
    private val userId: String?,
    private val encryptedUserId: String?
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // When encryptedUserId counts as present it replaces userId in the signed fields. Both
        // branches list the keys in alphabetical order.
        if (encryptedUserId.isNotEmpty()) {
            sign = SignUtils.sign(
                sdkSecret, encryptionType,
                arrayOf(
                    "appId=$appId",
                    "encryptedUserId=$encryptedUserId",
                    "timestamp=$timestamp",
                    "uuid=$uuid"
                )
            )
        } else {
            // A null userId is written here as the text "userId=null".
            sign = SignUtils.sign(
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
