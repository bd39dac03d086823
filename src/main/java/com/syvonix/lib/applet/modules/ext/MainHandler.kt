/*
 * Process-wide holder of a single Handler on the main looper, created the first time instance is
 * read.
 */
package com.syvonix.lib.applet.modules.ext

import android.os.Handler
import android.os.Looper

internal class MainHandler private constructor() {
    private val handler = Handler(Looper.getMainLooper())

    fun handler(): Handler = handler

    companion object {
        val instance: MainHandler by lazy { MainHandler() }
    }
}
