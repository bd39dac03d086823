/*
 * Extension helpers for strings, character sequences and JSON used across the applet module. Most
 * accept a null receiver and map null or blank input to an empty string, false or null instead of
 * throwing. The path helpers cut a page path at the first '?' and add or strip '.html' and script
 * suffixes. replaceAppletNameKeepingTag swaps the built-in applet wording for the configured
 * applet text, read from a config source that depends on the current process.
 */
package com.syvonix.lib.applet.modules.ext

import com.google.gson.JsonSyntaxException
import android.text.TextUtils
import android.util.Patterns
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import java.net.URL
import java.util.regex.Pattern

/**
 * A null appletName returns the receiver unchanged, while an empty name deletes both words.
 */
internal fun String.replaceApplet(appletName: String?): String {
    return appletName?.let {
        replace("小程序", it).replace("mini-app", it)
    } ?: this
}

internal fun String.deleteAllWhiteSpaces(): String {
    val pattern = Pattern.compile("\\s")
    return pattern.matcher(this).replaceAll("")
}

/**
 * Returns the text after the last dot, or empty when there is no dot: "a/b.tar.gz" gives "gz".
 */
internal fun String.fileExtension(): String = this.substringAfterLast(".", "")

/**
 * Returns null when the last segment is blank, so "dir/" gives null and "dir/a.png" gives "a.png".
 */
internal fun String.fileName(): String? {
    return this.substringAfterLast("/").takeIf {
        it.isNotBlank()
    }
}

internal fun String?.nullToEmpty(): String {
    return this ?: ""
}

internal fun CharSequence?.isNotEmpty(): Boolean {
    return !TextUtils.isEmpty(this)
}

/**
 * The prefix match ignores case, so "HTTPS%3a%2f%2fhost" also counts as encoded.
 */
internal fun String?.isHttpEncodedUrl(): Boolean {
    return this?.let { it.startsWith("https%3A%2F%2F", true) || it.startsWith("http%3A%2F%2F", true) } ?: false
}

internal fun String?.isWebSocketUrl(): Boolean {
    return this?.let { it.startsWith("ws:") || it.startsWith("wss:") } ?: false
}

internal fun String?.isValidWebUrl(): Boolean {
    // Both the Android web URL pattern and java.net.URL must accept the string. A scheme-less
    // "example.com" matches the pattern, but URL throws because it has no protocol, so the result
    // is false.
    if (this == null || !Patterns.WEB_URL.matcher(this).matches()) {
        return false
    }

    return try {
        URL(this)
        true
    } catch (e: Exception) {
        false
    }
}

internal fun String?.getPathWithoutHtml(): String {
    if (this.isNullOrBlank()) {
        return ""
    }
    // The query is dropped before the suffix is removed, so "pages/a.html?x=1" gives "pages/a" and
    // "?x=1" gives "".
    val path = substringBefore("?").removeSuffix(".html")
    return if (path.isBlank()) "" else path
}

internal fun String?.removeHtmlSuffix(): String {
    if (this.isNullOrBlank()) {
        return ""
    }

    // Unlike getPathWithoutHtml, this keeps the query and removes every ".html" occurrence
    // anywhere in the string.
    return replace(".html", "")
}

internal fun String?.getPathWithoutQuery(): String {
    if (this.isNullOrBlank()) {
        return ""
    }
    val path = substringBefore("?")
    return path
}

internal fun String?.getQueryString(): String {
    if (this.isNullOrBlank()) {
        return ""
    }
    val queryIndex = this.indexOf("?")
    val query = "";
    // Gives everything after the first '?', so "a?b=1" gives "b=1". The result is empty when there
    // is no '?' or the '?' is the last character.
    if (queryIndex != -1 && queryIndex != this.length - 1) {
        val query = this.substring(queryIndex + 1, this.length)
        return query
    }
    return query
}

internal fun String?.stripResourceSuffix(): String {
    if (this.isNullOrBlank()) {
        return ""
    }
    var path: String = this
    // Each check tests the whole original string, so at most one suffix is stripped. "a.html?x"
    // ends with neither suffix and is returned unchanged, query included.
    if (endsWith(".html")) {
        path = substringBefore("?").removeSuffix(".html")
    }
    if (endsWith(".webview.js")) {
        path = substringBefore("?").removeSuffix(".webview.js")
    }
    if (endsWith(".appservice.js")) {
        path = substringBefore("?").removeSuffix(".appservice.js")
    }
    return if (path.isBlank()) "" else path
}

internal fun String?.addHtmlSuffix(): String {
    if (this.isNullOrBlank()) {
        return ""
    }

    val path = substringBefore("?")
    if (path.isBlank()) {
        return ""
    }
    // Appends ".html" only when it is missing: "a?x" gives "a.html" and "a.html" stays as it is.
    return if (!path.endsWith(".html")) "${path}.html" else path
}

internal fun String.parseQuery(): Map<String, String> {
    return split("&").mapNotNull {
        // Pieces that do not split into exactly two parts are dropped, so "a=1&b&c=x=y" gives
        // {a=1}. A later duplicate key overwrites an earlier one, and no URL decoding is done.
        val kv = it.split("=")
        if (kv.size == 2) kv[0] to kv[1] else null
    }.toMap()
}

/**
 * Null and "" both yield defaultValue, while a blank "  " is kept.
 */
internal infix fun String?.orDefault(defaultValue: String): String {
    return if (this.isNullOrEmpty()) {
        defaultValue
    } else {
        this
    }
}

internal fun CharSequence?.isFinFileUrl(): Boolean {
    this ?: return false
    return startsWith("finfile://")
}

internal fun String?.orElseGet(defaultValueProvider: (String?) -> String): String {
    return if (this.isNullOrEmpty()) {
        // The provider runs only for null or empty input and receives that same value.
        defaultValueProvider(this)
    } else {
        this
    }
}

internal fun CharSequence.isDigitsOnly(): Boolean {
    // Grammar: <digit>+
    if (isEmpty()) {
        return false
    }
    // Char.isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
    return none { value -> !value.isDigit() }
}

internal fun String?.replaceAppletNameKeepingTag(tag: String? = null): String {
    this ?: return ""
    // The applet process reads FinAppEnv's config; other processes read FinAppClient's, which may
    // be null and then leaves the text unchanged.
    val appletName = if (FinAppEnv.isAppletProcess()) {
        FinAppEnv.finAppConfig.appletText
    } else {
        FinAppClient.finAppConfig?.appletText
    }
    return if ((contains("小程序") || contains("mini-app")) && !appletName.isNullOrBlank()) {
        // The tag is masked so that its own text is not replaced
        val atName = if (!tag.isNullOrEmpty()) this.replace(tag, "!@#") else this
        val replaced = atName.let { rep ->
            rep.replace("小程序", appletName).replace("mini-app", appletName)
        }
        if (tag.isNullOrEmpty()) replaced else replaced.replace("!@#", tag)
    } else {
        this ?: ""
    }
}

internal fun <T> String?.fromJson(classOfT: Class<T>): T? {
    // Only text wrapped in braces is parsed, so arrays and primitives return null. Only
    // JsonSyntaxException is caught and logged.
    if (this.isNullOrBlank()
        || !startsWith("{")
        || !endsWith("}")
    ) {
        return null
    }
    return try {
        gSon.fromJson(this, classOfT)
    } catch (exception: JsonSyntaxException) {
        FLog.e("JSON", "json2Object error: $exception")
        null
    }
}

internal fun String?.truncate(maxLength: Int): String? {
    return if (this == null || maxLength <= 0) {
        this
    } else {
        // Keeps at most maxLength characters, so "abcdef".truncate(3) gives "abc". A null receiver
        // or a maxLength of 0 or less returns the receiver as it is.
        this.substring(0, if (this.length <= maxLength) this.length else maxLength)
    }
}
