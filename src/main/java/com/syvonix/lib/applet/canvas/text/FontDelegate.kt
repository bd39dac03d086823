/*
 * Turns a CSS-style font shorthand into a FontDelegate, then into Android drawing objects. parse
 * sorts space-separated tokens into style, variant, weight, stretch, size, line height and family.
 * createTypeface and getTextSize turn the stored strings into a Typeface and a pixel size, and
 * createFont pairs them in an IWebPaint.Font. Instances never change and compare by value over all
 * seven strings.
 */
package com.syvonix.lib.applet.canvas.text

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import com.syvonix.lib.applet.modules.ext.isDigitsOnly
import com.syvonix.lib.applet.modules.log.FLog

/**
 * 前端文本字体委托
 */
class FontDelegate(
    private val style: String?,
    private val variant: String?,
    private val weight: String?,
    private val stretch: String?,
    private val size: String,
    private val lineHeight: String?,
    private val family: String
) {

    companion object {

        /**
         * Returns the one shared DEFAULT instance, 10px sans-serif, which parse also falls back
         * to.
         */
        val default: FontDelegate
            get() = DEFAULT

        private val DEFAULT = FontDelegate(
            "normal",
            "normal",
            "normal",
            null,
            "10px",
            null,
            "sans-serif"
        )

        private val STYLE_REGEX = "normal|italic|oblique".toRegex()
        private val VARIANT_REGEX = "normal|small-caps".toRegex()
        private val WEIGHT_REGEX = "normal|bold|100|200|300|400|500|600|700|800|900".toRegex()
        private val STRETCH_REGEX =
            "normal|ultra-condensed|extra-condensed|condensed|semi-condensed|semi-expanded|expanded|extra-expanded|ultra-expanded".toRegex()
        /**
         * Size tokens need a number followed by a unit; the weight branch checks SIZE_REGEX too,
         * so a token such as "100px" counts as a size, not a weight.
         */
        private val SIZE_REGEX = "\\d+(\\.\\d+)?(px|em|rem|%)".toRegex()
        private val LINE_HEIGHT_REGEX = "\\d+(\\.\\d+)?(px|em|rem|%)|normal".toRegex()
        private val FAMILY_REGEX = ".+".toRegex()

        /**
         * Each token is tested against the rules in order with containsMatchIn, so a substring
         * match is enough and the first matching rule wins; a later token of the same kind
         * overwrites an earlier one. Example: "italic bold 12px serif" gives style italic, weight
         * bold, size 12px, family serif.
         */
        fun parse(font: String): FontDelegate {
            var style: String? = null
            var variant: String? = null
            var weight: String? = null
            var stretch: String? = null
            var size: String? = null
            var lineHeight: String? = null
            var family: String? = null

            // Repeated spaces yield empty tokens, which match no rule, FAMILY_REGEX included, and
            // are skipped.
            for (it in font.split(" ")) {
                when {
                    // Any token containing "normal" lands here, so it is stored as style rather
                    // than as variant or weight.
                    STYLE_REGEX.containsMatchIn(it) -> {
                        style = it
                    }
                    VARIANT_REGEX.containsMatchIn(it) -> {
                        variant = it
                    }
                    WEIGHT_REGEX.containsMatchIn(it) && !SIZE_REGEX.containsMatchIn(it) -> {
                        weight = it
                    }
                    STRETCH_REGEX.containsMatchIn(it) -> {
                        stretch = it
                    }
                    SIZE_REGEX.containsMatchIn(it) -> {
                        size = it
                    }
                    LINE_HEIGHT_REGEX.containsMatchIn(it) -> {
                        lineHeight = it
                    }
                    // Whatever is left becomes the family, so for a multi-word family only its
                    // last word is kept.
                    FAMILY_REGEX.containsMatchIn(it) -> {
                        family = it
                    }
                }
            }
            // Without both a size and a family the whole string is dropped, e.g. "bold 12px"
            // returns default.
            return if (size == null || family == null) {
                default
            } else {
                FontDelegate(style, variant, weight, stretch, size, lineHeight, family)
            }
        }

    }

    override fun toString(): String {
        return "FontDelegate(style=$style, variant=$variant, weight=$weight, stretch=$stretch, size=$size, lineHeight=$lineHeight, family=$family)"
    }

    /**
     * The first number in size is the value and the text left after removing it is the unit.
     * "12.5px" gives 12.5 raw pixels; any other unit, e.g. "2em", is read as that many sp scaled
     * by the display metrics. With no number the value is 10, and a NumberFormatException is
     * logged and gives 0.
     */
    fun getTextSize(context: Context): Float {
        try {
            val dataRegex = "\\d+(\\.\\d+)?"
            val dataSum = dataRegex.toRegex().find(size)?.value
            val sizeDigit = dataSum?.toFloat() ?: 10.0F //数字
            val sizeUnit = size.replace(dataSum ?: "10", "") //单位
            val unit = if (sizeUnit == "px") {
                TypedValue.COMPLEX_UNIT_PX
            } else {
                TypedValue.COMPLEX_UNIT_SP
            }
            return TypedValue.applyDimension(unit, sizeDigit, context.resources.displayMetrics)
        } catch (exception: NumberFormatException) {
            FLog.d("FontDelegate", "getTextSize(0) size=$size")
            return 0.0f
        }
    }

    fun createFont(context: Context): IWebPaint.Font {
        return IWebPaint.Font(createTypeface(context), getTextSize(context))
    }

    /**
     * Families ending in .ttf or .otf load from the assets folder fonts/; otherwise style and
     * weight pick the typeface. Weights passing isDigitsOnly use the API 28 weight overload,
     * clamped to 1..1000, and below API 28 keep only italic or normal; "bold" maps to BOLD or
     * BOLD_ITALIC. Example: style null, weight "600" on API 28 gives a non-italic weight-600
     * typeface.
     */
    fun createTypeface(context: Context): Typeface {
        return if (family.endsWith(".ttf") || family.endsWith(".otf")) {
            Typeface.createFromAsset(context.assets, "fonts/$family")
        } else {
            when {
                style == "italic" && weight?.isDigitsOnly() ?: false -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(
                    Typeface.create(
                        family,
                        Typeface.ITALIC
                    ),
                    weight!!.toInt().coerceIn(1, 1000),
                    true
                ) else Typeface.create(family, Typeface.ITALIC)
                style == "italic" && weight == "bold" -> Typeface.create(family, Typeface.BOLD_ITALIC)
                style == "italic" && weight == "normal" -> Typeface.create(family, Typeface.ITALIC)
                style == "italic" && weight == null -> Typeface.create(family, Typeface.ITALIC)

                style == "normal" && weight?.isDigitsOnly() ?: false -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(
                    Typeface.create(
                        family,
                        Typeface.NORMAL
                    ),
                    weight!!.toInt().coerceIn(1, 1000),
                    false
                ) else Typeface.create(family, Typeface.NORMAL)
                style == "normal" && weight == "bold" -> Typeface.create(family, Typeface.BOLD)
                style == "normal" && weight == "normal" -> Typeface.create(family, Typeface.NORMAL)
                style == "normal" && weight == null -> Typeface.create(family, Typeface.NORMAL)

                style == null && weight?.isDigitsOnly() ?: false -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(
                    Typeface.create(
                        family,
                        Typeface.NORMAL
                    ),
                    weight!!.toInt().coerceIn(1, 1000),
                    false
                ) else Typeface.create(family, Typeface.NORMAL)
                style == null && weight == "bold" -> Typeface.create(family, Typeface.BOLD)
                style == null && weight == "normal" -> Typeface.create(family, Typeface.NORMAL)
                style == null && weight == null -> Typeface.create(family, Typeface.NORMAL)

                // Oblique is drawn as italic by rebuilding the delegate with style "italic";
                // combinations not listed, such as weight "bolder", fall through to
                // Typeface.DEFAULT and ignore family.
                style == "oblique" -> FontDelegate("italic", variant, weight, stretch, size, lineHeight, family).createTypeface(context)
                else -> Typeface.DEFAULT
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FontDelegate) return false
        if (style != other.style) return false
        if (variant != other.variant) return false
        if (weight != other.weight) return false
        if (stretch != other.stretch) return false
        if (size != other.size) return false
        if (lineHeight != other.lineHeight) return false
        if (family != other.family) return false
        return true
    }

    override fun hashCode(): Int {
        var result = style?.hashCode() ?: 0
        result = 31 * result + (variant?.hashCode() ?: 0)
        result = 31 * result + (weight?.hashCode() ?: 0)
        result = 31 * result + (stretch?.hashCode() ?: 0)
        result = 31 * result + size.hashCode()
        result = 31 * result + (lineHeight?.hashCode() ?: 0)
        result = 31 * result + family.hashCode()
        return result
    }
}
