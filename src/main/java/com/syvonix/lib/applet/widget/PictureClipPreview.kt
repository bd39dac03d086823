/*
 * Keeps one matrix that maps bitmap pixels to view coordinates; fit rebuilds it from scratch as
 * rotate, scale, then centre, and pinch and drag gestures post further scale and translate steps
 * onto it. Drawing uses the matrix as is, so everything shown comes from it. Subclasses change
 * turn, read the matrix and imageRect, and may narrow contentBounds to leave room around the
 * picture.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.sqrt

/**
 * Shows a picture fitted in the view, turned by its rotation; it can be zoomed (pinch, not
 * below the fitted size) and moved (drag).
 */
open class PictureClipPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    protected var bitmap: Bitmap? = null
        private set

    /**
     * Reset by fit and added to by gestures, so a refit drops any zoom and pan.
     */
    protected val imageMatrix = Matrix()

    /** The picture's rotation in degrees: 0, 90, 180 or 270. */
    protected var turn = 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Set by fit; the pinch handler keeps the current scale from falling below it.
     */
    private var fitScale = 1f
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Example: fitted at 0.5 and now at 1.0, the smallest factor allowed is 0.5, which
            // lands back on the fitted size.
            val factor = detector.scaleFactor.coerceAtLeast(fitScale / currentScale())
            imageMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            invalidate()
            return true
        }
    })

    fun setBitmapResource(bitmap: Bitmap?) {
        this.bitmap = bitmap
        reset()
    }

    /** Back to the picture unturned and fitted. */
    open fun reset() {
        turn = 0
        fit()
        invalidate()
    }

    /** The area the picture is fitted in. */
    protected open fun contentBounds(): RectF = RectF(0f, 0f, width.toFloat(), height.toFloat())

    /** Fits the turned picture in the content bounds, centred. */
    protected fun fit() {
        val source = bitmap ?: return
        val bounds = contentBounds()
        // Before layout the bounds are empty; onSizeChanged fits again once there is a size.
        if (bounds.isEmpty) return
        imageMatrix.reset()
        imageMatrix.postRotate(turn.toFloat(), source.width / 2f, source.height / 2f)
        val turned = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        // mapRect gives the turned picture's bounding box: a 400x200 bitmap turned 90 degrees
        // becomes 200 wide and 400 tall.
        imageMatrix.mapRect(turned)
        // Example: bounds of 1000x800 and a 200x400 turned box give min(5, 2) = 2.
        fitScale = minOf(bounds.width() / turned.width(), bounds.height() / turned.height())
        imageMatrix.postScale(fitScale, fitScale, turned.centerX(), turned.centerY())
        imageMatrix.postTranslate(bounds.centerX() - turned.centerX(), bounds.centerY() - turned.centerY())
    }

    /** Where the picture is drawn now, in view coordinates. */
    protected fun imageRect(): RectF {
        val source = bitmap ?: return RectF()
        return RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()).also { imageMatrix.mapRect(it) }
    }

    protected fun currentScale(): Float {
        val values = FloatArray(9)
        imageMatrix.getValues(values)
        // The length of the matrix's first column, so the scale reads correctly at any turn: at 90
        // degrees MSCALE_X is 0 and MSKEW_Y carries the scale.
        return sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y])
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap?.let { canvas.drawBitmap(it, imageMatrix, paint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null) return false
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                // When the first finger lifts, the remaining finger's position becomes the anchor,
                // so the next drag does not jump.
                val index = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.actionIndex == 0) 1 else 0
                lastX = event.getX(index)
                lastY = event.getY(index)
            }
            // Only a single finger pans, and not while a pinch is in progress.
            MotionEvent.ACTION_MOVE -> if (event.pointerCount == 1 && !scaleDetector.isInProgress) {
                imageMatrix.postTranslate(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
                invalidate()
            }
        }
        // Claiming every event keeps the later events of the gesture coming here.
        return true
    }
}
