package com.syvonix.lib.applet.canvas.context

import android.graphics.Bitmap
import com.syvonix.lib.applet.canvas.base.ICanvas
import com.syvonix.lib.applet.canvas.base.OffscreenCanvas2D
import com.syvonix.lib.applet.canvas.image.ImageBitmap

/**
 * The 2D context of a canvas of the new canvas API.
 */
open class WebCanvasContext2D(private val canvas: ICanvas) {

    /**
     * After the canvas got a new size its frame is empty: shows a cleared frame of that size.
     */
    fun onCanvasResized() {
        if (canvas.isSurfaceValid()) {
            canvas.androidCanvas
            canvas.flushCanvas()
        }
    }

    /**
     * Copies the area (in pixels) of a bitmap-backed canvas, clipped to its edge.
     */
    open fun cropBitmap(x: Int, y: Int, width: Int, height: Int): ImageBitmap {
        val source = (canvas as? OffscreenCanvas2D)?.bitmap
            ?: throw UnsupportedOperationException("cropBitmap needs a bitmap-backed canvas")
        val left = x.coerceIn(0, source.width)
        val top = y.coerceIn(0, source.height)
        return ImageBitmap(
            Bitmap.createBitmap(
                source, left, top,
                (x + width).coerceAtMost(source.width) - left,
                (y + height).coerceAtMost(source.height) - top
            )
        )
    }
}
