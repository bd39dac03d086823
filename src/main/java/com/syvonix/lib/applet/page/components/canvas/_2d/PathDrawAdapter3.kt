/*
 * Adapts a four-argument draw callback to one taking a Pair, passing the pair's first as lineWidth
 * and second as lineMiter.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

internal class PathDrawAdapter3(private val onDraw: (canvas: Canvas, paint: MyPaint, lineWidth: Float, lineMiter: Float) -> Unit) :
        (Canvas, MyPaint, Pair<Float, Float>) -> Unit {
    override fun invoke(canvas: Canvas, paint: MyPaint, state: Pair<Float, Float>) {
        onDraw(canvas, paint, state.first, state.second)
    }
}
