/*
 * Holds the measured width of a string with its ascent and descent distances, passed in directly
 * or read from a Paint's font metrics. Equality compares all five floats with compareTo.
 */
package com.syvonix.lib.applet.canvas.text

import android.graphics.Paint
import kotlin.math.abs

class TextMetrics(
    val width: Float,
    private val fontBoundingBoxAscent: Float,
    private val fontBoundingBoxDescent: Float,
    private val actualBoundingBoxAscent: Float, // actualBoundingBoxAscent：字符在基线上方的适量距离.
    private val actualBoundingBoxDescent: Float
) {
    /**
     * Android reports top and ascent as negative offsets above the baseline, so abs turns them
     * into positive distances; top and bottom fill the font bounding box, ascent and descent the
     * actual bounding box. Example: ascent -9.3 becomes 9.3.
     */
    constructor(width: Float, paint: Paint) : this(
        width,
        abs(paint.fontMetrics.top),
        abs(paint.fontMetrics.bottom),
        abs(paint.fontMetrics.ascent),
        abs(paint.fontMetrics.descent)
    )

    override fun hashCode(): Int {
        var result = width.hashCode()
        result = 31 * result + fontBoundingBoxAscent.hashCode()
        result = 31 * result + fontBoundingBoxDescent.hashCode()
        result = 31 * result + actualBoundingBoxAscent.hashCode()
        result = 31 * result + actualBoundingBoxDescent.hashCode()
        return result
    }

    override fun toString(): String {
        return "TextMetrics(width=$width, fontBoundingBoxAscent=$fontBoundingBoxAscent, fontBoundingBoxDescent=$fontBoundingBoxDescent, actualBoundingBoxAscent=$actualBoundingBoxAscent, actualBoundingBoxDescent=$actualBoundingBoxDescent)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextMetrics) return false

        if (width.compareTo(other.width) != 0) return false
        if (fontBoundingBoxAscent.compareTo(other.fontBoundingBoxAscent) != 0) return false
        if (fontBoundingBoxDescent.compareTo(other.fontBoundingBoxDescent) != 0) return false
        if (actualBoundingBoxAscent.compareTo(other.actualBoundingBoxAscent) != 0) return false
        if (actualBoundingBoxDescent.compareTo(other.actualBoundingBoxDescent) != 0) return false

        return true
    }
}
