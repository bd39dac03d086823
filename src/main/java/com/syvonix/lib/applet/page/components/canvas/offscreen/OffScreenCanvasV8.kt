/*
 * Offscreen canvas for the V8 path: an Android Canvas over a bitmap first sized to the screen in
 * pixels. Each getCanvasContext call builds a fresh OffScreenCanvasContextV8 that draws into this
 * canvas, and resize swaps in a new blank bitmap when the size changes.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import org.json.JSONObject

internal class OffScreenCanvasV8(private val canvasId: String, private val activity: Activity) : ICanvas {

    companion object {
        private const val TAG = "OffScreenCanvasV8"

        // 解析尺寸：字符串取其中第一段数字，无数字时为 0
        private fun parseToInt(number: Any): Int {
            if(number is String) {
                return Regex("\\d+").find(number)?.value?.toInt() ?: 0
            }
            // Anything other than a String or a Number throws; numbers are truncated, so 3.7
            // becomes 3.
            if(number !is Number) {
                throw IllegalArgumentException("can not parseNumber, unsupported type ${number::class.java.name}")
            }
            return number.toInt()
        }
    }

    private var drawingBitmap = Bitmap.createBitmap(activity.resources.displayMetrics.widthPixels, activity.resources.displayMetrics.heightPixels, Bitmap.Config.ARGB_8888)
    internal val canvas = Canvas(drawingBitmap)

    override fun getCanvasId(): String = canvasId

    override fun getCanvasContext(): ICanvasContext
        {
            // Font and styles set on one context are not seen by another.
            return OffScreenCanvasContextV8(this)
        }

    override fun getWidthDp(): Float
        {
            TODO("Not supported yet")
        }

    override fun getHeightDp(): Float
        {
            TODO("Not supported yet")
        }

    override fun getBitmap(): Bitmap
        {
            // This is the live bitmap, not a copy: later draws show in it, and a resize recycles
            // it.
            return drawingBitmap
        }

    override fun getContext(): Context
        {
            return activity
        }

    override fun renderer() {
    }

    private fun resize(width: Int, height: Int) {
        // A request for the same size returns early and skips a new allocation.
        if (width == canvas.width && height == canvas.height) {
            return
        }

        // The new bitmap is blank; the canvas moves to it before the old one is recycled, so the
        // canvas never points at a recycled bitmap.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            canvas.setBitmap(this)
            drawingBitmap.recycle()
            drawingBitmap = this
        }
    }

    private fun setWidth(width: Int) {
        // Non-positive widths are ignored; otherwise the height is kept, so 300 on a 1080x1920
        // canvas gives 300x1920.
        if (width <= 0) {
            return
        }
        resize(width, canvas.height)
    }

    private fun setHeight(height: Int) {
        if (height <= 0) {
            return
        }
        resize(canvas.width, height)
    }


    override fun getPixelRatioX(): Float
        {
            TODO("Not supported yet")
        }

    override fun getPixelRatioY(): Float
        {
            TODO("Not supported yet")
        }

    override fun getContext(type: String, `object`: JSONObject?): ICanvasContext {
        return canvasContext
    }

}
