package com.syvonix.lib.applet.encoding

import android.util.Base64

object Base64Utils {

    fun decode(text: String): ByteArray = Base64.decode(text, Base64.DEFAULT)

    /**
     * "0aff" gives the bytes 0x0a, 0xff. A trailing odd digit is dropped.
     */
    fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
