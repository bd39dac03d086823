/*
 * Converts Android NFC objects into org.json structures for the applet API. Every byte array is
 * encoded as single-line Base64 so it fits in a JSON string, and a tag's tech class names are
 * mapped to the short names in NfcTech.TECH_NAMES.
 */
package com.syvonix.lib.applet.api.nfc.json

import android.nfc.NdefMessage
import android.nfc.tech.Ndef
import android.nfc.Tag
import android.util.Base64
import com.syvonix.lib.applet.api.nfc.tech.NfcTech
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds one object per record, in record order. tnf stays a plain integer, and a 3-byte payload
 * becomes 4 Base64 characters.
 */
internal fun NdefMessage.toJSONArray(): JSONArray {
    val jsonArray = JSONArray()
    for (record in records) {
        val jsonObject = JSONObject().apply {
            put("id", Base64.encodeToString(record.id, Base64.NO_WRAP))
            put("type", Base64.encodeToString(record.type, Base64.NO_WRAP))
            put("payload", Base64.encodeToString(record.payload, Base64.NO_WRAP))
            put("tnf", record.tnf)
        }
        jsonArray.put(jsonObject)
    }
    return jsonArray
}

/**
 * The returned order follows techList.
 */
internal fun Tag.techNames(): Array<String> {
    // Keeps only the techs that have a non-empty mapped name
    return techList.mapNotNull {
        NfcTech.TECH_NAMES[it]?.takeIf { name ->
            name.isNotEmpty()
        }
    }.toTypedArray()
}

internal fun Tag.toJSONObject(): JSONObject {
    val techArray = JSONArray().also { array ->
        techNames().forEach { array.put(it) }
    }
    return JSONObject().apply {
        put("id", Base64.encodeToString(id, Base64.NO_WRAP))
        put("techs", techArray)
    }
}

/**
 * techList holds fully qualified class names, so this matches the Ndef class name exactly.
 */
internal fun Tag.hasNdefTech(): Boolean {
    return Ndef::class.java.name in techList
}
