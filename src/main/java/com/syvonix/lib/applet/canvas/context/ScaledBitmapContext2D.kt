/*
 * Crops a region out of an offscreen canvas after first scaling its bitmap to the canvas's logical
 * size, so crop coordinates are in logical units.
 */
package com.syvonix.lib.applet.canvas.context

import android.graphics.Bitmap
import com.syvonix.lib.applet.canvas.base.OffscreenCanvas2D
import com.syvonix.lib.applet.canvas.image.ImageBitmap
import kotlin.math.roundToInt

class ScaledBitmapContext2D(private val offscreenCanvas2D: OffscreenCanvas2D) :
    WebCanvasContext2D(offscreenCanvas2D) {

    // 由于Bitmap的逻辑宽高和物理宽高与offscreenCanvas不一致，所以要剪切一下
    override fun cropBitmap(x: Int, y: Int, width: Int, height: Int): ImageBitmap {
        val bitmap = Bitmap.createScaledBitmap(
            offscreenCanvas2D.bitmap,
            offscreenCanvas2D.logicSize.width.roundToInt(),
            offscreenCanvas2D.logicSize.height.roundToInt(),
            true
        )
        val newBitmap = Bitmap.createBitmap(
            bitmap,
            x,
            y,
            width.coerceAtMost(bitmap.width - x),
            height.coerceAtMost(bitmap.height - y),
        )
        // Only the temporary scaled copy is recycled, and the cropped bitmap is returned.
        bitmap.recycle()
        return ImageBitmap(newBitmap)
    }
}
