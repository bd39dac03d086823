/*
 * Describes one embedded component, parsed from a JSON string together with the app info and page
 * path the caller passes in. Missing strings become empty, a missing "data" becomes an empty
 * object, and a missing "style" object gives zero sizes. Any parse failure is logged and returns
 * null.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

import androidx.annotation.Keep

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

@Keep
data class XComponentParams(
    val style: XStyle,
    val xComponentId: String,
    val tag: String,
    val id: String,
    val data: JSONObject,
    val appInfo: FinAppInfo,
    val pagePath: String
) {
    companion object {
        fun fromJson(json: String, appInfo: FinAppInfo, pagePath: String): XComponentParams? {
            return try {
                val jsonObject = JSONObject(json)
                val xComponentId: String = jsonObject.optString("xComponentId")
                val tag: String = jsonObject.optString("tag")
                val id: String = jsonObject.optString("id")
                val data: JSONObject = jsonObject.optJSONObject("data") ?: JSONObject()
                val styleObject = jsonObject.optJSONObject("style")
                // With "style" present but "width" absent, `optDouble` returns NaN rather than
                // null, so the zero default does not apply.
                val width = styleObject?.optDouble("width")?.toFloat() ?: 0f
                val height = styleObject?.optDouble("height")?.toFloat() ?: 0f
                val style = XStyle(width, height)
                XComponentParams(style, xComponentId, tag, id, data, appInfo, pagePath)
            } catch (e: Exception) {
                FLog.e("fromJson", "json exception", e)
                null
            }
        }
    }

    override fun toString(): String {
        return "XComponentParams(style=$style, xComponentId=$xComponentId, tag=$tag, id=$id, data=$data, appInfo=$appInfo, pagePath=$pagePath)"
    }
}
