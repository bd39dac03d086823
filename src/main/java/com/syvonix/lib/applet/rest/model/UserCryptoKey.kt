/*
 * Immutable holder for an encryption key, its iv, a version and an expiry time.
 */
package com.syvonix.lib.applet.rest.model

data class UserCryptoKey(
    val encryptKey: String,
    val iv: String,
    val version: Int,
    val expireTime: Long
)
