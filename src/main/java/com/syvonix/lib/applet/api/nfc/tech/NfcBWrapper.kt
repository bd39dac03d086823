/*
 * Adapts an Android NfcB handle to the callback-style NfcTech interface. Only the maximum
 * transceive length is read directly from the tech, and any throwable becomes
 * SYSTEM_INTERNAL_ERROR. The data exchange goes through the async helper, and the timeout call
 * does nothing with the tech.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.NfcB
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.async

internal class NfcBWrapper private constructor(override val tech: NfcB) : BaseTechWrapper<NfcB>() {

    companion object {

        /**
         * Returns null when the tag lacks NFC-B support.
         */
        fun fromTag(tag: Tag): NfcBWrapper? {
            return NfcB.get(tag)?.let { NfcBWrapper(it) }
        }
    }

    override fun setTimeout(timeout: Int, callback: NfcTech.Callback<Unit>) {
        // The requested timeout is ignored and success is reported at once, so callers get no
        // error even though nothing changes.
        callback.onSuccess(Unit)
    }

    override fun getMaxTransceiveLength(callback: NfcTech.Callback<Int>) {
        try {
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcBWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun transceive(bytes: ByteArray, callback: NfcTech.Callback<ByteArray>) {
        // Exchange failures reach the callback without being logged here.
        async { tech.transceive(bytes) }
            .onSuccess { callback.onSuccess(it) }
            .onError { callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, it.message) }
            .start()
    }

}
