/*
 * Adapts a MifareClassic tag tech to the NfcTech callback interface. Timeout and maximum
 * transceive length are handled synchronously, with throwables logged and reported as
 * SYSTEM_INTERNAL_ERROR, and raw commands go through the async helper.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.MifareClassic
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.async

internal class MifareClassicWrapper private constructor(
    override val tech: MifareClassic
) : BaseTechWrapper<MifareClassic>() {

    companion object {
        /**
         * Returns null when the tag has no MifareClassic support, since MifareClassic.get returns
         * null then.
         */
        fun fromTag(tag: Tag): MifareClassicWrapper? {
            return MifareClassic.get(tag)?.let { MifareClassicWrapper(it) }
        }
    }

    /**
     * The timeout value goes to the platform unchanged. A failure's message may be null and is
     * passed on as is.
     */
    override fun setTimeout(timeout: Int, callback: Callback<Unit>) {
        try {
            tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("MifareClassicWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getMaxTransceiveLength(callback: Callback<Int>) {
        try {
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("MifareClassicWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    /**
     * The byte array is handed to the tag as a raw command, and its result or error reaches the
     * callback from the async helper.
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
