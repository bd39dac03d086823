/*
 * Connects an embedded web widget to a native canvas that draws onto the widget's Surface. When
 * the surface is created it is stored, the canvas is registered with the Activity's canvas
 * manager, and a success callback is posted on the main thread. Drawing locks a canvas from the
 * surface on demand, and flushCanvas posts it. The logical size comes from the "position" object
 * in the widget's "data" parameter, and the physical size is derived from it. Rect changes then
 * resize both sizes.
 */
package com.syvonix.lib.applet.canvas.widget

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.base.ICanvas
import com.syvonix.lib.applet.canvas.context.WebCanvasContext2D
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.unwrapContext
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.pageview.module.canvas.CanvasModule
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF
import com.syvonix.lib.applet.utils.Size
import com.syvonix.lib.applet.utils.SizeF
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import org.json.JSONObject

internal class EmbeddedCanvasWidget(
    private val pageCore: PageCore,
    private val params: Map<String, String>,
    widget: IEmbeddedWidget
) : IEmbeddedWidgetClient, ICanvas {

    /**
     * Non-null only while a canvas is locked from the surface, between the first androidCanvas
     * access and flushCanvas.
     */
    private var surface: Surface? = null
    private var canvas: Canvas? = null

    private val paramsJson by lazy {
        JSONObject(params["data"] ?: "")
    }

    override fun onRequestRedraw() {

    }

    override fun onActive() {

    }

    override fun onDeactive() {

    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun onVisibilityChanged(isVisibleToUser: Boolean) {

    }

    override fun onDestroy() {

    }

    override fun onRectChanged(rect: Rect?) {
        rect?.let {
            val physicalWidth = it.width().dp2px(androidContext)
            val physicalHeight = it.height().dp2px(androidContext)
            // Resizes only when the converted size differs from the current physical size, so
            // repeated rects of the same size do not reset the context.
            if (physicalWidth != physicalSize.width.toInt() || physicalHeight != physicalSize.height.toInt()) {
                setSize(physicalWidth, physicalHeight)
                canvasContext.onCanvasResized()
            }
        }
    }

    /**
     * The callback is posted to the main thread, so the page is told insertion succeeded only
     * after the surface is stored and registered.
     */
    override fun onSurfaceCreated(surface: Surface?) {
        this.surface = surface
        finCanvasManager.addCanvas(this)
        MainThreadHandler.getHandler().post {
            pageCore.invokeCallback(
                CanvasModule.callbackId(canvasId),
                JSONObject().put("errMsg", "insertCanvas:ok").toString()
            )
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        finCanvasManager.removeCanvas(this)
        // Any locked canvas must be unlocked and posted before the surface reference is dropped,
        // because flushCanvas goes through the surface.
        flushCanvas()
        this.surface = null
    }

    override val androidContext: Context
        get() = pageCore.context

    override val androidCanvas: android.graphics.Canvas
        get() {
            val s = surface
                ?: throw IllegalArgumentException("call androidCanvas before onSurfaceCreated or after onSurfaceDestroyed")
            // Locks at most once per frame, and later accesses reuse the same canvas until
            // flushCanvas. Each frame starts cleared to transparent and is scaled by density, so
            // callers draw in logical units.
            if (canvas == null) {
                canvas = s.lockCanvas(null)
                canvas?.drawColor(0, PorterDuff.Mode.CLEAR)
                canvas?.scale(densityX, densityY)
            }
            return canvas!!
        }

    override fun isSurfaceValid(): Boolean {
        return surface?.isValid ?: false
    }

    override val screenType: Int
        get() = 0

    override fun flushCanvas() {
        canvas?.let {
            surface?.unlockCanvasAndPost(it)
        }
        // Reset even when no surface remains, so the next androidCanvas access locks a fresh
        // canvas.
        canvas = null
    }

    /**
     * While true, the logical size follows the physical size. Once setLogicSize runs, later
     * resizes change only the physical size.
     */
    private var sizeInitialized = true

    fun isSizeInitialized(): Boolean {
        return sizeInitialized
    }

    /**
     * For example, width 300 at densityX 2 sets the physical width to 300 and, while sizes are
     * initialized, the logical width to 150.
     */
    fun setSize(width: Int, height: Int) {
        val dx = densityX
        val dy = densityY
        (physicalSize as MutableSize).set(width, height)
        if (isSizeInitialized()) {
            (logicSize as MutableSizeF).set(width / dx, height / dy)
        }
    }

    override fun setLogicSize(width: Float, height: Float) {
        (logicSize as MutableSizeF).set(width, height)
        sizeInitialized = false
    }

    private val finCanvasManager by lazy {
        // The cast throws ClassCastException if the unwrapped context is not an Activity.
        val activity = androidContext.unwrapContext() as Activity
        FinCanvasManager.getManager(activity)
    }

    override val logicSize: SizeF by lazy {
        // A missing "position" object or missing fields give a size of 0.
        val position = paramsJson.optJSONObject("position") ?: JSONObject()
        MutableSizeF(
            position.optDouble("width", 0.0).toFloat(),
            position.optDouble("height", 0.0).toFloat()
        )
    }

    override val physicalSize: Size by lazy {
        // Computed once from the logical size on first access. After that, only setSize changes
        // it.
        MutableSize(logicSize.width.dp2px(androidContext), logicSize.height.dp2px(androidContext))
    }

    override val canvasId: String by lazy {
        paramsJson.optString("canvasId")
    }

    override val canvasContext: WebCanvasContext2D by lazy {
        WebCanvasContext2D(this)
    }
}
