package com.syvonix.lib.applet.modules.ext

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal fun Context.getLocalResString(resId: Int, vararg formatArgs: Any?): String {
    return if (formatArgs.isEmpty()) getString(resId) else getString(resId, *formatArgs)
}

/**
 * Fills the first %s of the text with arg; a text without it is returned as it is.
 */
internal fun String.toStringFormatStrArg(arg: String?): String {
    return if (contains("%s")) replaceFirst("%s", arg.nullToEmpty()) else this
}

internal fun Boolean?.isTrue(): Boolean = this == true

internal fun Int?.orZero(): Int = this ?: 0

internal fun Long?.orZero(): Long = this ?: 0L

internal fun Float?.orZero(): Float = this ?: 0f

internal fun Double?.orZero(): Double = this ?: 0.0

/**
 * Null and NaN give the default.
 */
internal fun Number?.toNumber(default: Number = 0): Number {
    return if (this == null || toDouble().isNaN()) default else this
}

internal fun JSONObject?.isNullOrEmpty(): Boolean = this == null || length() == 0

/**
 * A text that is not a JSON array gives an empty array.
 */
internal fun String?.toJsonArray(): JSONArray {
    return try {
        JSONArray(this)
    } catch (e: Exception) {
        JSONArray()
    }
}

/**
 * Items that are not of type T are left out; a null array gives an empty list.
 */
internal inline fun <reified T> JSONArray?.toList(): List<T> {
    this ?: return emptyList()
    val list = ArrayList<T>(length())
    for (i in 0 until length()) {
        val item = opt(i)
        if (item is T) list.add(item)
    }
    return list
}

/**
 * Each observer is called on a copy, so an observer may remove itself while it runs.
 */
internal fun <T> Collection<T>.dispatch(action: (T) -> Unit) {
    toList().forEach(action)
}
