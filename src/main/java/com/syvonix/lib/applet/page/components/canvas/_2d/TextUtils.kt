package com.syvonix.lib.applet.page.components.canvas._2d

/**
 * The text alignments and baselines of the 2D canvas.
 */
object TextUtils {
    enum class Align { LEFT, CENTER, RIGHT }

    enum class Baseline { TOP, HANGING, MIDDLE, ALPHABETIC, IDEOGRAPHIC, BOTTOM }
}
