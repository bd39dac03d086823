package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Canvas

/**
 * One parsed canvas action: created once, prepared once, drawn on every frame, then recycled.
 */
interface DrawStep {
    var name: String

    fun onCreate()

    fun onPrepare()

    fun onDraw(canvas: Canvas)

    fun onRecycle()
}
