/*
 * Closes each given resource in turn, skipping nulls and swallowing any exception close throws.
 */
package com.syvonix.lib.applet.utils

import java.io.Closeable

object StreamUtils {

    fun closeQuietly(vararg closeables: Closeable?) {
        closeables.forEach {
            try {
                it?.close()
            } catch (e: Exception) {
                // ignored
            }
        }
    }
}
