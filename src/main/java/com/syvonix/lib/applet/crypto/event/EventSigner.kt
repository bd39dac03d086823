/*
 * Builds a comma-joined string from an event id and optional extras, then hashes it with the
 * digest method of the lazily obtained crypto service. The variants differ only in what follows
 * the id: JSON key names, an object's hashCode, or integers narrowed to Short.
 */
package com.syvonix.lib.applet.crypto.event

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager
import com.syvonix.lib.applet.utils.FinClipCryptoUtil
import org.json.JSONObject

object EventSigner {

    private val service: FinClipSDKCoreManager by lazy { FinClipCryptoUtil.get() }

    private fun digest(str: String): String {
        return service.messageDigestBySM(str)
    }

    fun signEvent(eventId: String, params: String?, extendString: String?): String {
        val sb = StringBuilder()
        sb.append(eventId)
        params?.let {
            val json = JSONObject(params)
            val keyIter = json.keys()
            while (keyIter.hasNext()) {
                // Only key names are appended, in JSONObject iteration order, so values never
                // reach the digest.
                sb.append(",").append(keyIter.next())
            }
        }
        extendString?.let {
            sb.append(",")
            sb.append(extendString)
        }
        val str = sb.toString()
        return digest(str)
    }

    /**
     * --参数只包含hashCode
     */
    fun signEventWithHash(eventId: String, params: Any?): String {
        val sb = StringBuilder()
        sb.append(eventId)
        params?.let {
            sb.append(",")
            sb.append(params.hashCode())
        }
        val str = sb.toString()
        return digest(str)
    }

    fun signEventWithInts(eventId: String, params: String?, extendInts: IntArray?): String {
        val sb = StringBuilder()
        sb.append(eventId)
        params?.let {
            val json = JSONObject(params)
            val keyIter = json.keys()
            while (keyIter.hasNext()) {
                sb.append(",").append(keyIter.next())
            }
        }
        extendInts?.let {
            for (i in it) {
                sb.append(",")
                // Narrowing keeps the low 16 bits, so 70000 is appended as 4464.
                sb.append(i.toShort())
            }
        }
        val str = sb.toString()
        return digest(str)
    }

    fun signEventWithInt(eventId: String, params: String?, extendInt: Int): String {
        // This is the same as passing a one-element array: id "e", null params and 5 give the
        // digest of "e,5".
        return signEventWithInts(eventId, params, intArrayOf(extendInt))
    }
}
