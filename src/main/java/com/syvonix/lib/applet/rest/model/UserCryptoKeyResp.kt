/*
 * Immutable response carrying an encryption key, iv, version, lifetime, expiry time and creation
 * time.
 */
package com.syvonix.lib.applet.rest.model

data class UserCryptoKeyResp(
    val encryptKey: String,
    val iv: String,
    val version: Int,
    val expireIn: Long,
    val expireTime: Long,
    val createTime: Long
)
