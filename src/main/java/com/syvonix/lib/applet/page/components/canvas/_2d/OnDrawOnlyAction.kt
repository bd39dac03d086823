/*
 * Wraps a lambda as an OnDrawAction that does its work only in onDraw, using the canvas and the
 * current paint. onCreate, onPrepare and onRecycle do nothing.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

class OnDrawOnlyAction(private val onDrawBlock: (Canvas, MyPaint) -> Unit) : OnDrawAction {
    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        onDrawBlock(canvas, paint)
    }

    override fun onCreate(paint: MyPaint) {
    }

    override fun onPrepare(paint: MyPaint) {
    }

    override fun onRecycle() {
    }
}
