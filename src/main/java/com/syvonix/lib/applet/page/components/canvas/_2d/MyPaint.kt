package com.syvonix.lib.applet.page.components.canvas._2d

import android.content.res.Resources
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface

/**
 * The paint state of a 2D context (colour, line, font, text alignment, dash, global alpha). Steps
 * change it while drawing; toFillPaint, toStrokePaint and toImagePaint give the Paint each kind of
 * drawing uses.
 */
class MyPaint : Paint(ANTI_ALIAS_FLAG) {

    private var globalAlpha: Int = 255
    private var fontFamily: String? = null
    private var fontStyle: String? = null
    private var fontWeight: String? = null
    private var dashIntervals: FloatArray? = null
    private var dashPhase: Float = 0f
    var canvasTextAlign: TextUtils.Align = TextUtils.Align.LEFT
        private set
    var textBaseline: TextUtils.Baseline = TextUtils.Baseline.ALPHABETIC
        private set

    override fun reset() {
        super.reset()
        isAntiAlias = true
        globalAlpha = 255
        fontFamily = null
        fontStyle = null
        fontWeight = null
        dashIntervals = null
        dashPhase = 0f
        canvasTextAlign = TextUtils.Align.LEFT
        textBaseline = TextUtils.Baseline.ALPHABETIC
    }

    fun set(src: MyPaint) {
        super.set(src)
        globalAlpha = src.globalAlpha
        fontFamily = src.fontFamily
        fontStyle = src.fontStyle
        fontWeight = src.fontWeight
        dashIntervals = src.dashIntervals
        dashPhase = src.dashPhase
        canvasTextAlign = src.canvasTextAlign
        textBaseline = src.textBaseline
    }

    /**
     * The canvas globalAlpha (0..255); it multiplies the alpha of the colour when drawing.
     */
    override fun setAlpha(a: Int) {
        globalAlpha = a.coerceIn(0, 255)
    }

    fun setLineDash(vararg intervals: Float) {
        // DashPathEffect needs an even count of at least two; an odd list is repeated, as in CSS.
        dashIntervals = when {
            intervals.isEmpty() -> null
            intervals.size % 2 == 1 -> intervals + intervals
            else -> intervals.copyOf()
        }
    }

    fun setPathPhaseEffect(phase: Float) {
        dashPhase = phase
    }

    fun setTextAlign(align: TextUtils.Align) {
        canvasTextAlign = align
        textAlign = when (align) {
            TextUtils.Align.CENTER -> Align.CENTER
            TextUtils.Align.RIGHT -> Align.RIGHT
            TextUtils.Align.LEFT -> Align.LEFT
        }
    }

    fun setTextBaseline(baseline: TextUtils.Baseline) {
        textBaseline = baseline
    }

    fun setFontSize(size: Int) {
        textSize = size.toFloat()
    }

    fun setFontStyle(style: String) {
        fontStyle = style
        updateTypeface()
    }

    fun setFontFamily(family: String) {
        fontFamily = family
        updateTypeface()
    }

    fun setFontWeight(weight: String) {
        fontWeight = weight
        updateTypeface()
    }

    /**
     * Takes a CSS font such as "italic bold 12px serif": the style, weight, size (px, scaled by
     * xScale and the density) and family; parts left out keep their current value.
     */
    fun setFont(font: String, xScale: Float, yScale: Float) {
        for (part in font.split(' ').filter { it.isNotEmpty() }) {
            when {
                part == "italic" || part == "oblique" -> fontStyle = part
                part == "bold" || part == "bolder" || part == "lighter" || part.matches(WEIGHT) -> fontWeight = part
                part == "normal" -> Unit
                part.matches(SIZE) -> part.takeWhile { it.isDigit() || it == '.' }.toFloatOrNull()?.let {
                    textSize = it * xScale * Resources.getSystem().displayMetrics.density
                }
                else -> fontFamily = part.trim('"', '\'', ',')
            }
        }
        updateTypeface()
    }

    private fun updateTypeface() {
        val bold = fontWeight == "bold" || fontWeight == "bolder" || (fontWeight?.toIntOrNull() ?: 400) >= 600
        val italic = fontStyle == "italic" || fontStyle == "oblique"
        val style = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        typeface = Typeface.create(fontFamily, style)
    }

    private fun derive(paintStyle: Style): Paint {
        return Paint(this).also {
            it.style = paintStyle
            it.alpha = it.alpha * globalAlpha / 255
        }
    }

    fun toFillPaint(): Paint = derive(Style.FILL)

    fun toStrokePaint(): Paint = derive(Style.STROKE).also { paint ->
        dashIntervals?.let { paint.pathEffect = DashPathEffect(it, dashPhase) }
    }

    fun toImagePaint(): Paint = derive(Style.FILL).also { it.isFilterBitmap = true }

    /**
     * How far the alphabetic baseline lies below a y given for the current textBaseline.
     */
    fun baselineOffset(): Float {
        val fm = fontMetrics
        return when (textBaseline) {
            TextUtils.Baseline.TOP -> -fm.ascent
            TextUtils.Baseline.HANGING -> -fm.ascent * 0.8f
            TextUtils.Baseline.MIDDLE -> -(fm.ascent + fm.descent) / 2
            TextUtils.Baseline.BOTTOM -> -fm.descent
            TextUtils.Baseline.IDEOGRAPHIC -> -fm.descent
            TextUtils.Baseline.ALPHABETIC -> 0f
        }
    }

    private companion object {
        val WEIGHT = Regex("[1-9]00")
        val SIZE = Regex("\\d+(\\.\\d+)?(px)?(/.*)?")
    }
}
