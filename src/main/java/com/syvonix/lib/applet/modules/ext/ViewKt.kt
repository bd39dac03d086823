/*
 * View and TextView extensions for layout geometry, delayed callbacks, text measurement and
 * rounded clipping. Offsets are summed up the parent chain until the ancestor with the given id.
 * One pending delayed runnable per view is remembered in a tag, so a new post cancels the previous
 * one. Line counts come from a StaticLayout built with the TextView's own text settings.
 */
package com.syvonix.lib.applet.modules.ext

import android.annotation.TargetApi
import android.graphics.Outline
import android.graphics.Point
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.TextView
import com.syvonix.lib.applet.R

internal fun View.getRelativeLeftTo(parentId: Int): Int {
    // Adds each ancestor's left until the direct parent has parentId. A child at left 10 inside a
    // parent at left 20, whose own parent has parentId, gives 30. Without a match, the sum runs up
    // to the root.
    return if (parent is View) {
        if ((parent as View).id == parentId) left else
            left + (parent as View).getRelativeLeftTo(parentId)
    } else left
}

internal fun View.getRelativeTopTo(parentId: Int): Int {
    // Same walk as getRelativeLeftTo, using top.
    return if (parent is View) {
        if ((parent as View).id == parentId) top else
            top + (parent as View).getRelativeTopTo(parentId)
    } else top
}

internal fun View.getRelativePositionTo(parentId: Int): Point {
    return Point(
        getRelativeLeftTo(parentId),
        getRelativeTopTo(parentId)
    )
}

internal fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

internal fun View.postDelayWithRemember(delayMillis: Long, callback: Runnable) {
    // Cancelling first keeps at most one remembered runnable per view.
    this.cancelRememberedPostDelayed()
    val runnable = object : Runnable {
        override fun run() {
            // The tag is cleared before the callback runs, so a runnable that the callback posts
            // keeps its own tag.
            setTag(R.id.fin_applet_delay_runnable, null)
            callback.run()
        }
    }
    setTag(R.id.fin_applet_delay_runnable, runnable)
    postDelayed(runnable, delayMillis)
}

internal fun View.cancelRememberedPostDelayed() {
    // as? gives null when no tag is set or the tag holds something else.
    val lastRunnable = getTag(R.id.fin_applet_delay_runnable) as? Runnable
    lastRunnable?.apply {
        this@cancelRememberedPostDelayed.removeCallbacks(this)
        this@cancelRememberedPostDelayed.setTag(R.id.fin_applet_delay_runnable, null)
    }
}

internal fun TextView.getTextLineCount(maxWidth: Int): Int {
    // Compound padding is taken off the available width. The count is capped at maxLines, so 5
    // laid-out lines with maxLines 3 gives 3.
    return buildStaticLayout(maxWidth - compoundPaddingLeft - compoundPaddingRight)
        .lineCount.let {
            if (maxLines > it) it else maxLines
        }
}

@Suppress("DEPRECATION")
private fun TextView.createStaticLayout(maxWidth: Int): StaticLayout {
    return StaticLayout(
        text,
        0,
        text.length,
        paint,
        maxWidth,
        Layout.Alignment.ALIGN_NORMAL,
        lineSpacingMultiplier,
        lineSpacingExtra,
        includeFontPadding,
        ellipsize,
        maxWidth
    )
}

/**
 * StaticLayout.Builder exists only from API 23.
 */
@TargetApi(23)
private fun TextView.buildStaticLayout(maxWidth: Int): StaticLayout {
    val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, maxWidth)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
        .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
        .setIncludePad(includeFontPadding)
        .setBreakStrategy(breakStrategy)
        .setHyphenationFrequency(hyphenationFrequency)
        .setMaxLines(if (maxLines == -1) Integer.MAX_VALUE else maxLines)

    if (Build.VERSION.SDK_INT >= 26) {
        builder.setJustificationMode(justificationMode)
    }

    if (ellipsize != null) {
        // Ellipsizing is applied only when keyListener is null, which is the case for non-editable
        // text.
        if (keyListener == null) {
            builder.setEllipsize(ellipsize)
                .setEllipsizedWidth(maxWidth)
        }
    }

    return builder.build()
}

internal fun TextView.getCursorLine(): Int {
    val cursorPosition = selectionStart
    // Returns a 1-based line number, or -1 when there is no selection or no layout yet.
    if (cursorPosition == -1) return -1
    return layout?.getLineForOffset(cursorPosition)?.plus(1) ?: -1
}

internal fun View.setViewRadius(r: Float) {
    // The outline is recomputed from the view's current size on each getOutline call, with corner
    // radius r in pixels.
    clipToOutline = true
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, r)
        }
    }
}
