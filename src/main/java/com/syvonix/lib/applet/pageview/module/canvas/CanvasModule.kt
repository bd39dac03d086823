package com.syvonix.lib.applet.pageview.module.canvas

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the callback id of each insertCanvas call until the same-layer canvas widget is ready to
 * answer it.
 */
object CanvasModule {
    private val callbackIds = ConcurrentHashMap<String, String>()

    fun putCallbackId(canvasId: String, callbackId: String) {
        callbackIds[canvasId] = callbackId
    }

    /**
     * The id is answered once; "" when none was kept.
     */
    fun callbackId(canvasId: String): String = callbackIds.remove(canvasId) ?: ""
}
