/*
 * Turns an SDK key string into an SDKKeyInfo by decrypting it and splitting the plain text on "&"
 * into positional fields, and memoizes the result. getSdkKeyInfo is the synchronized entry point.
 * It looks the key up in a map held through a SoftReference, so the whole cache may be dropped
 * under memory pressure, and otherwise runs decodeSdkKey. Decoding tries the SM routine first and
 * falls back to decodeKey when that output is blank or lacks the expected shape.
 */
package com.syvonix.lib.applet.sdkkey

import android.util.Log
import com.syvonix.lib.applet.utils.FinClipCryptoUtil
import java.lang.ref.SoftReference

internal data class SDKKeyInfo(
    val version: Int?,
    val bundleID: String?,
    val apm: Boolean?,
    val offline: Boolean?,
    val getLicenseConfig: Int?,
    val apiOverride: Boolean?,
    val shouldGetLicenseQPS: Boolean?,
) {
    /**
     * True only for license config value 2, while isLicenseConfigEnabled accepts 1 or 2; null or
     * any other value gives false for both.
     */
    val isLicenseConfigType2: Boolean get() = getLicenseConfig == 2

    val isLicenseConfigEnabled: Boolean
        get() = when (getLicenseConfig) {
            1, 2 -> true
            else -> false
        }

    companion object {
        private const val TAG = "SDKKeyInfo"

        private lateinit var decodedMapSoftReference: SoftReference<HashMap<String, SDKKeyInfo?>>
        /**
         * Expected plain text: leading digits followed by at least one segment that starts with
         * "&".
         */
        private val sdkKeyRegex by lazy { Regex("^\\d+(&.*){1,}$") }

        private fun decodeSdkKey(sdkKey: String): SDKKeyInfo? {
            val sdkCoreMgr = FinClipCryptoUtil.getSdkCoreManager()
            var decoded: String? = sdkCoreMgr.decodeKeyBySM(sdkKey)
            if (decoded.isNullOrBlank() || sdkKeyRegex.matches(decoded).not()) {
                // SM 解密结果为空或格式不符时，回退到旧的解密方式
                decoded = sdkCoreMgr.decodeKey(sdkKey)
            }
            if (decoded.isNullOrBlank()) {
                Log.w(TAG, "decode sdkKey:$sdkKey decoded info is null!")
                return null
            }
            // limit = 6 yields at most six parts, and any further "&" stays inside the last one.
            // Example: "3&com.example.app&2&1&1&0" gives version 3, bundleID com.example.app, apm
            // true, offline true, getLicenseConfig 1 and apiOverride false.
            val splits = decoded.split("&", limit = 6)
            if (splits.isEmpty()) {
                Log.w(TAG, "decode sdkKey:$sdkKey result list is null!")
                return null
            }

            // The version and bundle ID are required; trailing fields that are absent become null.
            if (splits.size < 2) {
                Log.e(TAG, "decode sdkKey:$sdkKey sdkKey is invalid!")
                return null
            }
            return try {
                SDKKeyInfo(
                    version = splits[0].toInt(),
                    bundleID = splits[1],
                    apm = if (splits.size > 2) splits[2] == "2" else null,
                    offline = if (splits.size > 3) splits[3] == "1" else null,
                    getLicenseConfig = if (splits.size > 4) splits[4].toInt() else null,
                    apiOverride = if (splits.size > 5) splits[5] == "1" else null,
                    shouldGetLicenseQPS = if (splits.size > 7) splits[7] == "1" else null
                ).also {
                    Log.d(TAG, "decode sdkKey:$sdkKey info:$it")
                }
            } catch (e: NumberFormatException) {
                Log.e(TAG, "decode sdkKey:$sdkKey error", e)
                return null
            }
        }

        @Synchronized
        fun getSdkKeyInfo(sdkKey: String?): SDKKeyInfo? {
            if (sdkKey.isNullOrBlank()) {
                return null
            }

            val (decodedMap: HashMap<String, SDKKeyInfo?>, decodedInfo: SDKKeyInfo?) = run {
                // isInitialized guards the first call, before any SoftReference exists; a cleared
                // reference yields null, and a fresh map replaces it.
                val decodedMap = if (::decodedMapSoftReference.isInitialized) {
                    decodedMapSoftReference.get()
                } else {
                    null
                }
                if (decodedMap == null) {
                    val newMap = hashMapOf<String, SDKKeyInfo?>()
                    decodedMapSoftReference = SoftReference(newMap)
                    newMap to null
                } else {
                    decodedMap to decodedMap[sdkKey]
                }
            }

            // A stored null cannot be told apart from a missing entry, so a key that failed to
            // decode is decoded again on each call.
            return if (decodedInfo != null) {
                decodedInfo
            } else {
                val newInfo = decodeSdkKey(sdkKey)
                decodedMap[sdkKey] = newInfo
                newInfo
            }
        }
    }
}
