package com.syvonix.lib.applet.rest.model

import java.util.UUID

/**
 * Base of the signed store requests: each request signs its fields with timestamp and uuid using
 * the store's SDK secret.
 */
abstract class BaseReq {
    var timestamp: Long = System.currentTimeMillis()
    var uuid: String = UUID.randomUUID().toString()
    var sign: String = ""

    abstract fun generateSign(sdkSecret: String, encryptionType: String)
}
