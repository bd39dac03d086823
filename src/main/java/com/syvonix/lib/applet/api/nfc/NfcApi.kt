/*
 * startNFCDiscovery turns on reader mode for NFC-A, B, F and V. Each tag found replaces the
 * current one, closes the previous tag's wrappers, and is announced to the service. Every other
 * event goes through invokeTech, which needs a discovered tag, a known technology name and, for
 * most events, a connected wrapper. Wrappers are made lazily per name and cached until the next
 * tag or release. reply turns each wrapper result into the OK result plus fields for that event,
 * or into the failure's code.
 */
package com.syvonix.lib.applet.api.nfc

import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.nfc.json.hasNdefTech
import com.syvonix.lib.applet.api.nfc.json.toJSONArray
import com.syvonix.lib.applet.api.nfc.json.toJSONObject
import com.syvonix.lib.applet.api.nfc.tech.IsoDepWrapper
import com.syvonix.lib.applet.api.nfc.tech.MifareClassicWrapper
import com.syvonix.lib.applet.api.nfc.tech.MifareUltralightWrapper
import com.syvonix.lib.applet.api.nfc.tech.NdefWrapper
import com.syvonix.lib.applet.api.nfc.tech.NfcAWrapper
import com.syvonix.lib.applet.api.nfc.tech.NfcBWrapper
import com.syvonix.lib.applet.api.nfc.tech.NfcFWrapper
import com.syvonix.lib.applet.api.nfc.tech.NfcTech
import com.syvonix.lib.applet.api.nfc.tech.NfcVWrapper
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * The NFC adapter API: tag discovery in reader mode, reported to the script as onNFCDiscovered
 * ({id, techs[, messages]}), and the operations on the discovered tag's technologies. A technology
 * is named by its display name in NfcTech.TECH_NAMES ("NFC-A", "ISO-DEP"...); byte data is
 * Base64. Every failure answers with its NfcErrorCode.
 */
class NfcApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * Whether this API enabled reader mode. It blocks a repeated start or stop and decides whether
     * onDestroy must release.
     */
    private var discovering = false

    /**
     * The last tag found, kept until the next discovery or until release.
     */
    private var tag: Tag? = null

    /** The wrappers made for the discovered tag, by technology name. */
    private val techs = HashMap<String, NfcTech<*>>()

    override fun apis(): Array<String> {
        return arrayOf(
            START_DISCOVERY, STOP_DISCOVERY, "connectNFCTech", "closeNFCTech", "isNFCTechConnected",
            "setNFCTechTimeout", "getNFCTechMaxTransceiveLength", "transceiveNFCTech", "getNFCTechAtqa",
            "getNFCTechSak", "getNFCTechHistoricalBytes", "writeNFCNdefMessage"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "event: $event")
        when (event) {
            START_DISCOVERY -> startDiscovery(event, callback)
            STOP_DISCOVERY -> stopDiscovery(event, callback)
            else -> invokeTech(event, param, callback)
        }
    }

    private fun startDiscovery(event: String, callback: ICallback) {
        val adapter = NfcAdapter.getDefaultAdapter(host.activity)
        when {
            // The checks run in order: no adapter, adapter off, then discovery already on. Each
            // has its own error code.
            adapter == null -> fail(NfcErrorCode.NOT_SUPPORTED, event, callback)
            !adapter.isEnabled -> fail(NfcErrorCode.IS_OFF, event, callback)
            discovering -> fail(NfcErrorCode.DISCOVERY_ALREADY_STARTED, event, callback)
            else -> {
                adapter.enableReaderMode(
                    host.activity, { t -> host.activity.runOnUiThread { onTagDiscovered(t) } }, READER_FLAGS, null
                )
                discovering = true
                callback.onSuccess(NfcErrorCode.OK.buildResult(context, event))
            }
        }
    }

    private fun stopDiscovery(event: String, callback: ICallback) {
        if (!discovering) {
            fail(NfcErrorCode.DISCOVERY_NOT_STARTED, event, callback)
            return
        }
        release()
        callback.onSuccess(NfcErrorCode.OK.buildResult(context, event))
    }

    /** Runs on the main thread. The NDEF message read here is the one cached at discovery. */
    private fun onTagDiscovered(tag: Tag) {
        // Connected wrappers of the previous tag are closed and the cache is emptied, so the new
        // tag gets fresh wrappers.
        closeTechs()
        this.tag = tag
        val result = tag.toJSONObject()
        if (tag.hasNdefTech()) {
            // Only the message cached when the tag was found is read, so nothing is sent to the
            // tag here.
            Ndef.get(tag)?.cachedNdefMessage?.let { result.put("messages", it.toJSONArray()) }
        }
        host.sendToServiceJSBridge("onNFCDiscovered", result.toString())
    }

    private fun invokeTech(event: String, param: JSONObject, callback: ICallback) {
        // The checks run in order: no tag, an unknown tech name, a technology the tag lacks, then
        // a wrapper that is not connected.
        val tag = this.tag ?: return fail(NfcErrorCode.TAG_NOT_DISCOVERED, event, callback)
        val name = param.optString("tech")
        if (name !in NfcTech.TECH_NAMES.values) {
            fail(NfcErrorCode.INVALID_TECH, event, callback)
            return
        }
        // A wrapper is made once per name and then reused. When createTech gives null nothing is
        // cached, so the next call tries again.
        val tech = techs[name] ?: createTech(tag, name)?.also { techs[name] = it }
            ?: return fail(NfcErrorCode.UNAVAILABLE_TECH, event, callback)
        // connectNFCTech and isNFCTechConnected are the only events allowed on an unconnected
        // wrapper.
        if (event != "connectNFCTech" && event != "isNFCTechConnected" && !tech.isConnected()) {
            fail(NfcErrorCode.TECH_NOT_CONNECTED, event, callback)
            return
        }
        when (event) {
            "connectNFCTech" -> tech.connect(reply(event, callback))
            "closeNFCTech" -> tech.close(reply(event, callback))
            "isNFCTechConnected" -> callback.onSuccess(
                NfcErrorCode.OK.buildResult(context, event).put("isConnected", tech.isConnected())
            )
            "setNFCTechTimeout" -> tech.setTimeout(param.optInt("timeout"), reply(event, callback))
            "getNFCTechMaxTransceiveLength" -> tech.getMaxTransceiveLength(reply(event, callback) { json, length ->
                json.put("length", length)
            })
            "transceiveNFCTech" -> {
                // Invalid Base64 in data fails as an invalid parameter before the wrapper is
                // called.
                val bytes = decode(param.optString("data"))
                    ?: return fail(NfcErrorCode.INVALID_PARAMETER, event, callback)
                tech.transceive(bytes, reply(event, callback) { json, data -> json.put("data", encode(data)) })
            }
            "getNFCTechAtqa" -> tech.getAtqa(reply(event, callback) { json, atqa -> json.put("atqa", encode(atqa)) })
            "getNFCTechSak" -> tech.getSak(reply(event, callback) { json, sak -> json.put("sak", sak.toInt()) })
            "getNFCTechHistoricalBytes" -> tech.getIdentifier(reply(event, callback) { json, bytes ->
                json.put("histBytes", encode(bytes))
            })
            "writeNFCNdefMessage" -> {
                val array = param.optJSONArray("records")
                if (array == null || array.length() == 0) {
                    fail(NfcErrorCode.INVALID_PARAMETER, event, callback)
                    return
                }
                val records = try {
                    // Each tnf is narrowed to a short, and type, id and payload are decoded from
                    // Base64. Any decoding error, or a record that NdefRecord rejects, fails the
                    // whole write.
                    Array(array.length()) {
                        val record = array.getJSONObject(it)
                        NdefRecord(
                            record.optInt("tnf").toShort(), Base64.decode(record.optString("type"), Base64.NO_WRAP),
                            Base64.decode(record.optString("id"), Base64.NO_WRAP),
                            Base64.decode(record.optString("payload"), Base64.NO_WRAP)
                        )
                    }
                } catch (e: Exception) {
                    FLog.w(TAG, null, e)
                    fail(NfcErrorCode.PARSE_NDEF_MSG_FAILED, event, callback)
                    return
                }
                tech.writeNdef(records, reply(event, callback))
            }
        }
    }

    /**
     * Maps a display name to its wrapper; any other name that passed the TECH_NAMES check goes to
     * NfcVWrapper.
     */
    private fun createTech(tag: Tag, name: String): NfcTech<*>? = when (name) {
        "ISO-DEP" -> IsoDepWrapper.fromTag(tag)
        "MIFARE Classic" -> MifareClassicWrapper.fromTag(tag)
        "MIFARE Ultralight" -> MifareUltralightWrapper.fromTag(tag)
        "NDEF" -> NdefWrapper.fromTag(tag)
        "NFC-A" -> NfcAWrapper.fromTag(tag)
        "NFC-B" -> NfcBWrapper.fromTag(tag)
        "NFC-F" -> NfcFWrapper.fromTag(tag)
        else -> NfcVWrapper.fromTag(tag)
    }

    /**
     * Adapts a wrapper callback to the script callback. put adds the result's fields to the OK
     * result, and the default adds none, as for connect or close.
     */
    private fun <T> reply(
        event: String,
        callback: ICallback,
        put: (JSONObject, T) -> Unit = { _, _ -> }
    ) = object : NfcTech.Callback<T> {
        override fun onSuccess(result: T) {
            callback.onSuccess(NfcErrorCode.OK.buildResult(context, event).also { put(it, result) })
        }

        // The wrapper's message is only logged; the script receives just the result built from the
        // error code.
        override fun onFail(code: NfcErrorCode, errMsg: String?) {
            FLog.d(TAG, "$event failed: $errMsg")
            fail(code, event, callback)
        }
    }

    private fun fail(code: NfcErrorCode, event: String, callback: ICallback) {
        callback.onFail(code.buildResult(context, event))
    }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(text: String): ByteArray? = try {
        Base64.decode(text, Base64.NO_WRAP)
    } catch (e: IllegalArgumentException) {
        null
    }

    private fun closeTechs() {
        // The results of these closes are ignored, and the cache is cleared whether or not they
        // succeed.
        techs.values.filter { it.isConnected() }.forEach {
            it.close(object : NfcTech.Callback<Unit> {
                override fun onSuccess(result: Unit) {}

                override fun onFail(code: NfcErrorCode, errMsg: String?) {}
            })
        }
        techs.clear()
    }

    /**
     * Turns discovery fully off: reader mode is disabled, wrappers are closed and the tag is
     * forgotten, so tech calls fail with TAG_NOT_DISCOVERED until a new discovery.
     */
    private fun release() {
        NfcAdapter.getDefaultAdapter(host.activity)?.disableReaderMode(host.activity)
        discovering = false
        closeTechs()
        tag = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases only while discovery is on, since stopNFCDiscovery has already released
        // otherwise.
        if (discovering) {
            release()
        }
    }

    companion object {
        private const val TAG = "NfcApi"
        private const val START_DISCOVERY = "startNFCDiscovery"
        private const val STOP_DISCOVERY = "stopNFCDiscovery"
        private const val READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V
    }
}
