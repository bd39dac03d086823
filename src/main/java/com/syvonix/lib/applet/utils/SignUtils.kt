package com.syvonix.lib.applet.utils

import org.json.JSONObject

/**
 * Request signatures. The signed text is the entries joined with "&" (callers list them in
 * ascending key order), then "&sdkSecret=<secret>"; it is hashed with SM3 when the crypt type is
 * "SM", else with MD5, as uppercase hex.
 */
object SignUtils {

    fun sign(sdkSecret: String, cryptType: String, entries: Array<String>): String =
        digest(sdkSecret, cryptType, entries.joinToString("&"))

    /**
     * Signs with the secret and crypt type of a store config in its JSON form.
     */
    fun sign(sdkConfigJson: String, entries: Array<String>): String {
        val config = JSONObject(sdkConfigJson)
        return sign(config.optString("sdkSecret"), config.optString("cryptType", "MD5"), entries)
    }

    /**
     * Signs a text that is already joined, with the store config's secret and crypt type.
     */
    fun signContent(sdkConfigJson: String, content: String): String {
        val config = JSONObject(sdkConfigJson)
        return digest(config.optString("sdkSecret"), config.optString("cryptType", "MD5"), content)
    }

    private fun digest(sdkSecret: String, cryptType: String, content: String): String {
        val text = "$content&sdkSecret=$sdkSecret"
        return if (cryptType == "SM") {
            FinClipCryptoUtil.getSdkCoreManager().messageDigestBySM(text).uppercase()
        } else {
            MD5Utils.md5(text).uppercase()
        }
    }
}
