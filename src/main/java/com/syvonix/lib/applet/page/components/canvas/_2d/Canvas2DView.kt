/*
 * Android view that hosts a single Canvas2DContext and hands it every drawing duty. The view
 * forwards size changes and each onDraw call to that context. Redraw requests go through renderer,
 * which invalidates directly on the main thread and posts the request from any other thread. Every
 * constructor puts the view on a hardware layer. getBitmap renders the view into a new bitmap. A
 * dashed debug overlay can outline a rectangle and label its corners and edges.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.syvonix.lib.applet.modules.ext.dp2pixels
import com.syvonix.lib.applet.modules.ext.getDensity
import com.syvonix.lib.applet.modules.ext.isMainThread
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import org.json.JSONObject
import kotlin.math.max

class Canvas2DView : View, ICanvas {

    /**
     * One context for the view's whole lifetime; it gets size changes and draw calls, and both
     * context getters hand out this same instance.
     */
    private val canvasContext = Canvas2DContext(this)

    /**
     * Each constructor sets a hardware layer, so the view's drawing is cached in an off-screen
     * buffer that the system composites.
     */
    constructor(context: Context) : super(context) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    override fun getCanvasContext(): Canvas2DContext {
        return canvasContext
    }

    /**
     * Ignores type and attributes: any request yields the same 2D context.
     */
    override fun getContext(
        type: String,
        attributes: JSONObject?
    ): ICanvasContext {
        return canvasContext
    }

    /**
     * Converts pixels to density-independent units, e.g. 1080 px wide at density 3.0 gives 360;
     * before layout the width is 0, so this returns 0.
     */
    override fun getWidthDp(): Float {
        return width / context.getDensity()
    }

    override fun getHeightDp(): Float {
        return height / context.getDensity()
    }

    override fun getPixelRatioX(): Float {
        return super<ICanvas>.getPixelRatioX()
    }

    override fun getPixelRatioY(): Float {
        return super<ICanvas>.getPixelRatioY()
    }

    /**
     * Uses the view tag's string form as the id, falling back to "default" when no tag is set.
     */
    override fun getCanvasId(): String {
        return tag?.toString() ?: "default"
    }

    /**
     * Renders the whole view, background included, into a new ARGB_8888 bitmap of its current
     * pixel size, which BitmapRecycler can later free. Bitmap.createBitmap throws when the width
     * or height is 0, as before the first layout.
     */
    override fun getBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Forwards the new pixel size to the context after the base class has recorded it.
        canvasContext.onSizeChanged(w, h)
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    public override fun onDraw(canvas: Canvas?) {
        // A null canvas is skipped; otherwise all drawing is done by the context.
        canvas?.let {
            canvasContext.onDraw(it)
        }
    }

    /**
     * Safe to call from any thread: invalidate is only allowed on the main thread, so other
     * threads post the request there instead.
     */
    override fun renderer() {
        if (isMainThread()) {
            invalidate()
        } else {
            postInvalidate()
        }
    }

    private val debugRectF = RectF()
    /**
     * Dashed 1 dp light-gray outline with 8 dp text; dash and gap are 4 dp each, so at density 2
     * they are 8 px on and 8 px off.
     */
    private val debugPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.LTGRAY
        isAntiAlias = true
        strokeWidth = context.dp2pixels(1)
        textSize = context.dp2pixels(8)
        pathEffect = DashPathEffect(
            floatArrayOf(
                context.dp2pixels(4),
                context.dp2pixels(4)
            ), 0f
        )
    }
    private val debugPadding = context.dp2pixels(8)
    /**
     * Labels that drawDebugLines writes at fixed spots on the frame; they start empty, so nothing
     * shows until they are set.
     */
    private var textLT = ""
    private var textRT = ""
    private var textRB = ""
    private var textLB = ""
    private var textLC = ""
    private var textTC = ""
    private var textRC = ""
    private var textBC = ""

    /**
     * Outlines debugRectF and crosses it through its center, then writes the labels. Top labels
     * sit at top + padding + textSize because drawText places text by its baseline. At density 2
     * (16 px padding and text) that baseline lies 32 px below the top. Right-side labels shift
     * left by their measured width so they end padding pixels from the right edge.
     */
    private fun drawDebugLines(canvas: Canvas) {
        // Reset to STROKE on each call, because the previous call left the paint in
        // FILL_AND_STROKE for text.
        debugPaint.style = Paint.Style.STROKE
        canvas.drawRect(debugRectF, debugPaint)
        canvas.drawLine(
            debugRectF.centerX(),
            debugRectF.top,
            debugRectF.centerX(),
            debugRectF.bottom,
            debugPaint
        )
        canvas.drawLine(debugRectF.left, debugRectF.centerY(), debugRectF.right, debugRectF.centerY(), debugPaint)
        // Text is drawn filled as well as stroked so the glyphs come out solid.
        debugPaint.style = Paint.Style.FILL_AND_STROKE

        canvas.drawText(textLT, debugRectF.left + debugPadding, debugRectF.top + debugPadding + debugPaint.textSize, debugPaint)
        canvas.drawText(
            textRT,
            debugRectF.right - debugPaint.measureText(textRT) - debugPadding,
            debugRectF.top + debugPadding + debugPaint.textSize,
            debugPaint
        )
        canvas.drawText(textLB, debugRectF.left + debugPadding, debugRectF.bottom - debugPadding, debugPaint)
        canvas.drawText(
            textRB,
            debugRectF.right - debugPaint.measureText(textRB) - debugPadding,
            debugRectF.bottom - debugPadding,
            debugPaint
        )
        canvas.drawText(
            textLC,
            debugRectF.left + debugPadding,
            debugRectF.centerY() + debugPadding + debugPaint.textSize,
            debugPaint
        )
        canvas.drawText(
            textTC,
            debugRectF.centerX() + debugPadding,
            debugRectF.top + debugPadding + debugPaint.textSize,
            debugPaint
        )
        canvas.drawText(
            textRC,
            debugRectF.right - debugPaint.measureText(textRC) - debugPadding,
            debugRectF.centerY() + debugPadding + debugPaint.textSize,
            debugPaint
        )
        canvas.drawText(textBC, debugRectF.centerX() + debugPadding, debugRectF.bottom - debugPadding, debugPaint)
        // Draws at most the id's last 10 characters; max keeps the start index at 0 for shorter
        // ids, so "default" prints whole.
        canvas.drawText(canvasId.substring(max(canvasId.length - 10, 0)), 0f, 20f, debugPaint)
    }

    companion object {
        private const val TAG = "Canvas2DView"
    }
}
