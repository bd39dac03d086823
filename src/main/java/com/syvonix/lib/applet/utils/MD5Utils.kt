package com.syvonix.lib.applet.utils

import java.security.MessageDigest

object MD5Utils {

    /**
     * The MD5 of the UTF-8 bytes of text, as 32 lowercase hex digits.
     */
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).toHex()
}

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
