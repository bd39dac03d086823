/*
 * Wraps an Ndef tech so the tag can be written with NDEF records. The raw-exchange operations are
 * rejected through the callback with FUNCTION_NOT_SUPPORT, without touching the tag.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback
import com.syvonix.lib.applet.modules.log.FLog

internal class NdefWrapper private constructor(
    private val ndef: Ndef
) : BaseTechWrapper<Ndef>() {

    companion object {
        fun fromTag(tag: Tag): NdefWrapper? {
            return Ndef.get(tag)?.let { NdefWrapper(it) }
        }
    }

    override fun setTimeout(timeout: Int, callback: Callback<Unit>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    override fun getMaxTransceiveLength(callback: Callback<Int>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    override val tech: Ndef get() {
        return ndef
    }

    override fun getIdentifier(callback: Callback<ByteArray>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    override fun transceive(bytes: ByteArray, callback: Callback<ByteArray>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    /**
     * Builds one message from the records and writes it on the caller's thread. An empty array
     * makes the NdefMessage constructor throw, which is caught like a write failure and reported
     * as SYSTEM_INTERNAL_ERROR. A null failure message is passed on as an empty string.
     */
    override fun writeNdef(records: Array<NdefRecord>, callback: Callback<Unit>) {
        try {
            val message = NdefMessage(records)
            ndef.writeNdefMessage(message)
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NdefWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message.orEmpty())
        }
    }

}
