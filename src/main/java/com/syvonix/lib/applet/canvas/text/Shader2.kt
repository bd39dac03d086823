/*
 * Wraps a fill or stroke source that applies itself to an Android Paint, either a solid color or a
 * shader built from a GradientPaint.
 */
package com.syvonix.lib.applet.canvas.text

import android.graphics.Paint
import com.syvonix.lib.applet.canvas.paint.GradientPaint

interface Shader2 {

    fun apply(paint: Paint)

    class ColorShader(private val color: Int) : Shader2 {
        override fun apply(paint: Paint) {
            // Clearing the shader first keeps a previous gradient from overriding the color.
            paint.shader = null
            paint.color = color
        }
    }

    class GradientShader(private val gradient: GradientPaint) : Shader2 {
        override fun apply(paint: Paint) {
            paint.shader = gradient.createShader()
        }
    }

}
