/*
 * Renders a cover's label in one TextView that fills its content container. Each parameter update
 * copies the label's text, wrapping, ellipsis, font size, letter spacing, alignment, colour and
 * weight onto the view. Line spacing is set last because it measures the text with those settings.
 * The line height used is the requested lineHeight, capped so that all wrapped lines fit inside
 * the cover's position height.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import cn.jiguang.aw.k_2
import com.syvonix.lib.applet.modules.ext.getTextLineCount
import com.syvonix.lib.applet.modules.ext.toNumber
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.components.coverview.model.Label
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.modules.ext.dp2px

internal class CoverTextAdapter(context: Context, iCover: Cover<CoverTextAdapter>, cover: FrameLayout)
    : BaseCover(context, iCover, cover){

    private val textView: TextView by lazy {
        TextView(context).apply {
            maxLines = 1
        }
    }

    override fun onParentAttached(contentView: FrameLayout) {
        contentView.addView(textView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }

    override fun onParamsUpdated(coverParams: CoverParams) {
        textView.includeFontPadding = false
        // The label is read from iCover.coverParams; with no label, only the font padding is
        // changed.
        val label: Label = iCover.coverParams.label ?: return
        textView.text = label.content ?: ""
        if (label.whiteSpace == "nowrap") {
            textView.isSingleLine = true
            textView.maxLines = 1
        } else {
            textView.isSingleLine = false
            textView.maxLines = Int.MAX_VALUE
        }
        val lineBreak = label.lineBreak
        if ("ellipsis" == lineBreak) {
            textView.ellipsize = TextUtils.TruncateAt.END
        } else {
            textView.ellipsize = null
        }
        textView.textSize = label.fontSize.toNumber().toFloat()
        // letterSpacing is in ems, so the label value is divided by the px size that textSize
        // reports, e.g. 2 over 20 gives 0.1; a size of 0 skips this to avoid dividing by zero.
        if (textView.textSize > 0) textView.letterSpacing = label.letterSpacing.toNumber().toFloat() / textView.textSize
        val gravity = alignToGravity(label.textAlign)
        textView.gravity = gravity
        (textView.layoutParams as FrameLayout.LayoutParams).gravity = gravity
        textView.setTextColor(ColorUtil.parseColor(label.color))
        textView.typeface = if (label.fontWeight == "bold") Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        applyLineSpacing(label.lineHeight)
    }

    /**
     * Returns the largest line height in px at which every wrapped line fits, e.g. 100 px height,
     * no padding and 4 lines gives 25. Returns null with no position, a side under 1 px, no lines
     * or negative room.
     */
    private fun computeMaxLines(): Int? {
        val position = iCover.coverParams.position ?: return null
        val widthPx = position.width.toNumber().dp2px(context)
        val heightPx = position.height.toNumber().dp2px(context)
        if (widthPx < 1 || heightPx < 1) return null
        val paddingTop = textView.paddingTop
        val paddingBottom = textView.paddingBottom
        val lineCount = textView.getTextLineCount(widthPx)// 这个会受maxlines的影响
        FLog.d(TAG, "getMaxLineHeight lineCount: $lineCount")
        if (lineCount < 1) return null
        val maxLineHeight = (heightPx - paddingTop - paddingBottom) / lineCount
        return if (maxLineHeight < 0) {
            null
        } else maxLineHeight
    }

    // left, center, right
    private fun alignToGravity(textAlign: String?): Int {
        // A null or unknown value falls back to START, the same as "left".
        return when (textAlign) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.END
            "left" -> Gravity.START
            else -> Gravity.START
        }
    }

    private fun applyLineSpacing(originalLineHeight: Double?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            k_2.x(textView)
        }
        val initSpacingExtra = textView.lineSpacingExtra
        val initLineSpacingMultiplier = textView.lineSpacingMultiplier
        val initFontPaddingLine = textView.paint.getFontMetricsInt(null)
        val newlineHeight = originalLineHeight?.dp2px(context).toNumber().toInt()
        // newlineHeight is passed as the fallback for a null limit, so without a limit the request
        // stands.
        val maxLineHeight = computeMaxLines().toNumber(newlineHeight).toInt()
        // The smaller height wins, e.g. a 30 px request with 25 px of room gives 25.
        val lineHeight = if (newlineHeight > maxLineHeight) {
            maxLineHeight
        } else {
            newlineHeight
        }
        FLog.d(TAG, "newlineHeight: $lineHeight, " +
                "maxLineHeight: $maxLineHeight " +
                "spacingExtra: $initSpacingExtra, " +
                "lineSpacingMultiplier: $initLineSpacingMultiplier, " +
                "fontHeight: $initFontPaddingLine")
        // The extra is the target minus the font line height times the multiplier, e.g. a 25 px
        // target, 20 px font and multiplier 1 give 5; a non-positive result sets no extra.
        val add = lineHeight - initFontPaddingLine * initLineSpacingMultiplier
        if (add > 0) {
            FLog.d(TAG, "setLineSpacing add: $add, lineSpacingMultiplier: $initLineSpacingMultiplier")
            textView.setLineSpacing(add, initLineSpacingMultiplier)
        } else {
            textView.setLineSpacing(0f, initLineSpacingMultiplier)
        }
    }

    private companion object {
        private const val TAG = "CoverViewAdapter"
    }
}
