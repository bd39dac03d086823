package com.syvonix.lib.applet.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The text AES-encrypted (ECB, PKCS5 padding) under the MD5 digest of key, in Base64 without line
 * breaks: the same cipher that AppIdUtils.decrypt undoes.
 */
fun encrypt(text: String, key: String): String {
    val keyBytes = MD5Utils.md5(key).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"))
    return Base64.encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
}
