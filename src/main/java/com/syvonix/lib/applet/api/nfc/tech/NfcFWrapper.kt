/*
 * Adapts an Android NfcF handle to the callback-style NfcTech interface, so each result arrives
 * through the caller's callback. Setting the timeout and reading the maximum transceive length run
 * synchronously inside try/catch. Any throwable is logged and reported as SYSTEM_INTERNAL_ERROR
 * with its message. The exchange itself runs through the async helper, which calls back on success
 * or failure.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.NfcF
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.async

internal class NfcFWrapper private constructor(override val tech: NfcF) : BaseTechWrapper<NfcF>() {

    companion object {

        /**
         * Returns null when the tag lacks NFC-F support; callers must handle that before using the
         * wrapper.
         */
        fun fromTag(tag: Tag): NfcFWrapper? {
            return NfcF.get(tag)?.let { NfcFWrapper(it) }
        }
    }

    override fun setTimeout(timeout: Int, callback: NfcTech.Callback<Unit>) {
        try {
            // Unlike the NfcB and NfcV wrappers, this one really applies the timeout to the tech.
            tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcFWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getMaxTransceiveLength(callback: NfcTech.Callback<Int>) {
        try {
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcFWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun transceive(bytes: ByteArray, callback: NfcTech.Callback<ByteArray>) {
        // An exchange failure is passed to the callback with its message and is not logged here.
        async { tech.transceive(bytes) }
            .onSuccess { callback.onSuccess(it) }
            .onError { callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, it.message) }
            .start()
    }

}
