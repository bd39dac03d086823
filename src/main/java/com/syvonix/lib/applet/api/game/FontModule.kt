/*
 * Handles two synchronous game calls: loading a font file from the app's sources through
 * GameManager, and measuring a font's line height with an Android Paint. Each handler reads its
 * arguments from the JSON data and answers with an ok result holding a data value, or with a
 * failure message.
 */
package com.syvonix.lib.applet.api.game

import android.graphics.Paint
import android.graphics.Typeface
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.api.ApiEntry
import com.syvonix.lib.applet.interfaces.api.ApiHandler
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.appid.AppIdUtils
import com.syvonix.lib.applet.utils.FileUtils
import org.json.JSONObject

internal class FontModule(private val host: Host) : BaseGameModule(host.activity as FinAppHomeActivity) {
    private val handlers = mapOf<String, ApiEntry>(
            "loadFontSync" to createFontLoadHandler(),
            "getTextLineHeight" to createLineHeightHandler()
    )

    override val supportedActions: Map<String, ApiEntry>
        get() = handlers

    private fun createLineHeightHandler(): TextLineHeightHandler = TextLineHeightHandler()

    private fun createFontLoadHandler(): ApiHandler = object : ApiHandler() {
        override fun handleSync(event: String, data: JSONObject): String {
            val path = if (data.has("path")) data.optString("path") else null
            if (path != null) {
                // The path is first resolved as a pending source file; for a local app id it is
                // resolved through FileUtils instead, so only that second result is checked and
                // loaded.
                var file = host.appConfig.getMiniAppSourcePendingFile(activity, path)
                if (AppIdUtils.isLocalApp(host.appId)) {
                    file = FileUtils.getSourceFile(host, path)
                }
                if (file.exists()) {
                    // the loaded font's family name is returned to the caller
                    val content = gameManager.loadFont(file)
                    return apiOk(event).put("data", content).toString()
                }
                return apiFailString(event, "Font file not exists")
            }
            return apiFailString(event, "path not found")
        }
    }

    internal class TextLineHeightHandler : ApiHandler() {
        /**
         * One Paint is kept for each handler instance and reused across calls, so the reset below
         * clears the previous call's typeface and size.
         */
        private val paint = Paint()
        override fun handleSync(event: String, data: JSONObject): String {
            val fontStyle = data.optString("fontStyle", "normal")
            val fontWeight = data.optString("fontWeight", "normal")
            val fontSize = data.optDouble("fontSize", 16.0)
            val fontFamily = data.optString("fontFamily")
            val text = data.optString("text")
            paint.reset()
            // Flags are ORed, so italic together with bold gives BOLD_ITALIC; any other value,
            // such as "700" or "oblique", leaves that part normal.
            var style = Typeface.NORMAL
            if (fontStyle == "italic") {
                style = style.or(Typeface.ITALIC)
            }
            if (fontWeight == "bold") {
                style = style.or(Typeface.BOLD)
            }
            paint.typeface = Typeface.create(fontFamily, style)
            paint.measureText(text)
            paint.textSize = fontSize.toFloat()
            // The height is bottom minus top of the integer font metrics at the requested size,
            // which defaults to 16, and it is sent back as a string.
            return apiOk(event).put("data", (paint.fontMetricsInt.bottom - paint.fontMetricsInt.top).toString()).toString()
        }
    }
}
