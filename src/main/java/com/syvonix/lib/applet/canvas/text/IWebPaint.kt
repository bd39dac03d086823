/*
 * Declares the paint state a canvas-style renderer can set, taking CSS-like strings for alignment,
 * caps, joins, shadow color and direction and typed values for the rest. Font and LineDash are
 * value holders whose equals and hashCode compare by content.
 */
package com.syvonix.lib.applet.canvas.text

import android.graphics.Typeface

interface IWebPaint {

    var font: Font

    fun setTextAlign(textAlign: String)

    fun setColor(color: Int)

    fun setGlobalAlpha(globalAlpha: Float)

    fun setLineCap(lineCap: String)

    fun setLineJoin(lineJoin: String)

    fun setLineWidth(lineWidth: Float)

    fun setMiterLimit(miterLimit: Float)

    fun setLineDash(lineDash: LineDash)

    fun setShadowBlur(shadowBlur: Float)

    fun setShadowColor(shadowColor: String?)

    fun setShadowOffsetX(shadowOffsetX: Float)

    fun setShadowOffsetY(shadowOffsetY: Float)

    fun setFillStyle(shader: Shader2)

    fun setStrokeStyle(shader: Shader2)

    fun setDirection(direction: String?)

    class Font(
        val typeface: Typeface,
        val textSize: Float
    ) {
        // Builds a new Font with the same typeface, leaving this one unchanged.
        fun withTextSize(textSize: Float): Font {
            return Font(typeface, textSize)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Font) return false
            if (typeface != other.typeface) return false
            // compareTo treats NaN sizes as equal and 0.0 as different from -0.0, in line with
            // Float.hashCode below.
            if (textSize.compareTo(other.textSize) != 0) return false
            return true
        }

        override fun hashCode(): Int {
            var result = typeface.hashCode()
            result = 31 * result + textSize.hashCode()
            return result
        }

        override fun toString(): String {
            return "Font(typeface=$typeface, textSize=$textSize)"
        }
    }

    class LineDash(
        val intervals: FloatArray,
        val phase: Float
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as LineDash

            // Intervals are compared by content, so two separately built arrays holding the same
            // values are equal.
            if (!intervals.contentEquals(other.intervals)) return false
            if (phase != other.phase) return false

            return true
        }

        override fun hashCode(): Int {
            var result = intervals.contentHashCode()
            result = 31 * result + phase.hashCode()
            return result
        }

        override fun toString(): String {
            return "LineDash(intervals=${intervals.contentToString()}, phase=$phase)"
        }
    }

}
