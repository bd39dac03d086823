/*
 * Small helpers for an unchecked generic cast, a main-thread test, and equality membership in
 * which a null receiver is always false.
 */
package com.syvonix.lib.applet.modules.ext

import android.os.Looper

fun <T> Any.justAs(): T {
    @Suppress("UNCHECKED_CAST")
    return this as T
}

fun isMainThread(): Boolean {
    return Looper.getMainLooper().thread == Thread.currentThread()
}

internal fun <T> T?.isOneOf(vararg ts: T): Boolean {
    if (this == null) return false
    ts.forEach {
        if (it == this) return true
    }
    return false
}
