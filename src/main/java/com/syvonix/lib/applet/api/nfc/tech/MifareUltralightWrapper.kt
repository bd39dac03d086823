/*
 * Adapts a MifareUltralight tag tech to the NfcTech callback interface in the same way as the
 * other tech wrappers. Setter and getter calls run directly and turn any throwable into a logged
 * SYSTEM_INTERNAL_ERROR, while transceive is wrapped in the async helper.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.MifareUltralight
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.async

internal class MifareUltralightWrapper private constructor(
    override val tech: MifareUltralight
) : BaseTechWrapper<MifareUltralight>() {

    companion object {
        /**
         * Returns null for tags without MifareUltralight support, so no wrapper exists for them.
         */
        fun fromTag(tag: Tag): MifareUltralightWrapper? {
            return MifareUltralight.get(tag)?.let { MifareUltralightWrapper(it) }
        }
    }

    override fun setTimeout(timeout: Int, callback: Callback<Unit>) {
        try {
            tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("MifareUltralightWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    /**
     * The length is read from the platform on each call rather than cached.
     */
    override fun getMaxTransceiveLength(callback: Callback<Int>) {
        try {
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("MifareUltralightWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    /**
     * Unlike setTimeout, failures here are reported without logging, using the error's message.
     */
    override fun transceive(bytes: ByteArray, callback: Callback<ByteArray>) {
        async {
            tech.transceive(bytes)
        }.onSuccess {
            callback.onSuccess(it)
        }.onError {
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, it.message)
        }.execute()
    }

}
