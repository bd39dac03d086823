package com.syvonix.lib.applet.canvas.base

import android.content.Context
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.context.WebCanvasContext2D
import com.syvonix.lib.applet.utils.Size
import com.syvonix.lib.applet.utils.SizeF

/**
 * A canvas of the new canvas API: an Android canvas to draw a frame on (in logical units), shown
 * by flushCanvas.
 */
interface ICanvas {
    val canvasId: String

    val androidContext: Context

    /**
     * The canvas of the current frame, scaled so that callers draw in logical units.
     */
    val androidCanvas: Canvas

    val screenType: Int

    val logicSize: SizeF

    val physicalSize: Size

    val canvasContext: WebCanvasContext2D

    val densityX: Float
        get() = androidContext.resources.displayMetrics.density

    val densityY: Float
        get() = androidContext.resources.displayMetrics.density

    fun isSurfaceValid(): Boolean

    /**
     * Shows the frame drawn on androidCanvas.
     */
    fun flushCanvas()

    fun setLogicSize(width: Float, height: Float)
}
