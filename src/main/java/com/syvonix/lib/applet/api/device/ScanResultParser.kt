package com.syvonix.lib.applet.api.device

import android.graphics.RectF
import android.util.Base64
import org.json.JSONObject

/** Turns a decoded code into the scan result a page gets. */
object ScanResultParser {

    /**
     * result is the text; rawData is the base64 of [rawBytes], or of the UTF-8 text without them;
     * scanArea is the code's position in the frame when [rect] is given.
     */
    fun parse(text: String, scanType: String, rawBytes: ByteArray?, rect: RectF?): JSONObject {
        val json = JSONObject()
            .put("result", text)
            .put("scanType", scanType)
            .put("charSet", "utf-8")
            .put("rawData", Base64.encodeToString(rawBytes ?: text.toByteArray(), Base64.NO_WRAP))
        rect?.let {
            json.put("scanArea", JSONObject().put("x", it.left).put("y", it.top).put("width", it.width()).put("height", it.height()))
        }
        return json
    }
}
