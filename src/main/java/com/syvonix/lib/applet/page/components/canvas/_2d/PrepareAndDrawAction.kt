/*
 * Wraps two lambdas as an OnDrawAction. The block named onCreateBlock runs in onPrepare, not
 * onCreate, and onDrawBlock runs in onDraw. onCreate and onRecycle do nothing, so paint setup
 * happens whenever onPrepare is called.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

class PrepareAndDrawAction(private val onCreateBlock: (MyPaint) -> Unit, private val onDrawBlock: (Canvas, MyPaint) -> Unit) : OnDrawAction {

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        onDrawBlock(canvas, paint)
    }

    override fun onCreate(paint: MyPaint) {
    }

    override fun onPrepare(paint: MyPaint) {
        onCreateBlock(paint)
    }

    override fun onRecycle() {
    }
}
