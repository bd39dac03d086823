/*
 * Adds a crop frame, kept in view coordinates, on top of the preview: resetFrame places it over
 * the fitted picture, and a touch that starts near one of its corners resizes it while any other
 * touch goes to the preview's pan and zoom. The picture is fitted inside a margin on every side.
 * clippedBitmap renders the picture through the preview's matrix into a bitmap the size of the
 * frame divided by the current scale.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Crops a picture: a frame over the picture, free or of a fixed ratio, whose corners are dragged;
 * the picture under it is moved, zoomed and turned. The clipped bitmap is what the frame holds.
 */
class PictureClipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PictureClipPreview(context, attrs) {

    private val frame = RectF()
    /**
     * Width divided by height; null leaves the frame free.
     */
    private var ratio: Float? = null
    private val margin = 24 * resources.displayMetrics.density
    private val touchRadius = 32 * resources.displayMetrics.density
    private val minSize = 48 * resources.displayMetrics.density
    /**
     * Index of the corner dragged in the current gesture, or -1 when the preview handles it.
     */
    private var corner = -1
    /**
     * Kept apart from the preview's own last position, which is private to it.
     */
    private var lastX = 0f
    private var lastY = 0f

    private val maskPaint = Paint().apply { color = 0x99000000.toInt() }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    /** The part of the picture inside the frame, at the picture's own resolution. */
    val clippedBitmap: Bitmap?
        get() {
            val source = bitmap ?: return null
            // An empty frame returns the source itself, not a copy.
            if (frame.isEmpty) return source
            val scale = currentScale()
            // Example: a 600 px wide frame at scale 2 gives 300 bitmap pixels; max(1, ...) keeps
            // each side at least one pixel.
            val out = Bitmap.createBitmap(
                max(1, (frame.width() / scale).roundToInt()), max(1, (frame.height() / scale).roundToInt()),
                Bitmap.Config.ARGB_8888
            )
            Canvas(out).apply {
                scale(1 / scale, 1 / scale)
                // Together the two steps map a view point p to (p - frame.left) / scale, so the
                // frame's corner lands at the bitmap's origin.
                translate(-frame.left, -frame.top)
                drawBitmap(source, imageMatrix, Paint(Paint.FILTER_BITMAP_FLAG))
            }
            return out
        }

    fun setFixedRatio(width: Int, height: Int) {
        ratio = width.toFloat() / height
        resetFrame()
        invalidate()
    }

    /** Turns the picture a quarter to the right, fitted again. */
    fun rotate() {
        // Wraps from 270 back to 0.
        turn = (turn + 90) % 360
        // Refitting drops zoom and pan, and the frame is rebuilt over the new picture.
        fit()
        resetFrame()
        invalidate()
    }

    override fun reset() {
        super.reset()
        resetFrame()
    }

    override fun contentBounds(): RectF = RectF(margin, margin, width - margin, height - margin)

    /** The frame over the whole fitted picture, or the largest of the ratio inside it. */
    private fun resetFrame() {
        val image = imageRect()
        frame.set(image)
        val fixed = ratio ?: return
        if (image.isEmpty) return
        // Example: an 800x600 picture and ratio 1 give w = min(800, 600) = 600, a 600x600 frame
        // centred on the picture.
        val w = minOf(image.width(), image.height() * fixed)
        val h = w / fixed
        frame.set(image.centerX() - w / 2, image.centerY() - h / 2, image.centerX() + w / 2, image.centerY() + h / 2)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The preview refits first, so the frame is placed over the newly fitted picture.
        resetFrame()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (frame.isEmpty) return
        // Top and bottom bands span the full width; the two side strips fill the frame's height
        // between them.
        canvas.drawRect(0f, 0f, width.toFloat(), frame.top, maskPaint)
        canvas.drawRect(0f, frame.bottom, width.toFloat(), height.toFloat(), maskPaint)
        canvas.drawRect(0f, frame.top, frame.left, frame.bottom, maskPaint)
        canvas.drawRect(frame.right, frame.top, width.toFloat(), frame.bottom, maskPaint)
        canvas.drawRect(frame, framePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // The corner, if any, is chosen once on the down event and holds for the rest of the
            // gesture.
            corner = findCorner(event.x, event.y)
            lastX = event.x
            lastY = event.y
        }
        // A second finger ends the corner drag for good; corner stays -1 until the next down, so
        // pan and zoom take over.
        if (corner < 0 || event.pointerCount > 1) {
            corner = -1
            return super.onTouchEvent(event)
        }
        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            moveCorner(event.x - lastX, event.y - lastY)
            lastX = event.x
            lastY = event.y
            invalidate()
        }
        return true
    }

    /** The corner near the point: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; -1 none. */
    private fun findCorner(x: Float, y: Float): Int {
        val corners = arrayOf(
            frame.left to frame.top, frame.right to frame.top, frame.right to frame.bottom, frame.left to frame.bottom
        )
        // Gives -1 when no corner is within touchRadius on both axes; on a small frame the first
        // match in this order wins.
        return corners.indexOfFirst { (cx, cy) -> abs(x - cx) < touchRadius && abs(y - cy) < touchRadius }
    }

    private fun moveCorner(dx: Float, dy: Float) {
        val left = corner == 0 || corner == 3
        val top = corner == 0 || corner == 1
        val bounds = contentBounds()
        // Dragging a left or top edge toward the origin, a negative delta, grows the frame.
        var newWidth = frame.width() + if (left) -dx else dx
        var newHeight = frame.height() + if (top) -dy else dy
        // The edge opposite the dragged corner stays put, so the room left runs from that edge to
        // the content bounds.
        val maxWidth = if (left) frame.right - bounds.left else bounds.right - frame.left
        val maxHeight = if (top) frame.bottom - bounds.top else bounds.bottom - frame.top
        newWidth = newWidth.coerceIn(minSize, maxWidth)
        newHeight = newHeight.coerceIn(minSize, maxHeight)
        ratio?.let { fixed ->
            if (abs(dx) >= abs(dy * fixed)) newHeight = newWidth / fixed else newWidth = newHeight * fixed
            // The ratio step can push the derived side past its limit, so each side is clamped
            // again and the other recomputed from it.
            if (newHeight > maxHeight) {
                newHeight = maxHeight
                newWidth = newHeight * fixed
            }
            if (newWidth > maxWidth) {
                newWidth = maxWidth
                newHeight = newWidth / fixed
            }
        }
        // Only the dragged corner's two edges move.
        if (left) frame.left = frame.right - newWidth else frame.right = frame.left + newWidth
        if (top) frame.top = frame.bottom - newHeight else frame.bottom = frame.top + newHeight
    }
}
