/*
 * Draws a glowing, lens-shaped scan line onto a canvas. The caller sets the size, the offsets and
 * the alpha, then calls draw each frame, and the path is rebuilt from the current state on every
 * call. Two paints share the blur radius: one draws only an outer halo, the other fills the shape
 * with a horizontal gradient.
 */
package com.syvonix.lib.applet.modules.barcode

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader

class ScanLineRenderer(blurRadius: Float) {

    /**
     * The three colours share RGB and differ only in alpha: faint at the gradient ends, mid at the
     * centre, solid for the halo.
     */
    private val colorFaint = Color.argb(0x3F, 0x5D, 0x74, 0xD4)
    private val colorMid = Color.argb(0xBD, 0x5D, 0x74, 0xD4)
    private val colorSolid = Color.argb(0xFF, 0x5D, 0x74, 0xD4)

    private var width = 0
    private var height = 0

    private val path = Path()
    /**
     * A SOLID blur draws the shape plus a blur outside it. The gradient shader is attached only by
     * setSize.
     */
    private val glowPaint = Paint().apply {
        isAntiAlias = true
        maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.SOLID)
    }
    /**
     * An OUTER blur at twice the radius paints only the halo outside the shape.
     */
    private val solidPaint = Paint().apply {
        isAntiAlias = true
        color = colorSolid
        // OUTER 只绘制阴影，内部为透明的，适合设置透明度
        maskFilter = BlurMaskFilter(blurRadius*2, BlurMaskFilter.Blur.OUTER)
    }


    /**
     * The gradient is rebuilt only when the size changes. A width of 400 gives a gradient from x=0
     * to x=400 along y=height/2, with the mid colour at x=200, and it does not move with the
     * offsets.
     */
    fun setSize(width: Int, height: Int) {
        if (this.width == width && this.height == height) {
            return
        }
        this.width = width
        this.height = height
        glowPaint.shader = LinearGradient(
            0f,
            height / 2f,
            width.toFloat(),
            height / 2f,
            intArrayOf(colorFaint, colorMid, colorFaint),
            floatArrayOf(0.0f, 0.5f, 1.0f),
            Shader.TileMode.CLAMP
        )
    }

    private var offsetX = 0
    fun setOffsetX(offsetX: Int) {
        this.offsetX = offsetX
    }

    private var offsetY = 0
    fun setOffsetY(offsetY: Int) {
        this.offsetY = offsetY
    }

    /**
     * Overrides the alpha of both paints; for glowPaint this modulates the gradient.
     */
    fun setAlpha(alpha: Int) {
        glowPaint.alpha = alpha
        solidPaint.alpha = alpha
    }

    /**
     * The path runs from the start point to the end point along an upper curve, then back along a
     * lower curve. With width 400, height 20 and zero offsets, the ends sit at x=20 and x=380 on
     * y=10, and the curves bow toward (200,0) and (200,20).
     */
    fun draw(canvas: Canvas) {
        path.reset()
        path.moveTo((height + offsetX).toFloat(), (height / 2f + offsetY))
        path.cubicTo(
            (height + offsetX).toFloat(), (height / 2f + offsetY), width / 2f, offsetY.toFloat(),
            (width - height + offsetX).toFloat(), (height / 2f + offsetY)
        )
        path.cubicTo(
            (width - height + offsetX).toFloat(),
            (height / 2f + offsetY),
            width / 2f,
            (height + offsetY).toFloat(),
            (height + offsetX).toFloat(),
            (height / 2f + offsetY),
        )
        // The halo is drawn first, so the gradient fill lies on top of it.
        canvas.drawPath(path, solidPaint)
        canvas.drawPath(path, glowPaint)
    }
}
