/*
 * Pairs a key and a list of package scripts with the callback for their injection. equals and
 * hashCode both use all three fields, so two records match only if their callbacks compare equal,
 * which by default means the same object.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback

class ServiceInjectRecord(
    val key: String,
    val packageJSs: List<String>,
    val valueCallback: ValueCallback<String>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServiceInjectRecord) return false
        return key == other.key
                && packageJSs == other.packageJSs
                && valueCallback == other.valueCallback
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        // Fields are combined with multiplier 31 in equals order, so records equal under equals
        // hash alike.
        result = 31 * result + packageJSs.hashCode()
        result = 31 * result + valueCallback.hashCode()
        return result
    }

    override fun toString(): String {
        return "ServiceInjectPackageJSRecord(key=$key, packageJSs=$packageJSs, valueCallback=$valueCallback)"
    }
}
