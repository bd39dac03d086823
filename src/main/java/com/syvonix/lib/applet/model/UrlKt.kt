@file:JvmName("UrlKt")

package com.syvonix.lib.applet.model

import java.net.URLEncoder

private const val URL_RESERVED = ":/?#[]@!$&'()*+,;=%~"

/**
 * Percent-encodes the characters a URL may not hold as they are (spaces, non-ASCII...), leaving
 * reserved characters and existing escapes alone.
 */
fun String.encodeUrl(): String {
    val sb = StringBuilder()
    for (c in this) {
        if (c in URL_RESERVED || c.isLetterOrDigit() && c.code < 128 || c == '-' || c == '.' || c == '_') {
            sb.append(c)
        } else {
            sb.append(URLEncoder.encode(c.toString(), "UTF-8").replace("+", "%20"))
        }
    }
    return sb.toString()
}
