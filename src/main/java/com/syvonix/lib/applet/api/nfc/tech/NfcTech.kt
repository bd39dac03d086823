/*
 * Defines the contract that every tag-technology wrapper follows: each operation takes a Callback
 * and reports either a result or an NfcErrorCode. Default methods cover connect, close and the
 * tech-name lookup for any wrapped TagTechnology. Optional features (NDEF writing, ATQA, SAK and
 * identifier) fail with FUNCTION_NOT_SUPPORT unless a wrapper overrides them. Callers are expected
 * to connect before exchanging data and to close afterwards.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.NdefRecord
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog

internal interface NfcTech<T : TagTechnology> {

    companion object {

        // Maps TagTechnology class names to their display names.
        val TECH_NAMES: Map<String, String> = mapOf(
            IsoDep::class.java.name to "ISO-DEP",
            MifareClassic::class.java.name to "MIFARE Classic",
            MifareUltralight::class.java.name to "MIFARE Ultralight",
            Ndef::class.java.name to "NDEF",
            NfcA::class.java.name to "NFC-A",
            NfcB::class.java.name to "NFC-B",
            NfcF::class.java.name to "NFC-F",
            NfcV::class.java.name to "NFC-V"
        )
    }

    /**
     * The platform handle that all default methods act on; each wrapper supplies its own concrete
     * type.
     */
    val tech: T

    /**
     * Looks the name up by the handle's runtime class, so an NfcA handle yields "NFC-A", while a
     * class missing from TECH_NAMES throws instead of returning a fallback.
     */
    fun getTechName(): String {
        return TECH_NAMES[tech.javaClass.name]
            ?: throw IllegalArgumentException("Unknown NFC tech(${tech.javaClass.name})")
    }

    fun setTimeout(timeout: Int, callback: Callback<Unit>)

    /**
     * A failure while closing is reported as SYSTEM_INTERNAL_ERROR instead of being rethrown.
     */
    fun close(callback: Callback<Unit>) {
        try {
            tech.close()
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcTechWrapper", t.message)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    fun transceive(bytes: ByteArray, callback: Callback<ByteArray>)

    /**
     * Returns FUNCTION_NOT_SUPPORT with the default empty message, as the ATQA, SAK and identifier
     * defaults below also do.
     */
    fun writeNdef(records: Array<NdefRecord>, callback: Callback<Unit>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    fun getMaxTransceiveLength(callback: Callback<Int>)

    /**
     * Has no default body, so connect depends on each implementation's answer to tell a first
     * connect from a repeated one.
     */
    fun isConnected(): Boolean

    fun getAtqa(callback: Callback<ByteArray>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    fun connect(callback: Callback<Unit>) {
        try {
            // A second connect call is rejected with TECH_ALREADY_CONNECTED, and the handle's
            // connect is never called twice.
            if (this.isConnected()) {
                callback.onFail(NfcErrorCode.TECH_ALREADY_CONNECTED)
                return
            }
            tech.connect()
            callback.onSuccess(Unit)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            FLog.w("NfcTechWrapper", throwable.message)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, throwable.message)
        }
    }

    fun getSak(callback: Callback<Short>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    fun getIdentifier(callback: Callback<ByteArray>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    /**
     * Each operation in these files calls one of these methods to report its outcome; transceive
     * calls it from the async helper rather than before returning.
     */
    interface Callback<T> {

        fun onSuccess(result: T)

        /**
         * When a caller omits errMsg it is an empty string, but it can be null when a throwable
         * carries no message.
         */
        fun onFail(
            code: NfcErrorCode,
            errMsg: String? = ""
        )
    }
}
