/*
 * Offscreen 2D canvas: an Android Canvas that draws into its own ARGB_8888 bitmap of the size
 * given at construction. It owns one OffScreenCanvasContext, and every getContext(type, object)
 * call returns that same instance. renderer clears the canvas, lets that context draw onto this
 * canvas, then hands the context to the nested OffScreenDebugger, which can show the bitmap in an
 * ImageView on top of the Activity's window.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.getDensity
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import com.syvonix.lib.applet.page.components.canvas._2d.clear
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * @Description : 离屏 2D Canvas
 */
internal class OffScreenCanvas(
    private val canvasId: String,
    context: Context,
    width: Int,
    height: Int
) : Canvas(), ICanvas {

    /**
     * Held weakly so the canvas does not keep the Activity alive; getContext throws once the
     * reference is cleared.
     */
    private val contextRef = WeakReference(context)

    private val canvasContext: OffScreenCanvasContext = OffScreenCanvasContext(this)

    override fun getCanvasId(): String = canvasId

    override fun getCanvasContext(): OffScreenCanvasContext = canvasContext

    private val drawingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    override fun getWidthDp(): Float
        {
            // width is Canvas.getWidth(), the bitmap's pixel width; e.g. 720 px at density 2.0
            // gives 360 dp.
            return width.toFloat() / contextRef.get()!!.getDensity()
        }
    override fun getHeightDp(): Float
        {
            return height.toFloat() / contextRef.get()!!.getDensity()
        }

    override fun getBitmap(): Bitmap
        {
            // Returns an immutable bitmap built from the live one, so callers cannot draw into it.
            return Bitmap.createBitmap(drawingBitmap)
        }

    override fun getContext(): Context
        {
            return contextRef.get() ?: throw IllegalStateException("Do not use a destroyed Canvas")
        }

    init {
        setBitmap(drawingBitmap)

        // The context must be an Activity, or this cast throws.
        val activity = context as Activity
        OffScreenDebugger.setDebuggable(false)
        OffScreenDebugger.install(activity)
    }

    override fun renderer() {
        // The steps run as clear, then draw, then update the debugger, so the debugger receives
        // this frame's finished bitmap.
        clear()
        canvasContext.onDraw(this)
        OffScreenDebugger.display(canvasContext)
    }

    override fun getContext(type: String, `object`: JSONObject?): ICanvasContext {
        return canvasContext
    }

    /**
     * 离屏调试类（展示离屏 canvas 渲染结果）
     */
    object OffScreenDebugger {

        private const val DISPLAY_VIEW_TAG = "FIN_OFFSCREEN_CANVAS_DISPLAY_TAG"

        private var isDebuggable = false

        private fun isActive(): Boolean {
            return false
        }

        private fun getDisplayView(activity: Activity): ImageView? {
            return activity.window.decorView.findViewWithTag(DISPLAY_VIEW_TAG)
        }

        private fun isInstalled(activity: Activity): Boolean {
            return getDisplayView(activity) != null
        }

        /**
         * Acts only when isActive is true and a view is installed, and then shows the live
         * drawingBitmap; the context's canvas must be an OffScreenCanvas.
         */
        fun display(context: OffScreenCanvasContext) {
            if (isActive()) {
                val activity = context.getContext() as Activity
                if (isInstalled(activity)) {
                    getDisplayView(activity)?.setImageBitmap((context.getICanvas() as OffScreenCanvas).drawingBitmap)
                }
            }
        }

        fun install(activity: Activity) {
            if (!isActive()) {
                return
            }

            if (isInstalled(activity)) {
                return
            }

            ImageView(activity).apply {
                tag = DISPLAY_VIEW_TAG
                background = GradientDrawable().apply {
                    val stroke = 1.dp2px(context).toInt()
                    val width = 4.dp2px(context).toFloat()
                    val radius = 2.dp2px(context).toFloat()
                    // The last two setStroke arguments are dash length and gap, giving a 1 dp
                    // light gray border of 4 dp dashes and 2 dp gaps.
                    setStroke(stroke, Color.LTGRAY, width, radius)
                }
            }.also {
                activity.window.decorView.run {
                    // Assumes the decor view is a FrameLayout; -2 is WRAP_CONTENT, and the view is
                    // centered in the window.
                    this as FrameLayout
                    addView(it, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
                }
            }
        }

        fun setDebuggable(debuggable: Boolean) {
            isDebuggable = debuggable
        }
    }

    companion object {
        private const val TAG = "OffScreenCanvas"
    }
}
