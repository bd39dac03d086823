/*
 * Draws into one ARGB_8888 bitmap of fixed pixel size, which cropBitmap in the 2D context reads
 * back. Nothing is shown on screen, so flushing has nothing to do.
 */
package com.syvonix.lib.applet.canvas.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.context.WebCanvasContext2D
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF
import com.syvonix.lib.applet.utils.Size
import com.syvonix.lib.applet.utils.SizeF

/**
 * A canvas drawn into a bitmap of width x height pixels, not shown on screen.
 */
open class OffscreenCanvas2D(
    override val androidContext: Context,
    override val canvasId: String,
    width: Int,
    height: Int
) : ICanvas {

    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    override val physicalSize: Size = MutableSize(width, height)

    override val logicSize: SizeF = MutableSizeF(width / densityX, height / densityY)

    private val canvas = Canvas(bitmap)

    override val androidCanvas: Canvas
        get() = canvas.apply {
            // Resetting the matrix before scaling keeps repeated reads from compounding the scale.
            // For a 300-pixel-wide bitmap with logical width 100, the scale is 3 on every read.
            setMatrix(null)
            scale(physicalSize.width / logicSize.width, physicalSize.height / logicSize.height)
        }

    override val screenType: Int
        get() = 0

    override val canvasContext: WebCanvasContext2D by lazy { WebCanvasContext2D(this) }

    override fun isSurfaceValid(): Boolean = !bitmap.isRecycled

    override fun flushCanvas() {
    }

    /**
     * Changes only the scale of later androidCanvas reads; the bitmap keeps its pixel size.
     */
    override fun setLogicSize(width: Float, height: Float) {
        (logicSize as MutableSizeF).set(width, height)
    }
}
