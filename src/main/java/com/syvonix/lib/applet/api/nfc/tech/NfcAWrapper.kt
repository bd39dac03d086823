/*
 * Adapts an Android NfcA handle to the callback-style NfcTech interface, reporting each outcome
 * through the caller's callback instead of by return value or thrown exception. Timeout changes
 * and reads of SAK, ATQA and the maximum transceive length run on the calling thread inside
 * try/catch. Any throwable is printed, logged through FLog and turned into SYSTEM_INTERNAL_ERROR
 * with the exception's message. Only transceive goes through the async helper, so its callback
 * fires from that helper's success or error handler.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.NfcA
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.async

internal class NfcAWrapper private constructor(override val tech: NfcA) : BaseTechWrapper<NfcA>() {

    companion object {

        /**
         * Returns null when the tag does not support NFC-A, so callers must check before use; with
         * the constructor private, this is the only way to build a wrapper.
         */
        fun fromTag(tag: Tag): NfcAWrapper? {
            return NfcA.get(tag)?.let { NfcAWrapper(it) }
        }
    }

    override fun setTimeout(timeout: Int, callback: NfcTech.Callback<Unit>) {
        try {
            // If setting the timeout throws, onSuccess is skipped and the failure goes to onFail.
            tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcAWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getMaxTransceiveLength(callback: NfcTech.Callback<Int>) {
        try {
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcAWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getSak(callback: NfcTech.Callback<Short>) {
        try {
            callback.onSuccess(tech.sak)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcAWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getAtqa(callback: NfcTech.Callback<ByteArray>) {
        try {
            // The ATQA bytes are passed on exactly as the platform returns them, with no copy or
            // reformatting.
            val atqa: ByteArray = tech.atqa
            callback.onSuccess(atqa)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcAWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun transceive(bytes: ByteArray, callback: NfcTech.Callback<ByteArray>) {
        // Unlike the synchronous getters, an exchange failure is logged through FLog but not
        // printed as a stack trace.
        async { tech.transceive(bytes) }
            .onSuccess { callback.onSuccess(it) }
            .onError { FLog.w("NfcAWrapper", null, it); callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, it.message) }
            .start()
    }

}
