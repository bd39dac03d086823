/*
 * Adapts an IsoDep tag tech to the NfcTech callback interface, reporting each result through the
 * callback. Timeout, maximum transceive length and historical bytes are set or read directly, and
 * any throwable is logged and becomes SYSTEM_INTERNAL_ERROR. Transceive goes through the async
 * helper.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.IsoDep
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.async

internal class IsoDepWrapper private constructor(
    override val tech: IsoDep
) : BaseTechWrapper<IsoDep>() {

    companion object {
        /**
         * Returns null when IsoDep.get finds no IsoDep support on the tag, so callers must check
         * before use.
         */
        fun fromTag(tag: Tag): IsoDepWrapper? {
            return IsoDep.get(tag)?.let { IsoDepWrapper(it) }
        }
    }

    override fun setTimeout(timeout: Int, callback: Callback<Unit>) {
        try {
            tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("IsoDepWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getMaxTransceiveLength(callback: Callback<Int>) {
        try {
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("IsoDepWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    /**
     * Reports the tag's historical bytes as the identifier, not the tag id.
     */
    override fun getIdentifier(callback: Callback<ByteArray>) {
        try {
            val array = tech.historicalBytes
            callback.onSuccess(array)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("IsoDepWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    /**
     * Errors from the async exchange are passed on with the throwable's message but, unlike the
     * other methods here, are not logged.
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
