/*
 * Double-buffers a view's canvas. Drawing goes through androidCanvas into the frame bitmap,
 * flushCanvas swaps it into the shown bitmap that onDraw stretches over the view, and resize,
 * driven by size changes, rebuilds both buffers. The canvas is usable only after a resize to a
 * positive size; before that androidCanvas throws and isSurfaceValid is false.
 */
package com.syvonix.lib.applet.canvas.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.base.ICanvas
import com.syvonix.lib.applet.canvas.context.WebCanvasContext2D
import com.syvonix.lib.applet.modules.ext.unwrapContext
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF
import com.syvonix.lib.applet.utils.Size
import com.syvonix.lib.applet.utils.SizeF

/**
 * A view on the page that shows a canvas of the new canvas API. Frames are drawn into a bitmap of
 * the view's size and shown on flushCanvas. The view is registered with FinCanvasManager while it
 * is attached.
 */
@SuppressLint("ViewConstructor")
open class NewCanvasView(context: Context, override val canvasId: String) : View(context), ICanvas {

    private var frame: Bitmap? = null
    private var frameCanvas: Canvas? = null
    private var shown: Bitmap? = null
    private var logicSizeSet = false

    override val androidContext: Context
        get() = context

    override val physicalSize: Size = MutableSize(0, 0)

    override val logicSize: SizeF = MutableSizeF(0f, 0f)

    override val screenType: Int
        get() = 0

    override val canvasContext: WebCanvasContext2D by lazy { WebCanvasContext2D(this) }

    override val androidCanvas: Canvas
        get() {
            // One Canvas serves each frame. The clear and scale below run only on the first read
            // after a flush or resize, since both set frameCanvas back to null.
            frameCanvas?.let { return it }
            val bitmap = frame ?: throw IllegalStateException("the canvas has no size yet")
            return Canvas(bitmap).also {
                it.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                if (logicSize.width > 0 && logicSize.height > 0) {
                    // Maps logical units to pixels: 600 pixels over a logical width of 200 gives a
                    // scale of 3. A zero logical size skips scaling rather than dividing by zero.
                    it.scale(physicalSize.width / logicSize.width, physicalSize.height / logicSize.height)
                }
                frameCanvas = it
            }
        }

    override fun isSurfaceValid(): Boolean = frame != null

    /**
     * The drawn frame becomes the shown one, and the next frame starts on the other bitmap.
     */
    override fun flushCanvas() {
        val drawn = frame ?: return
        frameCanvas = null
        // Reuses the bitmap shown until now when its size matches, else allocates one. Its old
        // pixels are wiped by the clear in androidCanvas on the next read.
        frame = shown?.takeIf { it.width == drawn.width && it.height == drawn.height }
            ?: Bitmap.createBitmap(drawn.width, drawn.height, Bitmap.Config.ARGB_8888)
        shown = drawn
        postInvalidate()
    }

    override fun setLogicSize(width: Float, height: Float) {
        (logicSize as MutableSizeF).set(width, height)
        logicSizeSet = true
    }

    /**
     * Sets the pixel size; the logical size follows it unless setLogicSize gave one.
     */
    protected fun resize(width: Int, height: Int) {
        (physicalSize as MutableSize).set(width, height)
        // After setLogicSize, later resizes keep the host's logical size and only the scale
        // changes.
        if (!logicSizeSet) {
            (logicSize as MutableSizeF).set(width / densityX, height / densityY)
        }
        frameCanvas = null
        shown = null
        frame = if (width > 0 && height > 0) Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) else null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Skips the rebuild when the laid-out size matches, so a frame set up by an earlier resize
        // to the same size is kept.
        if (w != physicalSize.width || h != physicalSize.height) {
            resize(w, h)
            canvasContext.onCanvasResized()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        shown?.let { canvas.drawBitmap(it, null, android.graphics.Rect(0, 0, width, height), null) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The context is unwrapped to find its Activity's manager; the cast fails if it is not an
        // Activity.
        FinCanvasManager.getManager(context.unwrapContext() as Activity).addCanvas(this)
    }

    override fun onDetachedFromWindow() {
        FinCanvasManager.getManager(context.unwrapContext() as Activity).removeCanvas(this)
        super.onDetachedFromWindow()
    }
}
