package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

/**
 * The canvas commands of the 2D context that draw or transform (the rest of CanvasFactoryMap).
 * Each one turns the JSON arguments of its method into a step named after the method.
 */

/**
 * data: [width, height], the logical size; the canvas is scaled so that it fills the view.
 */
internal class SetSizeAction(private val context: Canvas2DContext) : (String, JSONArray) -> DrawStep? {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        val width = data.optFloat(0, 0f)
        val height = data.optFloat(1, 0f)
        return context.onDrawOnly { canvas, _ ->
            if (width > 0 && height > 0) {
                canvas.scale(canvas.width / width, canvas.height / height)
            }
        }.apply { name = method }
    }
}

/**
 * data: [x, y, width, height]; makes that area transparent.
 */
internal class ClearRectAction(private val context: Canvas2DContext) : (String, JSONArray) -> DrawStep? {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        val rect = Canvas2DContext.Rect(data.optFloat(0), data.optFloat(1), data.optFloat(2), data.optFloat(3)).rect
        val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        return context.onDrawOnly { canvas, _ -> canvas.drawRect(rect, clearPaint) }.apply { name = method }
    }
}

private fun parseText(data: JSONArray) =
    Canvas2DContext.Text(data.optString(0), data.optFloat(1), data.optFloat(2), data.optFloat(3, 0f))

/**
 * Draws text at its baseline; a text wider than a positive maxWidth is squeezed to it.
 */
private fun drawText(canvas: Canvas, paint: MyPaint, textPaint: Paint, text: Canvas2DContext.Text) {
    val y = text.y + paint.baselineOffset()
    val width = textPaint.measureText(text.text)
    if (text.maxWidth > 0 && width > text.maxWidth) {
        val saveCount = canvas.save()
        canvas.scale(text.maxWidth / width, 1f, text.x, y)
        canvas.drawText(text.text, text.x, y, textPaint)
        canvas.restoreToCount(saveCount)
    } else {
        canvas.drawText(text.text, text.x, y, textPaint)
    }
}

/**
 * data: [text, x, y, maxWidth?]
 */
internal class FillTextAction(private val context: Canvas2DContext) : (String, JSONArray) -> DrawStep? {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        val text = parseText(data)
        return context.onDrawOnly { canvas, paint -> drawText(canvas, paint, paint.toFillPaint(), text) }
            .apply { name = method }
    }
}

internal class StrokeTextAction(private val context: Canvas2DContext) : (String, JSONArray) -> DrawStep? {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        val text = parseText(data)
        return context.onDrawOnly { canvas, paint -> drawText(canvas, paint, paint.toStrokePaint(), text) }
            .apply { name = method }
    }
}

/**
 * Makes the paint copy that save pushes.
 */
internal object SaveExtraAction : () -> MyPaint {
    override fun invoke(): MyPaint = MyPaint()
}

/**
 * The 2D matrix [a c e; b d f] of setTransform/transform, whose data is
 * [scaleX(a), skewX(b), skewY(c), scaleY(d), translateX(e), translateY(f)].
 */
private fun parseMatrix(data: JSONArray): Matrix = Matrix().apply {
    setValues(
        floatArrayOf(
            data.optFloat(0, 1f), data.optFloat(2, 0f), data.optFloat(4, 0f),
            data.optFloat(1, 0f), data.optFloat(3, 1f), data.optFloat(5, 0f),
            0f, 0f, 1f
        )
    )
}

/**
 * Replaces the transform (on top of the base xScale/yScale scaling).
 */
internal class SetTransformAction(private val context: Canvas2DContext) : (String, JSONArray) -> DrawStep? {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        val transform = parseMatrix(data)
        return Canvas2DContext.CreateExtraAction.builder { Matrix() }
            .onDraw { canvas, _, matrix ->
                canvas.getMatrix(matrix)
                matrix.set(transform)
                matrix.postScale(context.xScale, context.yScale)
                canvas.setMatrix(matrix)
            }
            .createStep(context)
            .apply { name = method }
    }
}

/**
 * Multiplies the current transform.
 */
internal class TransformAction(private val context: Canvas2DContext) : (String, JSONArray) -> DrawStep? {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        val transform = parseMatrix(data)
        return context.onDrawOnly { canvas, _ -> canvas.concat(transform) }.apply { name = method }
    }
}

/**
 * Images decoded by preloadImage, by path, for drawImage to use.
 */
private val preloadedImages = HashMap<String, Bitmap>()

private fun decodeImage(path: String): Bitmap? {
    return preloadedImages[path] ?: BitmapFactory.decodeFile(path.removePrefix("file://"))
}

/**
 * data: [path, dx, dy, dWidth, dHeight] or [path, sx, sy, sWidth, sHeight, dx, dy, dWidth, dHeight].
 * An image that can't be read draws nothing.
 */
internal class DrawImageAction(private val context: Canvas2DContext) : (String, JSONArray) -> DrawStep? {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        val path = data.optString(0)
        val withSource = data.length() >= 9
        val d = if (withSource) 5 else 1
        val dst = RectF(data.optFloat(d), data.optFloat(d + 1), 0f, 0f)
        val dWidth = data.optFloat(d + 2, Float.NaN)
        val dHeight = data.optFloat(d + 3, Float.NaN)
        return Canvas2DContext.CreateExtraAction.builder { listOfNotNull(decodeImage(path)) }
            .onDraw { canvas, paint, images ->
                val bitmap = images.firstOrNull() ?: return@onDraw
                val src = if (withSource) {
                    Rect(data.optInt(1), data.optInt(2), data.optInt(1) + data.optInt(3), data.optInt(2) + data.optInt(4))
                } else {
                    null
                }
                dst.right = dst.left + (if (dWidth.isNaN()) bitmap.width.toFloat() else dWidth)
                dst.bottom = dst.top + (if (dHeight.isNaN()) bitmap.height.toFloat() else dHeight)
                canvas.drawBitmap(bitmap, src, dst, paint.toImagePaint())
            }
            .createStep(context)
            .apply { name = method }
    }
}

/**
 * data: [path]; decodes the image once so that later drawImage calls find it.
 */
internal class PreloadImageAction(private val context: Canvas2DContext) : (String, JSONArray) -> DrawStep? {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        val path = data.optString(0)
        return Canvas2DContext.CreateExtraAction.builder { path }
            .onCreate { _, p ->
                if (!preloadedImages.containsKey(p)) {
                    BitmapFactory.decodeFile(p.removePrefix("file://"))?.let { preloadedImages[p] = it }
                }
            }
            .createStep(context)
            .apply { name = method }
    }
}
