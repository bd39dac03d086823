package com.syvonix.lib.applet.utils

import android.graphics.Color

object ColorUtil {

    /**
     * Parses a CSS-style color: "#RGB", "#RRGGBB" or "#RRGGBBAA" (alpha last), or a name Android
     * knows. Anything unparsable gives transparent.
     */
    fun parseColor(color: String?): Int {
        val text = color?.trim().orEmpty()
        return try {
            when {
                text.startsWith("#") && text.length == 4 ->
                    Color.parseColor("#" + text.substring(1).map { "$it$it" }.joinToString(""))
                text.startsWith("#") && text.length == 9 ->
                    Color.parseColor("#" + text.substring(7) + text.substring(1, 7))
                else -> Color.parseColor(text)
            }
        } catch (e: Exception) {
            Color.TRANSPARENT
        }
    }

    /**
     * Light when the color's perceived brightness is above the middle.
     */
    fun isLightColor(color: Int): Boolean {
        val brightness = Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114
        return brightness >= 128
    }
}
